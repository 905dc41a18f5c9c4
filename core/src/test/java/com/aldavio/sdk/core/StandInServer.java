/*
 * Starts a ContentServer that serves DATA_FILE on the port given in server.url of
 * signal.sdk.properties, and holds the helpers the tests share. The helpers reset and initialize
 * the sdk, force an event flush through the private flushEvents by reflection, count the local
 * events left and poll a condition. await idles the main looper between checks, so callbacks
 * posted to it are delivered while a test waits on the client's lists.
 */
package com.aldavio.sdk.core;

import android.content.Context;
import android.os.Looper;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.stubserver.ContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** The content server stand-in on the port of signal.sdk.properties. */
public class StandInServer {
    /** the data file the stand-in serves */
    public static final File DATA_FILE = new File("../stubs/server/data/signal-data.json");

    public final ContentServer server;

    public StandInServer() throws Exception {
        Properties p = new Properties();
        p.load(StandInServer.class.getResourceAsStream("/signal.sdk.properties"));
        // Only the port of the url is used; the server listens on it.
        server = ContentServer.start(new URL(p.getProperty("server.url")).getPort(),
                DATA_FILE);
    }

    public void stop() {
        server.stop();
    }

    /** The stored events of this type. */
    public List<JSONObject> events(String type) {
        // Reads the whole event list on every call; optString gives a default instead of throwing,
        // so events with no type are skipped.
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONArray all = server.getEvents();
            for (int i = 0; i < all.length(); i++)
                if (type.equals(all.getJSONObject(i).optString("type"))) found.add(all.getJSONObject(i));
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so the method can be used inside await
            // conditions.
            throw new RuntimeException(e);
        }
        return found;
    }

    /** A fresh sdk initialized for the sample app, its first config applied. */
    public static RecordingClient initializeSdk(Context app) throws Exception {
        SdkTestSupport.resetSdk();
        RecordingClient client = new RecordingClient();
        assertTrue(Signal.get().initialize(app, client, "example-app-guid"));
        // the config applied and its task done (it then caches the rules' content), so a new load can start
        assertTrue(await(() -> !client.configurations.isEmpty() && !client.offlineContent.isEmpty()));
        return client;
    }

    /** Sends the stored events now, as the sdk's 60 s timer would. */
    public static void flushEvents() throws Exception {
        Method flush = SignalInternal.class.getDeclaredMethod("flushEvents");
        flush.setAccessible(true);
        // invoke calls the private method on the caller's thread.
        flush.invoke(SignalInternal.getInternal());
    }

    /** Whether the sdk holds no events left to send (a send done removes them). */
    public static boolean noPendingEvents() {
        DatabaseHelper db = DatabaseHelper.get();
        try {
            // A count of zero means every stored event was sent and deleted.
            return db.getEventDao().countOf() == 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DatabaseHelper.release();
        }
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static boolean await(Callable<Boolean> done) throws Exception {
        // 200 rounds of idling and a 50 ms sleep, about 10 s; the condition is checked right after
        // each idle, so posted callbacks have run before it is tested.
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
