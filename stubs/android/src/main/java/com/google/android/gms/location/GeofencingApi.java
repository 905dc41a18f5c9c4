// Stand-in for Google Play services' GeofencingApi: keeps the added geofences in memory; nothing
// watches them, so a geofence event comes only from an intent a test or host sends (see
// GeofencingEvent).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The geofencing API: the registered geofences, keyed by request id.
 */
public class GeofencingApi {
    /** Status code of a call made while the client is not connected. */
    private static final int NOT_CONNECTED = 4;

    private final Map<String, Geofence> mGeofences = new LinkedHashMap<>();

    GeofencingApi() {
    }

    /**
     * Registers the request's geofences (a geofence replaces one with the same request id).
     *
     * @return success, or a failure when the client is not connected
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(NOT_CONNECTED));
        }
        synchronized (mGeofences) {
            for (Geofence geofence : request.getGeofences()) {
                // The pendingIntent is ignored, whereas Play services fires it on geofence
                // transitions.
                mGeofences.put(geofence.getRequestId(), geofence);
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /** Stand-in only: the registered geofences, in the order they were added. */
    public List<Geofence> getRegisteredGeofences() {
        synchronized (mGeofences) {
            return new ArrayList<>(mGeofences.values());
        }
    }

    /** Stand-in only: the registered geofence with this request id, or null. */
    Geofence getRegisteredGeofence(String requestId) {
        synchronized (mGeofences) {
            return mGeofences.get(requestId);
        }
    }
}
