/*
 * Walks one activity through the sdk's permission flow. With an explanation, a titled dialog is
 * shown first and its Yes button leads to the system request; without one, the request is made
 * directly. Results are fed back through onRequestPermissionsResult, and the test checks their
 * effects: LocationManager updates once fine location is granted, a START_LISTENING restart once
 * audio is granted after start(), and no new request once nothing is left to ask.
 */
package com.aldavio.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Permission requests and their results. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static StandInServer server;

    @BeforeClass public static void startServer() throws Exception { server = new StandInServer(); }
    @AfterClass public static void stopServer() throws Exception { server.stop(); }

    /** The explanation dialog shown, with this title; "Yes" clicked. */
    private static void confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // The permission request is only checked after this click, so the positive button is what
        // leads to it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsAndGrantedResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without Play services, location goes through LocationManager, whose pending intents show
        // whether updates were requested.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        StandInServer.initializeSdk(app);
        Signal.get().start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Fine location has not been granted yet, so starting requested no updates.
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());

        Signal.get().requestPermissions(activity, "We use your location and microphone.");
        // With both permissions missing, the dialog carries the combined title.
        confirm("Location and Audio Permission");
        assertArrayEquals(new String[]{FINE, AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        // Both permissions are denied under request code 1, so no location updates follow.
        Signal.get().onRequestPermissionsResult(activity, 1, new String[]{FINE, AUDIO}, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());

        // location granted: location updates requested
        Signal.get().requestFineLocationPermission(activity, "We use your location.");
        confirm("Location Permission");
        assertArrayEquals(new String[]{FINE}, shadow.getLastRequestedPermission().requestedPermissions);
        // The grant is also made on the shadow, so the app's permission state agrees with the
        // result passed next.
        shadowOf(app).grantPermissions(FINE);
        Signal.get().onRequestPermissionsResult(activity, 1, new String[]{FINE}, new int[]{PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents().size());

        // no explanation: asked directly; audio granted after start(): listening restarts
        Signal.get().requestAudioPermission(activity, null);
        assertArrayEquals(new String[]{AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        // Empties the started-service queue, so the next intent taken is the one caused by the
        // audio result.
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(app).grantPermissions(AUDIO);
        Signal.get().onRequestPermissionsResult(activity, 1, new String[]{AUDIO}, new int[]{PERMISSION_GRANTED});
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(SignalIntent.ACTION_START_LISTENING, restart.getAction());

        // everything granted: nothing more to ask
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        Signal.get().requestPermissions(activity, null);
        // With both permissions granted no request is made, so the last recorded request is still
        // the same object.
        assertSame(last, shadow.getLastRequestedPermission());
    }
}
