package com.aldavio.sdk.core.internal.bluetooth;

/**
 * Subclasses run their scan loop on this thread and implement destroy() to shut it down.
 */
public abstract class AbstractSampler extends Thread {
    public abstract void startListening();
    public abstract void stopListening();
    public abstract boolean isListening();
    public abstract void destroy();
}
