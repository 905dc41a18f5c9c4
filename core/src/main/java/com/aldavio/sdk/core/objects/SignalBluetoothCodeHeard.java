/*
 * Records one detection of a Bluetooth beacon code with its RSSI and an optional list of other
 * Bluetooth detections. Flags are passed in explicitly, as 0 from the two-argument constructor, so
 * unlike SignalCodeHeard's one-argument constructor the storewide bit is not derived from the
 * code's high bit. Equality needs the same masked code and RSSI values within the threshold
 * constant, while hashCode stays the base one on the code alone, so equal objects still hash
 * alike.
 */
package com.aldavio.sdk.core.objects;

import android.util.Log;

import com.aldavio.sdk.core.internal.Constants;

import java.util.List;

public class SignalBluetoothCodeHeard extends SignalCodeHeard {

    private int mRssi;
    /**
     * Null unless supplied through the four-argument constructor or setAllCodesHeard.
     */
    private List<SignalBluetoothCodeHeard> mAllCodesHeard;

    public SignalBluetoothCodeHeard(long beaconCode, int rssi) {
        this(beaconCode, rssi, null, 0);
    }

    public SignalBluetoothCodeHeard(long beaconCode, int rssi, int flags)
    {
        this(beaconCode, rssi, null, flags);
    }

    public SignalBluetoothCodeHeard(long beaconCode, int rssi, List<SignalBluetoothCodeHeard> allCodesHeard, int flags) {
        super(beaconCode, flags);
        Log.v("SonicBluetoothCodeHeard", "beaconCode " + beaconCode);
        mRssi = rssi;
        mAllCodesHeard = allCodesHeard;
    }

    public List<SignalBluetoothCodeHeard> getAllCodesHeard() {
        return mAllCodesHeard;
    }

    @Override
    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public void setAllCodesHeard(List<SignalBluetoothCodeHeard> allCodesHeard) {
        mAllCodesHeard = allCodesHeard;
    }

    @Override
    public String getSignalType() {
        return "BLUETOOTH";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SignalBluetoothCodeHeard)) {
            return false;
        }
        SignalBluetoothCodeHeard bluetooth = (SignalBluetoothCodeHeard) o;
        // codes are equal when their signal strengths are within 10 of each other
        return super.equals(o) && (Math.abs(mRssi - bluetooth.getRssi()) <= Constants.BLUETOOTH_CODE_HEARD_RSSI_EQUALITY_THRESHOLD);

    }
}
