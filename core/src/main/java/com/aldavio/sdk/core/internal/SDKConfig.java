/*
 * A read-only view of the settings behind SignalService's listening decisions. The service gets
 * SignalInternal as its implementation.
 */
package com.aldavio.sdk.core.internal;

/**
 * The settings of the sdk that {@link com.aldavio.sdk.core.SignalService} reads to decide when to
 * listen.
 */
public interface SDKConfig {

    /** whether the config enables bluetooth listening; false while the user is opted out */
    boolean useBluetooth();

    /**
     * SignalService checks this as well as useBluetooth, so an opt-out always prevents listening.
     */
    boolean isUserOptedOut();

    /** whether start() was called more recently than stop() */
    boolean getListeningMode();

    /**
     * Decides between open-ended listening in the foreground and timed listening in the
     * background.
     */
    boolean isForeground();

    /** seconds to keep listening once the app is in the background; 0 stops at once */
    int getBluetoothBackgroundTimeoutSec();

    /** seconds to listen after a geofence was entered; 0 for none */
    int getBluetoothLocationTimeoutSec();
}
