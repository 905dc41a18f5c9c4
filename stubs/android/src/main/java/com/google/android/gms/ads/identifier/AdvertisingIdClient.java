// Stand-in for Google Play services' AdvertisingIdClient: a persistent per-install advertising id
// kept in SharedPreferences; ad tracking is never limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads the advertising id.
 */
public class AdvertisingIdClient {
    private static final String PREFS = "com.google.android.gms.ads.identifier.stub";
    private static final String KEY_ID = "advertising_id";

    private AdvertisingIdClient() {
    }

    /**
     * @return the install's advertising id, made once and kept
     * @throws GooglePlayServicesNotAvailableException when the services are set unavailable
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Play services throws IllegalStateException when this is called on the main thread and
        // can throw IOException. This stub runs on any thread and throws neither.
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(availability);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, false);
        }
    }

    /** The advertising id and the user's ad tracking choice. */
    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}
