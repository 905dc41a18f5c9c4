package com.aldavio.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

import java.util.ArrayList;

/**
 * Handles the SDK's activation broadcasts. It may fire before the app has set up the UI layer,
 * which is why the initialized check comes first.
 */
public class SignalUIBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "SonicUIBroadcastReceiver";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i(TAG, "Delayed content receiver triggered");

        // If the broadcast receiver was triggered before our application initialized the UI in this
        // process, we should restore our local application context and resources
        if (!SignalUIInternal.getInternal().isInitialized()) {
            SignalUIInternal.getInternal().initializeOrphaned(context);
        }

        // Handle the published notification event
		final String action = intent.getAction();

        if ("com.aldavio.sdk.ACTION_ACTIVATIONS_RECEIVED".equals(action)) {
            // The extra may be missing. In that case null is handed on as the activation list.
            ArrayList<SignalActivation> activations = intent.getParcelableArrayListExtra("activations");

            SignalUIInternal.getInternal().didReceiveActivations(activations);

        } else if ("com.aldavio.sdk.ACTION_DELAYED_ACTIVATION_RECEIVED".equals(action)) {
			final SignalActivation activation = intent.getParcelableExtra("activation");

            // Foreground state decides how the activation is presented: as a card inside the app,
            // or as a notification otherwise.
            if (SignalInternal.getInternal().isForeground()) {
                SignalUIInternal.getInternal().showCardContent(activation);

            } else {
                // We're in the background! Show the notification!
                SignalUIInternal.getInternal().createNotification(activation);
            }
        }
	}
}
