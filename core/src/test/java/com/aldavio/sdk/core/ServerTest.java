/*
 * Runs the sdk against a ContentServer started once for the class. Each test begins with a fresh
 * singleton and a new RecordingClient. Tests initialize with the sample guid, wait through the
 * client's lists for the first config, then check what reached the client, the preferences, the
 * local database and the server's own records. The server is also queried directly for events and
 * user data, and one test sends it signed requests by hand to check its key check. Another test
 * replaces the server with one serving an edited data file, and restores it in a finally block so
 * later tests find the usual server on the same port.
 */
package com.aldavio.sdk.core;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.http.HttpRequest;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalLocation;
import com.aldavio.sdk.stubserver.ContentServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/** Registration and config, events, user data and the content cache against the content server stand-in, started in-process. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    static final String GUID = "example-app-guid";
    /**
     * Static and reassigned inside a test, so later tests use whichever server is running.
     */
    static ContentServer server;

    private Application app;
    private RecordingClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().server;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        client = new RecordingClient();
    }

    /**
     * Wraps StandInServer.await so that a timeout fails with the name of what was awaited instead
     * of a bare false.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        assertTrue("timed out waiting for " + what, StandInServer.await(condition));
    }

    private void initializeAndAwaitConfig() throws Exception {
        assertTrue(Signal.get().initialize(app, client, GUID));
        // the config applied and its task done (it then caches the rules' content), so a new load can start
        await("configuration", () -> !client.configurations.isEmpty() && !client.offlineContent.isEmpty());
    }

    /**
     * Takes the helper, runs the call and releases the helper in finally, so it is released even
     * when the call throws; this lets polling lambdas query the DAOs.
     */
    private static <T> T db(DbCall<T> call) throws Exception {
        DatabaseHelper h = DatabaseHelper.get();
        try {
            return call.run(h);
        } finally {
            DatabaseHelper.release();
        }
    }

    interface DbCall<T> { T run(DatabaseHelper h) throws Exception; }

    private String instanceGuid() {
        // The key the server files events and user data under: the guid and the device id joined
        // by a colon, for example example-app-guid:<device id>.
        return GUID + ":" + Signal.get().getDeviceId(app);
    }

    private List<Long> contentIds(List<SignalActivation> list) {
        List<Long> ids = new ArrayList<>();
        for (SignalActivation a : list) ids.add(a.getContentId());
        return ids;
    }

    /** Initialize → register → config applied → callbacks, TRIAL and the trial notice. */
    @Test
    public void initializeRegistersAndAppliesConfig() throws Exception {
        initializeAndAwaitConfig();
        SignalInternal internal = SignalInternal.getInternal();

        // Exactly one registration and one config, both successful, with no retries.
        assertEquals(List.of(true), client.registrations);
        assertEquals(List.of(true), client.configurations);
        assertNotNull(internal.getAccessKey());
        // The access key from registration is also stored in preferences under sonic.accessKey.
        assertEquals(internal.getAccessKey(), internal.getPreferences().getString("sonic.accessKey", null));
        // The sample app's config puts the sdk in TRIAL with developer mode, and the status change
        // is reported once.
        assertEquals(List.of(SignalSdkStatus.TRIAL), client.statuses);
        assertEquals(SignalSdkStatus.TRIAL, Signal.get().getStatus());
        assertTrue(internal.developerMode());
        assertFalse(internal.isDisabled());
        assertTrue(internal.useBluetooth() && internal.useLocation() && internal.useBackground());
        // The 300 s Bluetooth background timeout comes from the applied config.
        assertEquals(300, internal.getBluetoothBackgroundTimeoutSec());

        List<SignalActivationRule> rules = db(h -> h.getActivationRuleDao().queryForAll());
        // The sample config holds three activation rules and one location, and the client gets one
        // geofence update.
        assertEquals(3, rules.size());
        List<SignalLocation> locations = db(h -> h.getLocationDao().queryForAll());
        assertEquals(1, locations.size());
        assertEquals("4662|Sample store", locations.get(0).getName());
        assertEquals(1, client.fenceUpdates.size());

        Signal.get().start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After start in TRIAL, the trial notice must be posted under id 87654321.
        assertNotNull(Shadows.shadowOf(nm).getNotification(87654321));
    }

    /**
     * Registration error paths and the server's key check: an unknown guid fails registration; a
     * tampered body gets 401; revoked keys make /config answer 401 and the sdk registers again.
     */
    @Test
    public void registrationFailuresAndSignatureCheck() throws Exception {
        // An unknown guid: registration reports false and no access key is kept.
        Signal.get().initialize(app, client, "no-such-app");
        await("failed registration", () -> !client.registrations.isEmpty());
        assertEquals(List.of(false), client.registrations);
        assertNull(SignalInternal.getInternal().getAccessKey());

        // A new client, so the counts below start from zero for the second initialize.
        client = new RecordingClient();
        initializeAndAwaitConfig();
        SignalInternal internal = SignalInternal.getInternal();
        String body = "{\"tag\":\"a\"}";
        // The signature is built over method, path and body; the same signature on a different
        // body must get 401, and on the signed body 200.
        String signature = ContentServer.sign(internal.getSecretKey(), "POST", "/userData", body);
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, post("/userData", internal.getAccessKey(), signature, "{\"tag\":\"b\"}"));
        assertEquals(HttpURLConnection.HTTP_OK, post("/userData", internal.getAccessKey(), signature, body));

        String oldKey = internal.getAccessKey();
        // With every key revoked, /config is refused; the test expects config true, then false for
        // the 401, then a new registration and a config true, giving registrations [true, true]
        // and configurations [true, false, true].
        server.revokeAllKeys();
        assertTrue(Signal.get().checkConfig());
        await("registration again", () -> client.registrations.size() == 2 && client.configurations.size() == 3);
        assertEquals(List.of(true, true), client.registrations);
        assertEquals(List.of(true, false, true), client.configurations);
        assertNotEquals(oldKey, internal.getAccessKey());
    }

    /** A config the sdk can't apply is reported as failed; a success with no body succeeds. */
    @Test
    public void unusableConfigFailsAndEmptySuccessSucceeds() throws Exception {
        // Reads the served data, removes startDate from the sample app's first activation rule and
        // writes the result to a temp file, giving a config the sdk must report as failed.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(StandInServer.DATA_FILE.toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("apps").getJSONObject(GUID).getJSONArray("activationRules").getJSONObject(0).remove("startDate");
        File broken = File.createTempFile("signal-data", ".json");
        Files.write(broken.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The edited server takes the same port, because the sdk calls the port taken from
        // signal.sdk.properties.
        int port = server.getPort();
        server.stop();
        ContentServer brokenServer = ContentServer.start(port, broken);
        try {
            assertTrue(Signal.get().initialize(app, client, GUID));
            await("configuration", () -> !client.configurations.isEmpty());
            assertEquals(List.of(false), client.configurations);
        } finally {
            brokenServer.stop();
            // Restored in finally so the other tests find the usual server even if an assertion
            // fails.
            server = new StandInServer().server;
        }

        // A loopback server on a free port that answers 204 with no body to every path; -1 tells
        // HttpServer no body follows.
        HttpServer noContent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noContent.createContext("/", ex -> { ex.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1); ex.close(); });
        noContent.start();
        try {
            // A DELETE answered with 204 and no body must still count as successful.
            assertTrue(HttpRequest.generateJsonDeleteRequest(app, "http://127.0.0.1:" + noContent.getAddress().getPort() + "/gone",
                    HttpRequest.CONTENT_TYPE_JSON, "UTF-8", null, 0, null).execute().wasSuccesful());
        } finally {
            noContent.stop(0);
        }
    }

    /**
     * Sends a raw POST with the given key and signature headers and returns the status code, going
     * around the sdk so the server's check is tested on its own.
     */
    private static int post(String path, String key, String signature, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty(ContentServer.HEADER_ACCESS_KEY, key);
        c.setRequestProperty(ContentServer.HEADER_SIGNATURE, signature);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /**
     * The app's and the sdk's own events are stored, flushed by the timer's run at the next
     * start (at most 250 a batch), and deleted once the server holds them.
     */
    @Test
    public void eventsAreFlushedInBatchesAndDeleted() throws Exception {
        initializeAndAwaitConfig();
        // Events already on the server from earlier tests are counted, so the checks below look
        // only at the new ones.
        int before = server.getEvents().length();
        SignalActivation activation = new SignalActivation();
        activation.setBeaconCode(4660);
        activation.setProgramId(10);
        activation.setContentId(1);
        Signal.get().engagedContent(activation);
        Signal.get().userActionOnContent(activation, Signal.SignalUserActionType.values()[0]);
        // 258 custom actions push the total past one batch of 250.
        for (int i = 0; i < 258; i++) Signal.get().customActionOnContent(activation, "quiz-" + i);
        // the default content's activation event is the sdk's own: 1 + 1 + 258 + 1 = 261
        await("events stored", () -> db(h -> h.getEventDao().countOf()) == 261);

        // a new process: the flush timer's first run sends the pending events
        for (int flush = 1; flush <= 2; flush++) {
            SdkTestSupport.resetSdk();
            client = new RecordingClient();
            initializeAndAwaitConfig();
            // Of 261 stored events, the first restart's flush sends one batch of 250, leaving 11,
            // and the second sends those 11, leaving 0; the server total grows to before + 250,
            // then before + 261.
            long left = flush == 1 ? 11 : 0;
            await("events flushed", () -> db(h -> h.getEventDao().countOf()) == left);
            assertEquals(before + 261 - left, server.getEvents().length());
        }

        JSONArray events = server.getEvents();
        Map<String, Integer> types = new HashMap<>();
        // Only the events after before are checked, and each must carry this device's instance
        // guid.
        for (int i = before; i < events.length(); i++) {
            types.merge(events.getJSONObject(i).getString("type"), 1, Integer::sum);
            assertEquals(instanceGuid(), events.getJSONObject(i).getString("device"));
        }
        assertEquals(Integer.valueOf(258), types.get("CUSTOM_ACTION"));
        assertEquals(Integer.valueOf(1), types.get("ACTIVATION_ENGAGED"));
        assertEquals(Integer.valueOf(1), types.get("USER_ACTION"));
        assertEquals(Integer.valueOf(1), types.get("ACTIVATION"));
    }

    /** updateUserData → /userData → didUpdateUserData; the next config returns the tags. */
    @Test
    public void userDataComesBackAsCustomerTags() throws Exception {
        initializeAndAwaitConfig();
        Map<String, String> data = new HashMap<>();
        data.put("favourite", "tea");
        Signal.get().updateUserData(data);
        await("user data", () -> !client.userDataUpdates.isEmpty());
        assertEquals(List.of(true), client.userDataUpdates);
        // The server files the data under this device's instance guid.
        assertEquals("tea", server.getUserData(instanceGuid()).getString("favourite"));

        // checkConfig loads the config a second time, and that config must return the user data as
        // customer tags.
        assertTrue(Signal.get().checkConfig());
        await("second config", () -> client.configurations.size() == 2);
        assertEquals("tea", SignalInternal.getInternal().getCustomerTags().get("favourite"));
    }

    /**
     * A served image and a zip bundle download into the cache (the bundle unpacked with its
     * success marker) and reset clears them; after each config the rules' content is cached and the
     * default content is activated once.
     */
    @Test
    public void contentCacheDownloadsUnpacksAndResets() throws Exception {
        // a nearly full card is passed over for the app's own storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 10, 10);
        assertTrue(Signal.get().initialize(app, client, GUID)); // config comes once the looper runs
        String picture = server.getBaseUrl() + "/content/picture.png";
        String bundle = server.getBaseUrl() + "/content/bundle.zip";
        SignalCache cache = SignalCache.get();
        // Nothing is cached before the first request.
        assertFalse(cache.cacheFileExists(picture));
        Map<String, File> available = new HashMap<>();
        SignalCache.CacheCallback callback = new SignalCache.CacheCallback() {
            @Override public void onFileFailed(String resource, String message, Exception e) { fail(message); }
            @Override public void onFileAvailable(String resource, File file) { available.put(resource, file); }
        };
        // A miss returns null and starts a download; the file arrives later through
        // onFileAvailable.
        assertNull(cache.getCacheFile(picture, callback));
        assertNull(cache.getCacheFile(bundle, callback));
        await("downloads", () -> available.size() == 2);
        assertTrue(cache.cacheFileExists(picture) && cache.cacheFileExists(bundle));
        // Once cached, getCacheFile returns the file directly, the same one the callback got.
        assertEquals(available.get(picture), cache.getCacheFile(picture, callback));
        assertEquals(available.get(bundle), cache.getCacheFile(bundle, callback));
        // The path shows that the nearly full external storage registered above was passed over in
        // favour of getFilesDir.
        assertTrue(available.get(picture).getPath(), available.get(picture).getPath().startsWith(app.getFilesDir().getPath()));
        // The zip is unpacked into the directory given by getCacheArchivePath, with success.json
        // beside the bundle's content.
        File unpacked = new File(cache.getCacheArchivePath(available.get(bundle).getAbsolutePath()));
        assertTrue(new File(unpacked, "index.html").isFile());
        assertTrue(new File(unpacked, "success.json").isFile());

        await("config cached", () -> client.offlineContent.size() == 1 && !client.activations.isEmpty());
        // Only the default content, id 100, has been activated.
        assertEquals(List.of(100L), contentIds(client.activations));
        cache.reset();
        // reset removes both cached files and the unpacked directory.
        assertFalse(cache.cacheFileExists(picture) || cache.cacheFileExists(bundle) || unpacked.exists());

        assertTrue(Signal.get().checkConfig());
        await("rule content cached again", () -> client.offlineContent.size() == 2
                && cache.cacheFileExists(picture) && cache.cacheFileExists(bundle));
        // Ten more rounds of about 20 ms with the looper idled, so a second activation would have
        // arrived before the list is checked; the list must still hold only content 100.
        for (int i = 0; i < 10; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertEquals(List.of(100L), contentIds(client.activations));
    }
}
