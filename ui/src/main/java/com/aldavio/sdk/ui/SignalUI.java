/*
 * Defines the public face of the UI layer. get() hands back whatever SignalUIInternal provides,
 * and the abstract methods cover setup with a context, client and resource class, opening the
 * content navigator or one activation's content, turning an Intent back into an activation, and
 * reading the registered client.
 */
package com.aldavio.sdk.ui;

import android.content.Context;
import android.content.Intent;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

public abstract class SignalUI {
	// *********************************************************************************************
    // Abstract Methods
    // *********************************************************************************************
	public abstract boolean initialize(Context context, SignalUIClient client, Class<?> resourceClass);
	public abstract void showContentNavigator(final Context context);
	public abstract void showContent(final Context context, final SignalActivation activation);
	public abstract SignalActivation intentToSignalActivation(final Intent intent);
	/**
	 * The content navigator checks this for null before each use, so callers should expect null
	 * when no client is set.
	 */
	public abstract SignalUIClient getClient();

    // *********************************************************************************************
    // Factory Methods
    // *********************************************************************************************
	public static SignalUI get() {
		// This abstract class never builds an instance itself; it only forwards to
		// SignalUIInternal.getInternal().
		return SignalUIInternal.getInternal();
	}
}
