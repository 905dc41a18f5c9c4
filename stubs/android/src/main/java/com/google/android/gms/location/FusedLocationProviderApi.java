// Stand-in for Google Play services' FusedLocationProviderApi: hands on to Android's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location provider, answered from the platform's GPS and network providers.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * @return the newer of the GPS and network providers' last known locations, or null when
     *         neither has one (or location permission is missing)
     */
    public Location getLastLocation(GoogleApiClient client) {
        // The client's connection state is not checked, whereas Play services throws
        // IllegalStateException when the client is not connected yet.
        LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : new String[] {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                location = null;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
