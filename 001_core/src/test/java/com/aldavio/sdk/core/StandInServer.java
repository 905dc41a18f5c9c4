package com.aldavio.sdk.core;

import android.content.Context;
import android.os.Looper;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The content server stand-in on the port of signal.sdk.properties. It is loaded in a class loader
 * of its own: it needs the real org.json, while Robolectric's sandbox holds Android's.
 */
public class StandInServer {
    private final Object server;

    public StandInServer() throws Exception {
        Properties p = new Properties();
        p.load(StandInServer.class.getResourceAsStream("/signal.sdk.properties"));
        int port = Integer.parseInt(p.getProperty("server.url").replaceAll(".*:", ""));
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        List<URL> roots = new ArrayList<>();
        roots.add(root(sys.getResource("com/aldavio/sdk/stubserver/ContentServer.class")));
        for (URL u : Collections.list(sys.getResources("org/json/JSONObject.class")))
            if (u.toString().contains("/org/json/json/")) roots.add(root(u));
        Class<?> c = new URLClassLoader(roots.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())
                .loadClass("com.aldavio.sdk.stubserver.ContentServer");
        server = c.getMethod("start", int.class, File.class)
                .invoke(null, port, new File("../stubs/server/data/signal-data.json"));
    }

    private static URL root(URL u) throws Exception {
        String s = u.toString();
        return new URL(s.startsWith("jar:") ? s.substring(4, s.indexOf("!/"))
                : s.substring(0, s.indexOf(s.contains("/com/aldavio/") ? "/com/aldavio/" : "/org/json/") + 1));
    }

    public void stop() throws Exception {
        server.getClass().getMethod("stop").invoke(server);
    }

    /** The stored events of this type. */
    public List<JSONObject> events(String type) {
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(server.getClass().getMethod("getEvents").invoke(server).toString());
            for (int i = 0; i < all.length(); i++)
                if (type.equals(all.getJSONObject(i).optString("type"))) found.add(all.getJSONObject(i));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return found;
    }

    /** A fresh sdk initialized for the sample app, its first config applied. */
    public static RecordingClient initializeSdk(Context app) throws Exception {
        SdkTestSupport.resetSdk();
        RecordingClient client = new RecordingClient();
        assertTrue(Signal.get().initialize(app, client, "example-app-guid"));
        assertTrue(await(() -> !client.configurations.isEmpty()));
        return client;
    }

    /** Sends the stored events now, as the sdk's 60 s timer would. */
    public static void flushEvents() throws Exception {
        Method flush = SignalInternal.class.getDeclaredMethod("flushEvents");
        flush.setAccessible(true);
        flush.invoke(SignalInternal.getInternal());
    }

    /** Whether the sdk holds no events left to send (a send done removes them). */
    public static boolean noPendingEvents() {
        DatabaseHelper db = DatabaseHelper.get();
        try {
            return db.getEventDao().countOf() == 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DatabaseHelper.release();
        }
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
