package com.aldavio.sdk.core.internal.bluetooth;

import android.support.v4.util.ArrayMap;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps a metric on all the beacons which are be heard during a single scan.  At the end of the scan,
 * the strongest beacon is returned.  If there was no strongest beacon (all beacons were at 0) then null is returned.
 * // TODO Do we need to lock hashmaps when updating them, looking up values, etc.
 */
public class StrongestSignalStrategy extends AbstractStrategy {

    /**
     * Keyed by beacon code. Each entry keeps the first reading object heard for that beacon, with
     * its RSSI raised to the strongest nonzero value seen later in the scan.
     */
    private Map<Long, SignalBluetoothCodeHeard> samples = new ArrayMap<>();

    public StrongestSignalStrategy(SignalInternal signal) {
        super(signal);
    }

    /**
     * This strategy keeps track of the strongest signal for the specified scan.
     */
    private Integer currentScanMaxRSSI = null;
    private SignalBluetoothCodeHeard currentScanMaxCode = null;

    @Override
    public void heardCode(SignalBluetoothCodeHeard code) {

        // Check if this is the strongest signal so far (if its signal strength is 0, we never return it though)
        if (code.getRssi() != 0) {
            // Uses >= so that, on equal RSSI, the most recent reading becomes the maximum. A
            // reading of 0 is never eligible.
            if (currentScanMaxRSSI == null || code.getRssi() >= currentScanMaxRSSI) {
                currentScanMaxRSSI = code.getRssi();
                currentScanMaxCode = code;
            }
        }

        SignalBluetoothCodeHeard previous = samples.get(code.getBeaconCode());

        if (previous == null) {
            samples.put(code.getBeaconCode(), code);
        }
        else {
            // Take the strongest signal strength for the code and keep it; a reading of 0 has none
            if (code.getRssi() != 0 && (previous.getRssi() == 0 || code.getRssi() > previous.getRssi())) {
                previous.setRssi(code.getRssi());
            }
        }

    }


    /**
     * Returns the strongest nonzero reading of the scan, with every other beacon attached to it.
     * Returns null if every reading was 0 or nothing was heard. State is reset in both cases.
     */
    public SignalBluetoothCodeHeard scanDone() {

        SignalBluetoothCodeHeard strongestCodeHeard = null;
        if (currentScanMaxCode != null) {

            List<SignalBluetoothCodeHeard> allCodesHeard = new ArrayList<>();

            for (SignalBluetoothCodeHeard sample : samples.values()) {
                // Don't add the strongest code to the allCodesHeard list
                if (sample.getBeaconCode() != currentScanMaxCode.getBeaconCode()) {
                    allCodesHeard.add(sample);
                }
            }

            currentScanMaxCode.setAllCodesHeard(allCodesHeard);
            strongestCodeHeard = currentScanMaxCode;
        }

        // Reset for the next scan.
        currentScanMaxCode = null;
        currentScanMaxRSSI = null;
        samples.clear();

        return strongestCodeHeard;
    }

}
