/*
 * Turns location broadcasts into SDK location checks. Only intents whose action is
 * SignalIntent.ACTION_GEO_UPDATE are handled, and any other action is ignored. A broadcast that
 * carries a "location" extra goes straight to the singleton's checkLocation. Otherwise the intent
 * is read as a geofencing event, and on an enter or exit transition the event's triggering
 * location is forwarded.
 */
package com.aldavio.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.internal.SignalInternal;

import java.util.List;

public class SignalBroadcastReceiver extends BroadcastReceiver implements Constants {
    private static final String TAG = "SonicBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( SignalIntent.ACTION_GEO_UPDATE.equals(intent.getAction()) ) {
            Location location = (Location)intent.getExtras().get("location");
            if ( location != null )
            {
                SignalInternal.getInternal().checkLocation(location, false);
                return;
            }

            // Reached only when no "location" extra is present, so the intent is treated as a
            // geofence alert.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);

            // An event that reports an error is dropped without any location check.
            if ( event.hasError() ) {
                return;
            }

            int transition = event.getGeofenceTransition();
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT)
            {
                List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                // checkLocation runs once per triggering geofence, each time with the same
                // triggering location, so two fences crossed together give two calls; a null
                // location skips the call.
                for (Geofence fence : triggeringGeofences) {
                    Location eventLocation = event.getTriggeringLocation();
                    if ( eventLocation != null )
                        SignalInternal.getInternal().checkLocation(eventLocation, false);
                }
            }

        }
    }

}
