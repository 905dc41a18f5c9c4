package com.aldavio.sdk.core;

import android.app.Activity;

import com.aldavio.sdk.core.objects.SignalActivation;

/**
 * Callbacks used to give the user an opportunity to suppress Signal activations under certain conditions.
 */
@SuppressWarnings("UnusedDeclaration")
public interface SignalActivationClient
{
    /**
     * Returns a boxed Boolean, so null is a possible answer distinct from true and false.
     */
    Boolean canActivateContent( Signal client, SignalActivation activation );

    /**
     * Mirrors Signal.onActivityResume, with the SDK instance passed in.
     */
    void onActivityResume( Signal sdk, Activity activity );

    void onActivityPause( Signal sdk, Activity activity );
}
