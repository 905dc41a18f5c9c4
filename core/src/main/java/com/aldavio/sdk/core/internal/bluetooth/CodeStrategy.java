/*
 * Between its pauses a sampler feeds every record of a scan to one strategy, then asks it for the
 * scan's result.
 */
package com.aldavio.sdk.core.internal.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

/**
 * How a sampler turns the scan records of one scan into a beacon code: each record goes to
 * heardCode, and scanDone gives the code to report for the whole scan.
 */
public interface CodeStrategy {
    /** milliseconds a single LE scan runs */
    long SCAN_TIME = 2000L;

    /** milliseconds the sampler waits between two scans */
    long SLEEP_TIME = 2000L;

    /**
     * Called once for each record. It may return null when the record holds no code, as
     * StrongestSignalStrategy does.
     */
    SignalBluetoothCodeHeard heardCode(BluetoothDevice device, int rssi, byte[] scanRecord);

    SignalBluetoothCodeHeard scanDone();
}
