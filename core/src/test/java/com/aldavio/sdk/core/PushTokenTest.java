/*
 * Drives the GCM token path against a StandInServer that runs for the whole class. A token refresh
 * through GcmInstanceIdService must send one DEVICE_TOKEN event holding the token saved in
 * preferences, and must record the app's versionCode beside it. Starting again with the same
 * version must fetch no token. Raising the versionCode to 7 and starting again must send exactly
 * one more. Play services availability and a sender id are set before either path runs.
 */
package com.aldavio.sdk.core;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.aldavio.sdk.core.StandInServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The push token sent on a token refresh and on the Play-services connection. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    /**
     * Started once for the class, so its stored events carry over between tests.
     */
    private static StandInServer server;

    @BeforeClass public static void startServer() throws Exception { server = new StandInServer(); }
    @AfterClass public static void stopServer() throws Exception { server.stop(); }

    @Test
    public void tokenRefreshAndNewAppVersionSendTheToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Play services report SUCCESS so that the token paths run.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        StandInServer.initializeSdk(app);
        Signal.get().setGcmSenderId("sender-1");
        SharedPreferences prefs = SignalInternal.getInternal().getPreferences();

        // the host starts the instance-id service when the token changes
        Robolectric.buildService(GcmInstanceIdService.class, new Intent(InstanceIDListenerService.ACTION_INSTANCE_ID))
                .create().startCommand(0, 1);
        // Waits for the event to reach the server and for its local copy to be deleted, so the
        // token and version in preferences are settled before they are read.
        assertTrue(await(() -> server.events("DEVICE_TOKEN").size() == 1 && StandInServer.noPendingEvents()));
        String token = prefs.getString("sonic.registration_identifier", "");
        assertEquals(token, server.events("DEVICE_TOKEN").get(0).getString("token"));
        assertEquals("GCM", server.events("DEVICE_TOKEN").get(0).getString("tokenType"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                prefs.getInt("sonic.registration_version", -1));

        // connecting with the token saved for this version fetches none
        Signal.get().start();
        // Idling runs the connection; the saved registration_version equals the current
        // versionCode, so no event is sent, which the final count of 2 confirms.
        shadowOf(Looper.getMainLooper()).idle();
        // a new app version: the next connection fetches a token again
        Signal.get().stop();
        // A new versionCode makes the saved registration_version stale.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        Signal.get().start();
        assertTrue(await(() -> server.events("DEVICE_TOKEN").size() >= 2 && prefs.getInt("sonic.registration_version", -1) == 7));
        // The extra sleep and idle give any further send time to arrive, so a count of exactly 2
        // also shows that no third token went out.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.events("DEVICE_TOKEN").size());
    }
}
