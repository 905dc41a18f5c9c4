package com.aldavio.sdk.ui;

import com.aldavio.sdk.core.objects.SignalActivation;

/**
 * Implemented by an activity that wants a say over which activations the UI shows while it is the
 * resumed activity. SignalUIInternal.canActivateContent asks it; only an explicit false refuses.
 */
public interface SignalUIActivityClient {

    /**
     * @return true to allow, false to refuse, null to leave the decision to the other checks.
     */
    Boolean canActivate(SignalUI signalUI, SignalActivation activation);
}
