/*
 * Base type for a heard beacon code: it stores the code reduced to its low 31 bits, a time in
 * epoch milliseconds that defaults to construction time, and an int of flags. Equality and
 * hashCode use only the masked code, so two detections of the same code at different times are
 * equal here; subclasses add their own fields to equals.
 */
package com.aldavio.sdk.core.objects;

import android.util.Log;

import java.io.Serializable;

public abstract class SignalCodeHeard implements Serializable {

    private final long mBeaconCode;
    private final long mTime;
    private int mFlags;

    /**
     * Bit 31, the sign bit of an int; isStorewide tests it in mFlags.
     */
    public static int STOREWIDE = 1<<31;
    public static int SECURITY_1 = 1<<14 | 1;

    public SignalCodeHeard(long beaconCode, int flags) {
        this(beaconCode, flags, System.currentTimeMillis());
    }

    // the high bit of a 32-bit code marks a storewide beacon
    public SignalCodeHeard(long beaconCode) {
        this(beaconCode, (beaconCode&0x80000000L) != 0L?STOREWIDE:0, System.currentTimeMillis());
    }

    public SignalCodeHeard(long beaconCode, int flags, long time) {
        Log.v("SonicCodeHeard", "SonicCodeHeard " + beaconCode);
        // Drops bit 31 and every higher bit: 0x80000005 is stored as 5, and the storewide marking
        // survives only in the flags.
        mBeaconCode = beaconCode&0x7FFFFFFF;
        mTime = time;
        mFlags = flags;
    }

    public long getBeaconCode() {
        return mBeaconCode;
    }

    public long getTime() {
        return mTime;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof SignalCodeHeard && obj != null) {
            SignalCodeHeard codeHeard = (SignalCodeHeard) obj;
            equals = (codeHeard.getBeaconCode() == getBeaconCode());
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return (int)mBeaconCode;
    }

    public String getSignalType() {
        return "unspecified";
    }

    public int getRssi() {
        return 0;
    }

    public int getFlags() {
        return mFlags;
    }

    public boolean isStorewide() {
        return ((mFlags&STOREWIDE) != 0);
    }
}
