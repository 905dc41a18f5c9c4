package com.aldavio.sdk.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalAnalyticsInfo;
import com.aldavio.sdk.core.objects.SignalCodeHeard;

import java.util.List;
import java.util.Map;

/**
 * The Signal programming interface.
 * @example <code>Signal.get().start();</code>
 *
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class Signal {

    /**
     * Get the singleton instance of the Signal SDK.
     * @return Singleton instance of the Signal SDK.
     */
    public final static Signal get() {
        // Signal is abstract and holds no state; every caller gets the one SignalInternal
        // instance, so configuration and clients set through it are shared app-wide.
        return SignalInternal.getInternal();
    }

    /**
     * Initialize the SDK.
     * @param context    The android system application context.
     * @param client  A client callback object.
     * @param gcmSenderId  The Google Cloud Messaging SenderId.
     */
    public abstract boolean initialize( Context context, SignalClient client, String gcmSenderId );

    /**
     * Set the client callback object.
     * @param client  A client callback object.
     */
    public abstract void setClient( SignalClient client );

    /**
     * Get the client callback object.
     */
    public abstract SignalClient getClient();

    /**
     * Set the activation client callback object.
     * @param client  A client callback object.
     */
    public abstract void setActivationClient( SignalActivationClient client );

    /**
     * Get the activation client callback object.
     */
    public abstract SignalActivationClient getActivationClient();

    /**
     * Get the android system application context.
     */
    public abstract Context getContext();

    /**
     * Start the registration and audio recognition process.
     */
    public abstract void start();

    /**
     * Stop the registration and audio recognition process.
     */
    public abstract void stop();

    /**
     * Signal the sdk user interacted with the activated content.
     *
     * @param activation   Reference to a successfully captured Signal activation.
     */
    public abstract void engagedContent( SignalActivation activation );

    /**
     * Deactivate the given activation.
     *
     * @param activation   Reference to a successfully captured Signal activation.
     */
    public abstract void deactivateActivation( SignalActivation activation );

    /**
     * Get a list of all active activations.
     */
    public abstract List<SignalActivation> getAllActiveActivations();

    /**
     * Get the SignalActivation object with the specific id.
     * @param activationId  The id of the SignalActivation object to fetch.
     * @return  A SignalActivation object that has been heard by this device.
     */
    public abstract SignalActivation getActivation( long activationId );

    /**
     * Get the device identifier.
     */
    public abstract String getDeviceId( Context context );

    /**
     * Used to fetch the details of a channel code that was previously heard
     * by this device.
     * @param codeHeard
     */
    public abstract void getActivationsWithCodeHeard( SignalCodeHeard codeHeard );

    /**
     * Reset the stored configuration data of the SDK.
     */
    public abstract void reset();

    /**
     * Get the SDK version.
     */
    public abstract String getSdkVersion();

    /**
     * User has elected to opt out of processing any channel codes.
     */
    public abstract void userOptOut();

    /**
     * User has elected to opt out of processing channel codes for one hour.
     */
    public abstract void userOptOutOneHour();

    /**
     * User has elected to opt in after previously opting out.
     */
    public abstract void userOptIn();

    /**
     * Check if the user has opted out of processing any channel codes.
     */
    public abstract boolean isUserOptedOut();

    /**
     * Get the status of Bluetooth on this device.
     */
    public abstract boolean isBluetoothEnabled();

    /**
     * Read back through getCustomerIdentifier().
     */
    public abstract void setCustomerIdentifier(String identifier);

    /**
     * Can also be supplied through initialize(); getGcmSenderId() reads the current value back.
     */
    public abstract void setGcmSenderId(String gcmSenderId);

    /**
     * Enable access to the Google Advertising Identifier.
     */
    public abstract void enableAdvertisingIdentifier();

    /**
     * Disable access to the Google Advertising Identifier.
     */
    public abstract void disableAdvertisingIdentifier();

    /**
     * Used to inform the Signal sdk that the client application has returned to the
     * foreground and active state. This is often called during the onResume event
     * of your MainActivity.
     *{@code
     *
     *  @Override
     *  public void onResume()
     *  {
     *      super.onResume();
     *
     *      Signal.get().onActivityResume( this );
     *  }
     *  }
     *
     * @param activity
     */
    public abstract void onActivityResume( Activity activity );

    /**
     * Used to inform the Signal sdk that the client application has been paused.
     *{@code
     *
     *  @Override
     *  public void onPause()
     *  {
     *      super.onPause();
     *
     *      Signal.get().onActivityPause( this );
     *  }
     *  }
     * @param activity
     */
    public abstract void onActivityPause( Activity activity );

    /**
     * Get the currently active android system activity.
     */
    public abstract Activity getActivity();

    /**
     * Get the current Signal sdk registration state.
     */
    public abstract SignalSdkStatus getStatus();

    /**
     * Get Sonic analytics information.
     */
    public abstract SignalAnalyticsInfo getSonicAnalyticsInfo();

    /**
     * Signal that the user interacted with the content in some fashion.
     * @param activation
     * @param type
     */
    public abstract void userActionOnContent( SignalActivation activation, SignalUserActionType type );

    /**
     * Signal that the user interacted with the content in some fashion.
     *  {@code
     *
     *  @Override
     *  public void configureQuiz( int buttonPressed ) {
     *
     *      if (buttonPressed == 1) {
     *          Signal.get().customActionOnContent( activation, "ANSWER_1");
     *      } else if (buttonPressed == 2) {
     *          Signal.get().customActionOnContent( activation, "ANSWER_2");
     *      } else if (buttonPressed == 3) {
     *          Signal.get().customActionOnContent( activation, "ANSWER_3");
     *      } else if (buttonPressed == 4) {
     *          Signal.get().customActionOnContent( activation, "ANSWER_4");
     *      }
     * }
     * }
     * @param activation
     * @param actionType
     */
    public abstract void customActionOnContent( SignalActivation activation, String actionType );

    /**
     * Set user data values. The customer is free to add as many name/value pairs
     * as necessary by using a Map of values.
     * @example:
     *  {@code
     *    Map< String, String > kv = new HashMap< String, String >();
     *
     *   kv.put( "gender", "f" );
     *   kv.put( "age", "28" );
     *   kv.put( "membership_type", "gold" );
     *
     *   Signal.get().updateUserData( kv );
     *
     *  }
     *
     * @param userData
     */
    public abstract void updateUserData( Map< String, String > userData );

    /**
     * Reports a boolean result with no arguments; what counts as a valid configuration is decided
     * by the implementation behind get().
     */
    public abstract boolean checkConfig();

    /**
     * Clear the status
     */
    public abstract void clear();

    /**
     * The getters from here down carry no docs. Several read back values set above:
     * isAdvertisingIdentifierEnabled pairs with enable/disableAdvertisingIdentifier,
     * getCustomerIdentifier with setCustomerIdentifier, getGcmSenderId with setGcmSenderId.
     */
    public abstract boolean isOn();

    public abstract boolean isAdvertisingIdentifierEnabled();

    public abstract String getCustomerIdentifier();

    public abstract String getGcmSenderId();

    public abstract boolean getNoticeAndChoice();

    @TargetApi(Build.VERSION_CODES.M)
    public abstract void requestPermissions(Activity activity, String permissionText);

    /**
     * Same API 23 annotation as requestPermissions; permissionText is passed with the request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public abstract void requestFineLocationPermission(Activity activity, String permissionText);

    /**
     * Same API 23 annotation as requestPermissions; permissionText is passed with the request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public abstract void requestAudioPermission(Activity activity, String permissionText);

    /**
     * Takes the arguments of the Activity's own onRequestPermissionsResult. As in that platform
     * callback, grantResult lines up index for index with permissions.
     */
    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResult);

    /**
     * Used by userActionOnContent as the event description.
     */
    public static enum SignalUserActionType {
        /**
         * Client code refers to these constants by name, so renaming or removing one breaks
         * callers. Reordering changes ordinal() values.
         */
        SWIPE_RIGHT,
        SWIPE_LEFT,
        CLICK_RIGHT_BUTTON,
        CLICK_LEFT_BUTTON,
        CLICK_OPEN_BUTTON,
        CLICK_CLOSE_BUTTON,
        CLICK_AWAY_TO_CLOSE,
        NOTICE_ACCEPT,
        NOTICE_DECLINE
    }

}
