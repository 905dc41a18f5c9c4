/*
 * Defines the action strings and extra keys for the SDK's intents and builds the intents it sends.
 * Each static create method sets one action and attaches its payload: a heard code with the
 * package name, a parcelable list of activations, one delayed activation, or nothing for a
 * deactivation. The constructors only forward to the matching Intent constructors.
 */
package com.aldavio.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalCodeHeard;

import java.util.ArrayList;

public class SignalIntent extends Intent
{
    /**
     * Every action string shares the "com.aldavio.sdk." prefix, and a receiver matches on these
     * exact values, as SignalBroadcastReceiver does with ACTION_GEO_UPDATE.
     */
    public static final String ACTION_START_BG   = "com.aldavio.sdk.ACTION_START_BG";
	public static final String ACTION_START         = "com.aldavio.sdk.ACTION_START";
	public static final String ACTION_STOP          = "com.aldavio.sdk.ACTION_STOP";
	public static final String ACTION_SHUTDOWN      = "com.aldavio.sdk.ACTION_SHUTDOWN";

	public static final String ACTION_UPDATE_LISTENING = "com.aldavio.sdk.ACTION_UPDATE_LISTENING";
	public static final String ACTION_START_LISTENING  = "com.aldavio.sdk.ACTION_START_LISTENING";
	public static final String ACTION_STOP_LISTENING   = "com.aldavio.sdk.ACTION_STOP_LISTENING";

    /**
     * The value ends in _INTENT, unlike the constant's name, so code that matches the raw string
     * must use the full value.
     */
    public static final String ACTION_SIGNAL_HEARD = "com.aldavio.sdk.ACTION_SIGNAL_HEARD_INTENT";
    public static final String ACTION_CUSTOM_PAYLOAD_RECEIVED = "com.aldavio.sdk.ACTION_CUSTOM_PAYLOAD_RECEIVED";
    public static final String ACTION_ACTIVATIONS_RECEIVED = "com.aldavio.sdk.ACTION_ACTIVATIONS_RECEIVED";
    public static final String ACTION_ACTIVATION_DEACTIVATED = "com.aldavio.sdk.ACTION_ACTIVATION_DEACTIVATED";
    public static final String ACTION_DELAYED_ACTIVATION_RECEIVED = "com.aldavio.sdk.ACTION_DELAYED_ACTIVATION_RECEIVED";

    public static final String ACTION_GEO_FENCE_BROKEN  = "com.aldavio.sdk.ACTION_GEO_FENCE_BROKEN";
    public static final String ACTION_GEO_UPDATE        = "com.aldavio.sdk.ACTION_GEO_UPDATE";

    public static final String ACTION_SHOW_CARD_CONTENT = "com.aldavio.sdk.ACTION_SHOW_CARD_CONTENT";
    public static final String ACTION_VIEW_FROM_CARD    = "com.aldavio.sdk.ACTION_VIEW_FROM_CARD";


	/**
	 * All extra keys share the "com.aldavio.sdk." prefix to avoid clashing with extras from
	 * other code.
	 */
	public static final String EXTRA_PACKAGE            = "com.aldavio.sdk.EXTRA_PACKAGE";
	public static final String EXTRA_MODE               = "com.aldavio.sdk.EXTRA_MODE";
	public static final String EXTRA_TIME_INTERVAL      = "com.aldavio.sdk.EXTRA_TIME_INTERVAL";
    public static final String EXTRA_CONTENT            = "com.aldavio.sdk.EXTRA_CONTENT";
    public static final String EXTRA_CHANNEL_CODE       = "com.aldavio.sdk.EXTRA_CHANNEL_CODE";


	public static final String MODE_FOREGROUND          = "com.aldavio.sdk.EXTRA_MODE_FOREGROUND";
	public static final String MODE_GEO                 = "com.aldavio.sdk.EXTRA_MODE_GEO";

    /**
     * Stores the heard code under EXTRA_CHANNEL_CODE and the caller's package name under
     * EXTRA_PACKAGE, so both travel with the broadcast.
     */
    public static SignalIntent createSignalHeardIntent( Context context, SignalCodeHeard result )
    {
        SignalIntent intent = new SignalIntent( ACTION_SIGNAL_HEARD );
        intent.putExtra( SignalIntent.EXTRA_CHANNEL_CODE, result );
        intent.putExtra( SignalIntent.EXTRA_PACKAGE, context.getPackageName() );
        return intent;
    }

    /**
     * The list goes under the plain key "activations" rather than a prefixed EXTRA_ constant, so
     * readers must call getParcelableArrayListExtra with that same literal.
     */
    public static SignalIntent createActivationsReceivedIntent( Context context, ArrayList<SignalActivation> activations )
    {
        SignalIntent intent = new SignalIntent( ACTION_ACTIVATIONS_RECEIVED );
        intent.putParcelableArrayListExtra( "activations", activations);
        return intent;
    }

    /**
     * Carries only the action, with no activation or other extra attached.
     */
    public static SignalIntent createDeactivatedActivationIntent( Context context )
    {
        return new SignalIntent( ACTION_ACTIVATION_DEACTIVATED );
    }

    /**
     * The single activation is stored under the plain key "activation", which readers must use
     * when extracting it.
     */
    public static SignalIntent createDelayedActivationIntent(Context context, SignalActivation activation )
    {
        SignalIntent intent = new SignalIntent( ACTION_DELAYED_ACTIVATION_RECEIVED );
        intent.putExtra( "activation", activation );
        return intent;
    }

    public SignalIntent() {
    }

    /**
     * Copies the action, data and extras of an existing intent, which lets a received Intent be
     * handled as a SignalIntent.
     */
    public SignalIntent(Intent intent) {
        super(intent);
    }

    public SignalIntent(String action) {
        super(action);
    }

    public SignalIntent(String action, Uri uri) {
        super(action, uri);
    }

    /**
     * Builds an explicit intent aimed at the given component class within the context's package.
     */
    public SignalIntent(Context context, Class<?> cls) {
        super(context, cls);
    }

    public SignalIntent(String action, Uri uri, Context context, Class<?> cls) {
        super(action, uri, context, cls);
    }

}
