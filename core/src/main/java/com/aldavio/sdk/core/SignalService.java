/*
 * Runs as a started Android service that turns listening intents into starts and stops of a single
 * bluetooth sampler. onStartCommand first restores the sdk when the process is new, then acts on
 * the intent's action. Every path ends in startListening or stopListening, which keep the sampler
 * and the sdk's listening flag in step. Timed listening posts one stop runnable on a main-thread
 * handler, and each path removes any pending stop before it decides, so only the latest timeout
 * applies. Codes that the sampler reports come back through heardCode.
 */
package com.aldavio.sdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.aldavio.sdk.core.internal.SDKConfig;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.bluetooth.BluetoothSampler;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalCodeHeard;

import java.util.concurrent.TimeUnit;

/**
 * The sdk's service: it owns the bluetooth sampler and starts and stops it for the
 * {@link SignalIntent} actions that SignalInternal sends. It listens while start() was called more
 * recently than stop(), the config enables bluetooth and the user has not opted out, keeps
 * listening in the background only for the configured background timeout, and for the location
 * timeout after a geofence was entered. Restarted by the system in a new process, it restores the
 * sdk in orphan mode.
 */
public class SignalService extends Service {

    private static final String TAG = "SignalService";

    private BluetoothSampler mBluetoothSampler;

    /**
     * Bound to the main looper, so the delayed stop runs on the same thread as the service
     * callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, so removeCallbacks can cancel a pending stop before a new timeout is
     * posted.
     */
    private final Runnable mStopListening = new Runnable() {
        @Override
        public void run() {
            stopListening();
        }
    };

    /**
     * Starts the service for the intent's action.
     */
    public static void sendWakefulWork(Context context, Intent intent) {
        // Only starts the service; onStartCommand reads the work to do from the intent's action.
        context.startService(intent);
    }

    private SDKConfig getConfig() {
        return SignalInternal.getInternal();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once for each service instance and kept until onDestroy destroys it.
        mBluetoothSampler = new BluetoothSampler(this, SignalInternal.getInternal());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a sticky service with a null intent, and that case is treated as
        // having no action.
        String action = intent == null ? null : intent.getAction();
        Log.v(TAG, "onStartCommand " + action);
        // Runs before any config read, because a new process starts without an initialized sdk.
        restoreSdk();
        // With no action, or after restoreSdk found nothing and cleared the context, nothing
        // happens, but the service stays sticky.
        if (action == null || SignalInternal.getInternal().getContext() == null) {
            return START_STICKY;
        }
        SDKConfig config = getConfig();
        switch (action) {
            case SignalIntent.ACTION_START_LISTENING:
                // START forces the request to true, but updateListening still checks shouldListen.
                updateListening(true);
                break;
            case SignalIntent.ACTION_UPDATE_LISTENING:
                // UPDATE applies the saved listening mode again. After stop() it is false, which
                // stops the sampler.
                updateListening(config.getListeningMode());
                break;
            case SignalIntent.ACTION_STOP_LISTENING:
                stopListening();
                break;
            case SignalIntent.ACTION_SHUTDOWN:
                // On shutdown a foreground app is left as it is. Otherwise listening continues
                // only for the background timeout.
                if (!config.isForeground())
                    listenFor(config.getBluetoothBackgroundTimeoutSec());
                break;
            case SignalIntent.ACTION_GEO_FENCE_BROKEN:
                // A foreground app that is already listening keeps that listening. In any other
                // case the location timeout starts, replacing any pending background stop.
                if (!config.isForeground() || !mBluetoothSampler.isListening())
                    listenFor(config.getBluetoothLocationTimeoutSec());
                break;
        }
        // START_STICKY makes the system recreate the service after it is killed, and restoreSdk
        // handles that case.
        return START_STICKY;
    }

    /**
     * In a new process the sdk is not initialized: it is restored in orphan mode when an earlier
     * initialize saved the application guid, which initializeOrphaned reads through the context.
     */
    private void restoreSdk() {
        SignalInternal internal = SignalInternal.getInternal();
        if (internal.isInitialized()) {
            return;
        }
        // Set first so the following calls have a context. Without a saved guid it is set back to
        // null, which makes onStartCommand ignore the action.
        internal.setContext(getApplicationContext());
        if (internal.getApplicationGuid() != null) {
            internal.initializeOrphaned(getApplicationContext());
        } else {
            internal.setContext(null);
        }
    }

    /**
     * Listens when asked to and allowed by the config, stops otherwise. Out of the foreground it
     * listens only for the background timeout.
     */
    private void updateListening(boolean listen) {
        // In the background a listen request becomes timed listening. For example, a timeout of 30
        // stops the sampler 30 seconds later.
        if (listen && !getConfig().isForeground()) {
            listenFor(getConfig().getBluetoothBackgroundTimeoutSec());
            return;
        }
        // Cancels any pending timed stop, so foreground listening is not cut short by an old
        // timeout.
        mHandler.removeCallbacks(mStopListening);
        if (listen && shouldListen()) {
            startListening();
        } else {
            stopListening();
        }
    }

    /**
     * Listens for the given number of seconds from now, then stops; stops at once for 0.
     */
    private void listenFor(int seconds) {
        mHandler.removeCallbacks(mStopListening);
        // A timeout of 0 or less, or settings that forbid listening, stop at once instead of
        // posting a stop.
        if (seconds <= 0 || !shouldListen()) {
            stopListening();
            return;
        }
        startListening();
        // For example, 45 seconds posts mStopListening 45000 ms ahead. A later call removes it
        // first, so a new timeout replaces the old one and they never add up.
        mHandler.postDelayed(mStopListening, TimeUnit.SECONDS.toMillis(seconds));
    }

    private boolean shouldListen() {
        SDKConfig config = getConfig();
        // All three must hold: start() was called more recently than stop(), the config enables
        // bluetooth, and the user has not opted out.
        return config.getListeningMode() && config.useBluetooth() && !config.isUserOptedOut();
    }

    private void startListening() {
        // The guard stops the sampler from being started twice. The sdk flag is set either way, so
        // it always follows the service.
        if (!mBluetoothSampler.isListening()) {
            mBluetoothSampler.startListening();
        }
        SignalInternal.getInternal().setListening(true);
    }

    private void stopListening() {
        // Stops the sampler only when it is running, but always clears the sdk flag.
        if (mBluetoothSampler.isListening()) {
            mBluetoothSampler.stopListening();
        }
        SignalInternal.getInternal().setListening(false);
    }

    /**
     * @return whether the bluetooth sampler is listening
     */
    public boolean isListening() {
        // The null check covers calls made before onCreate has created the sampler.
        return mBluetoothSampler != null && mBluetoothSampler.isListening();
    }

    /**
     * Called by the sampler with the code of a scan: broadcast as heard, then turned into
     * activations.
     */
    public void heardCode(SignalCodeHeard code) {
        // The heard broadcast goes out before the sdk processes the code.
        sendBroadcast(SignalIntent.createSignalHeardIntent(this, code));
        SignalInternal.getInternal().heardCode(code);
    }

    @Override
    public void onDestroy() {
        // Removes the pending stop first, so it cannot run against a destroyed sampler.
        mHandler.removeCallbacks(mStopListening);
        mBluetoothSampler.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }
}
