package com.aldavio.sdk.core.internal.bluetooth;

/**
 * Subclasses run their scan loop on this thread and override Thread.destroy() to shut it down.
 */
public abstract class AbstractSampler extends Thread {
    public abstract void startListening();
    public abstract void stopListening();
    public abstract boolean isListening();
}
