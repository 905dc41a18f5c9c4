package com.aldavio.sdk.core.internal.bluetooth;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class OffPeakStrategy extends AbstractStrategy {

    private final static float OFF_PEAK_TRIGGER = 0.15F;
    private final static long CODE_EXPIRATION = TimeUnit.SECONDS.toMillis(15 * 60L);

    private final Map<Long, SignalHistory> mCodeStrengthMap = new HashMap<>();

    private final Set<SignalHistory> mEmittedSignals = new HashSet<>();

    public OffPeakStrategy(final SignalInternal internal) {
        super(internal);
    }

    @Override
    protected Long heardCode(final long code, final int rssi) {

        Log.v("SONIC-BLUETOOTH", "Code Heard: " + code + " at RSSI: " + rssi);
        SignalHistory history = mCodeStrengthMap.get(code);
        if (history == null) {
            history = new SignalHistory(code);
            mCodeStrengthMap.put(code, history);
        }
        history.heard(rssi);
        return null;
    }


    public SignalBluetoothCodeHeard scanDone() {
        // look through all of our signals, age them
        final long expiration = System.currentTimeMillis() - CODE_EXPIRATION;
        SignalHistory max = null;
        for (Iterator<SignalHistory> iter = mCodeStrengthMap.values().iterator(); iter.hasNext(); ) {
            final SignalHistory value = iter.next();

            // if we haven't heard from them in a while, remove them from our queue
            if (value.getTime() < expiration) {
                iter.remove();
                continue;
            }

            // if they were heard this scan and there is no max yet, or they are stronger than the max, set as new max
            if (value.getAge() == 0 && (max == null || max.getRssi() < value.getRssi())) {
                max = value;
            }

            // age them
            value.age();
        }

        // if we've heard something, emit a signal
        if (max != null && shouldEmit(max)) {
            Log.v("SONIC-BLUETOOTH", "For this scan period, emitting code: " + max.getBeaconCode());
            return new SignalBluetoothCodeHeard(max.getBeaconCode(), max.getRssi());
        } else {
            Log.v("SONIC-BLUETOOTH", "For this scan period, NOT emitting any codes.");
            return null;
        }
    }

    /**
     * With a peak of -60 the threshold is -69, so -70 is off peak and -65 is not. Once emitted, a
     * history stays in the set and keeps returning true. Set membership is by identity, since
     * SignalHistory keeps Object equality.
     */
    public boolean shouldEmit(final SignalHistory signal) {
        // off peak once the signal has dropped 15% below its peak (RSSI values are usually negative)
        final boolean offpeak = !mEmittedSignals.contains(signal)
                && signal.getRssi() < (signal.getPeakRssi() > 0 ? 0.85F : 1.15F) * signal.getPeakRssi();
        if (offpeak) {
            mEmittedSignals.add(signal);
        }

        return mEmittedSignals.contains(signal);
    }
}
