// Stand-in for Google Play services' GeofencingEvent: reads a geofence transition from the
// extras of an intent (named by the EXTRA_ constants below, which a test or host sets).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition carried by an intent.
 */
public class GeofencingEvent {
    /** int: an error code; absent or -1 means no error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    /** int: {@link Geofence#GEOFENCE_TRANSITION_ENTER} or {@link Geofence#GEOFENCE_TRANSITION_EXIT}. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** String[]: the request ids of the triggering geofences. */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    /** Location: the location that triggered the transition. */
    public static final String EXTRA_TRIGGERING_LOCATION =
            "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;
    private final Location mTriggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
            Location triggeringLocation) {
        mErrorCode = errorCode;
        mTransition = transition;
        mTriggeringGeofences = triggeringGeofences;
        mTriggeringLocation = triggeringLocation;
    }

    /**
     * Reads the event from the intent's extras. Request ids are matched to the registered
     * geofences; an id that is not registered yields a geofence with only that id.
     *
     * @return the event, or null for a null intent
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                // This stub looks each id up among the geofences registered through its own
                // GeofencingApi, while Play services reads the triggering geofences from the
                // intent's extras.
                Geofence geofence =
                        LocationServices.GeofencingApi.getRegisteredGeofence(requestId);
                geofences.add(geofence != null
                        ? geofence : new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), geofences, location);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    /** @return the transition, or -1 when the intent carries none */
    public int getGeofenceTransition() {
        return mTransition;
    }

    /** @return the triggering geofences (empty when the intent names none) */
    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }

    /** @return the triggering location, or null when the intent carries none */
    public Location getTriggeringLocation() {
        return mTriggeringLocation;
    }
}
