/*
 * Records one detection of an audio beacon code, adding a time interval and a custom payload to
 * the base code and timestamp. Equality needs the same masked beacon code, interval and payload,
 * and hashCode sums those three so equal objects hash alike.
 */
package com.aldavio.sdk.core.objects;

public class SignalAudioCodeHeard extends SignalCodeHeard {
    private final long mTimeInterval;
    private final int mCustomPayload;

    public SignalAudioCodeHeard(long beaconCode, Long timeInterval, Integer customPayload) {
        // The one-argument base constructor sets STOREWIDE from the code's high bit.
        super(beaconCode);
        // A null argument becomes -1, so two detections that both lack a value still compare equal
        // on that field.
        mTimeInterval = (timeInterval != null) ? timeInterval : -1;
        mCustomPayload = (customPayload != null) ? customPayload : -1;
    }

    public long getTimeInterval() {
        return mTimeInterval;
    }

    public int getCustomPayload()
    {
        return mCustomPayload;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SignalAudioCodeHeard) || o == null) {
            return false;
        }
        else {
            return super.equals(o) && mTimeInterval == ((SignalAudioCodeHeard) o).getTimeInterval() && mCustomPayload == ((SignalAudioCodeHeard) o).getCustomPayload();
        }
    }

    @Override
    public int hashCode() {
        return (int)(getBeaconCode() + mTimeInterval + mCustomPayload);
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public String getSignalType() {
        return "AUDIO";
    }
}
