// Stand-in for Google Play services' GoogleApiClient: connects at once (posted to the main looper)
// while the services count as available (see GooglePlayServicesUtil), fails otherwise.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to Google Play services. {@link #connect()} reports the outcome asynchronously on
 * the main thread through the registered callbacks.
 */
public class GoogleApiClient {

    /** Told when the client connects or the connection is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended, whereas Play services calls it when its
         * service connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    /** Told when a connection attempt fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builds a {@link GoogleApiClient}. */
    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /** The stand-in serves every API alike, so the API is only accepted. */
        public Builder addApi(Api api) {
            // Because the API is dropped, build() here succeeds even with no API added, whereas
            // Play services' build() rejects a client without one.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks, mFailedListeners);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners) {
        mContext = context;
        mCallbacks = new ArrayList<>(callbacks);
        mFailedListeners = new ArrayList<>(failedListeners);
    }

    /**
     * Starts connecting; on the main looper the client then connects and calls
     * {@link ConnectionCallbacks#onConnected}, or, when the services are unavailable, calls
     * {@link OnConnectionFailedListener#onConnectionFailed}. A disconnect before then cancels it.
     */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                if (availability == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(availability);
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** Stand-in only: the context the client was built with, used by the location APIs. */
    public Context getContext() {
        return mContext;
    }
}
