package com.aldavio.sdk.core.internal.bluetooth;

import android.os.Build;

import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.SignalInternal;

/**
 * Bluetooth sampling is only supported on API 18 or above. To maintain backwards
 * compatibility, we use this class as a wrapper to return the appropriately
 * implemented sampler class.
 */
public class BluetoothSampler {
    /**
     * Null when construction failed; every method then does nothing and isListening() returns
     * false.
     */
    private AbstractSampler mDelegateSampler = null;

    public BluetoothSampler(SignalService signalService, SignalInternal sonicInternal) {

        // Catching Throwable also covers errors such as NoClassDefFoundError, leaving Bluetooth
        // off instead of failing the caller.
        try {
            // API 21 and above use the BluetoothLeScanner-based sampler; older versions use the
            // LeScanCallback one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                mDelegateSampler = new BluetoothSamplerLInternal(signalService, sonicInternal);
            }else {
                mDelegateSampler = new BluetoothSamplerInternal(signalService, sonicInternal);
            }
        }
        catch (Throwable e){
            mDelegateSampler = null;
        }
    }

    /**
     * Start listening for a signal
     */
    public void startListening() {
        if(mDelegateSampler != null ) {
            mDelegateSampler.startListening();
        }
    }

    /**
     * Stop the listening
     */
    public void stopListening() {
        if(mDelegateSampler != null ) {
            mDelegateSampler.stopListening();
        }
    }

    public void destroy() {
        if (mDelegateSampler != null) {
            mDelegateSampler.destroy();
        }
    }

    /**
     * Is listening now?  Doesn't guarantee bluetooth is actually sampling,
     * just that this sampler is active.
     */
    public boolean isListening() {
        return mDelegateSampler != null ? mDelegateSampler.isListening() : false;
    }
}
