/*
 * Checks how location input reaches the sdk's fences. Fixes from LocationManager, Play services
 * geofence transitions and direct checkLocation calls all end in a fence entry, which activates
 * the beacon code that leads the fence's name. Each test grants fine location and initializes
 * through StandInServer, and the reported Play services availability decides whether the sdk takes
 * LocationManager updates or registers geofences. An entry also sends GEO_FENCE_BROKEN, after
 * which the service listens for the config's location timeout; fixes far enough from the last load
 * reload the config. SignalLocation's distance and time rules and the nearest-fence query are
 * checked on their own.
 */
package com.aldavio.sdk.core;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.aldavio.sdk.core.StandInServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Location updates, geofences and the fence's beacon code. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static StandInServer server;
    private Application app;

    @BeforeClass public static void startServer() throws Exception { server = new StandInServer(); }
    @AfterClass public static void stopServer() throws Exception { server.stop(); }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Play services are reported available unless a test overrides this before initializing.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    /** A fix at this position; the sample fence "4662|Sample store" is at 40.7484, -73.9857, r 200 m. */
    private static Location at(double latitude, double longitude) {
        // NETWORK_PROVIDER matches the provider under which the geofence test sets its last known
        // fix.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Broadcasts a location update as LocationManager's pending intent carries it. */
    private void deliver(Location l) {
        // The Location travels under KEY_LOCATION_CHANGED, the extra LocationManager uses. Idling
        // then runs the receiver before the caller checks anything.
        app.sendBroadcast(new Intent(SignalIntent.ACTION_GEO_UPDATE).putExtra(LocationManager.KEY_LOCATION_CHANGED, l));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Long> codesActivated(RecordingClient client) {
        List<Long> codes = new ArrayList<>();
        // Codes of 0 or below are skipped, so only activations tied to a beacon code count.
        for (SignalActivation a : client.activations) if (a.getBeaconCode() > 0) codes.add(a.getBeaconCode());
        return codes;
    }

    private Intent startedService(String action) {
        // Drains started services up to the first match, so intents before it are gone for later
        // calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (action.equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void locationManagerUpdateEntersFence() throws Exception {
        // With Play services missing, the sdk takes fixes from LocationManager, which
        // simulateLocation below feeds.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        RecordingClient client = StandInServer.initializeSdk(app);
        Signal.get().start();
        assertEquals("4662|Sample store", client.fenceUpdates.get(0).get(0).getName());

        // ~100 m north of the fence's centre, through the sdk's LocationManager request
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(40.7493, -73.9857));
        // The entry must come with a second configuration load and an activation for the fence's
        // leading code, 4662.
        assertTrue(await(() -> client.fencesEntered.size() == 1 && client.configurations.size() == 2
                && codesActivated(client).contains(4662L)));
        assertEquals(1L, client.fencesEntered.get(0).getId());

        // the service listens for the config's location timeout (300 s), then stops
        Intent broken = startedService(SignalIntent.ACTION_GEO_FENCE_BROKEN);
        assertNotNull(broken);
        Robolectric.buildService(SignalService.class, broken).create().startCommand(0, 1);
        // The preference is true once the command runs and false after 301 s, past the 300 s
        // location timeout.
        assertTrue(SignalInternal.getInternal().getPreferences().getBoolean("sonic.running", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertFalse(SignalInternal.getInternal().getPreferences().getBoolean("sonic.running", true));

        // Events reach the server after the flush, so the wait on GEO_ENTER follows it.
        StandInServer.flushEvents();
        assertTrue(await(() -> server.events("GEO_ENTER").size() == 1));
        JSONObject event = server.events("GEO_ENTER").get(0);
        assertEquals(1, event.getLong("locationId"));
        assertEquals(11, event.getLong("programId"));

        // 45 m on stays within the reload distance (the fence's distance from the last load), 4.6 km does not
        deliver(at(40.7489, -73.9857));
        // Nothing is expected here, so there is no condition to await; a fixed pause gives any
        // asynchronous reload time to start before the counts are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, client.configurations.size());
        assertEquals(1, client.fencesEntered.size());
        // 40.79 is about 0.04° north of the previous fix, roughly 4.5 km, which is past the reload
        // distance, so a third configuration load follows.
        deliver(at(40.79, -73.9857));
        assertTrue(await(() -> client.configurations.size() == 3));
    }

    @Test
    public void playServicesGeofenceTransitionEntersFence() throws Exception {
        // last known fix ~1.3 km from the fence: the fences around it get registered, none entered
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(40.7600, -73.9857));
        RecordingClient client = StandInServer.initializeSdk(app);
        Signal.get().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.76, SignalInternal.getInternal().getCurrentLocation().getLatitude(), 1e-6);
        boolean registered = false;
        // Geofence request ids are the fence ids as text, and fence 1 must be among them.
        for (Geofence g : LocationServices.GeofencingApi.getRegisteredGeofences()) registered |= g.getRequestId().equals("1");
        assertTrue(registered);
        assertTrue(client.fencesEntered.isEmpty());

        // The extras are the ones GeofencingEvent reads: an ENTER transition for request id 1,
        // with a triggering fix about 14 m from the centre.
        app.sendBroadcast(new Intent(SignalIntent.ACTION_GEO_UPDATE)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{"1"})
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, at(40.7485, -73.9856)));
        assertTrue(await(() -> client.fencesEntered.size() == 1 && codesActivated(client).contains(4662L)));
        assertNotNull(startedService(SignalIntent.ACTION_GEO_FENCE_BROKEN));
    }

    @Test
    public void fenceFiresOnceAndOnlyLeadingCodesActivate() throws Exception {
        RecordingClient client = StandInServer.initializeSdk(app);
        SignalInternal sdk = SignalInternal.getInternal();

        // names without a leading code activate nothing; a leading code activates its rules
        for (String name : new String[]{"Plain store", "|Store", "12a|Store", "4660|Card"}) {
            SignalLocation l = new SignalLocation();
            l.setName(name);
            sdk.geoAsBeacon(l);
        }
        assertTrue(await(() -> !codesActivated(client).isEmpty()));
        // Comparing the whole list also shows that 4660 was activated just once.
        assertEquals(List.of(4660L), codesActivated(client));

        sdk.checkLocation(at(40.7484, -73.9857), false);   // centre: entered
        sdk.checkLocation(at(40.7494, -73.9857), false);   // 110 m: still inside
        // 230 m is past the 200 m radius but within the 400 m region, so the fence neither fires
        // again nor counts as left.
        sdk.checkLocation(at(40.7505, -73.9857), false);   // 230 m: in the region only
        assertEquals(1, client.fencesEntered.size());
        // 1.3 km is past the region, which counts as leaving, so the next entry counts again.
        sdk.checkLocation(at(40.7600, -73.9857), false);   // 1.3 km: left
        sdk.checkLocation(at(40.7485, -73.9857), true);    // back inside: entered again
        // The count stays at 2 after the null fix.
        sdk.checkLocation(null, true);                     // no new fix: the last one, still inside
        assertEquals(2, client.fencesEntered.size());
    }

    @Test
    public void signalLocationRules() throws Exception {
        StandInServer.initializeSdk(app);
        SignalLocation fence = new SignalLocation();
        fence.setLatitude(40.7484f);
        fence.setLongitude(-73.9857f);
        fence.setRadius(200);
        // 0.0013° ≈ 145 m, inside 200 m. With the flag true the limit becomes the region, twice
        // the radius, so 310 m passes and 420 m does not.
        assertTrue(fence.containsLocation(at(40.7497, -73.9857), false));    // 145 m
        assertFalse(fence.containsLocation(at(40.7512, -73.9857), false));   // 310 m
        assertTrue(fence.containsLocation(at(40.7512, -73.9857), true));     // region: 400 m
        assertFalse(fence.containsLocation(at(40.7522, -73.9857), true));    // 420 m

        long now = System.currentTimeMillis();
        // A fence with no start or end time set counts as active.
        assertTrue(fence.isActiveNow());
        fence.setStartTime(now - 60000);
        fence.setEndTime(now + 60000);
        assertTrue(fence.isActiveNow());
        fence.setStartTime(now + 60000);
        assertFalse(fence.isActiveNow());
        // With the start at -1 and the end a minute ago, the fence is inactive.
        fence.setStartTime(-1);
        fence.setEndTime(now - 60000);
        assertFalse(fence.isActiveNow());

        // the stored fences nearest the current fix first, at most the number asked for
        DatabaseHelper db = DatabaseHelper.get();
        // Seen from 51.49, -0.12, spot 1 is about 1.1 km away, spot 2 about 6.7 km, spot 0 about
        // 12 km and spot 3 about 57 km, so the three nearest are ids 11, 12 and 10.
        double[][] spots = {{51.60, -0.10}, {51.50, -0.12}, {51.55, -0.11}, {52.00, -0.10}};
        for (int i = 0; i < spots.length; i++) {
            SignalLocation l = new SignalLocation();
            l.setId(10 + i);
            l.setName("Spot " + i);
            l.setLatitude((float) spots[i][0]);
            l.setLongitude((float) spots[i][1]);
            l.setRadius(50);
            // Rows go straight into the location table with ids 10 to 13, and release() then hands
            // the database back.
            db.getLocationDao().create(l);
        }
        DatabaseHelper.release();
        Location here = at(51.49, -0.12);
        // The query below is measured from this fix.
        SignalInternal.getInternal().checkLocation(here, false);
        List<SignalLocation> nearest = SignalInternal.getInternal().getNumberOfLocationsCloseToLocation(3, here);
        assertEquals(List.of(11L, 12L, 10L), List.of(nearest.get(0).getId(), nearest.get(1).getId(), nearest.get(2).getId()));
        assertEquals(3, nearest.size());
    }
}
