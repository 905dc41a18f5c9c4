// Stand-in for Google Play services' GooglePlayServicesUtil: answers "available" unless a test
// sets another result.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability check of Google Play services.
 */
public final class GooglePlayServicesUtil {
    private static volatile int sAvailability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    /**
     * @return {@link ConnectionResult#SUCCESS} by default, or the code set with
     *         {@link #setAvailability(int)}
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored here, whereas Play services checks the installed services on the
        // device.
        return sAvailability;
    }

    /**
     * Stand-in only: lets a test make the services unavailable (e.g.
     * {@link ConnectionResult#SERVICE_MISSING}) or available again ({@link ConnectionResult#SUCCESS}).
     */
    public static void setAvailability(int connectionResultCode) {
        sAvailability = connectionResultCode;
    }
}
