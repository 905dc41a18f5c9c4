/*
 * Tracks the received signal strength of one beacon code over time: each heard call stores the
 * latest RSSI and its timestamp, keeps the strongest reading seen and when it came, and resets an
 * age counter that age raises once per call.
 */
package com.aldavio.sdk.core.internal.bluetooth;

public class SignalHistory {

    private final long mBeaconCode;

    private int mRssi;
    private long mTime;
    /**
     * Stays null until the first heard call.
     */
    private Integer mPeakRssi;
    private Long mPeakTime;
    private int mAge;

    public SignalHistory(final long beaconCode) {
        super();
        this.mBeaconCode = beaconCode;
    }

    public void heard(final int rssi) {
        this.mAge=0;
        this.mRssi = rssi;
        this.mTime = System.currentTimeMillis();
        // The comparison is strictly greater, so with a peak of -60, another -60 keeps the earlier
        // peak and its time.
        if (mPeakRssi == null || mRssi > mPeakRssi) {
            this.mPeakRssi = mRssi;
            this.mPeakTime = mTime;
        }
    }

    public long getBeaconCode() {
        return mBeaconCode;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(final int rssi) {
        this.mRssi = rssi;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(final long time) {
        this.mTime = time;
    }

    public int getPeakRssi() {
        return mPeakRssi;
    }

    public void setPeakRssi(final int peakRssi) {
        this.mPeakRssi = peakRssi;
    }

    public long getPeakTime() {
        return mPeakTime;
    }

    public void setPeakTime(final long peakTime) {
        this.mPeakTime = peakTime;
    }

    public int getAge() {
        return mAge;
    }

    /**
     * Counts age calls since the last heard call, which sets it back to zero.
     */
    public void age() {
        this.mAge++;
    }
}
