// Stand-in for Google Play services' LocationServices: the entry points of the location APIs.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location API (to build a client with), the fused location provider and the geofencing API.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
