/*
 * Shared base for the UI tests. It starts one content server per test class and gives each test
 * fresh core and UI singletons. Its helpers start the sdk, seed and broadcast activations, fake
 * swipes, and wait on asynchronous work by idling the main looper. store, receive, hostActivity
 * and dismissDefaultCard assume that startSdk has initialized the singletons. Events are looked
 * for both on the server and in the local event table, since an awaited event may be sent or still
 * queued.
 */
package com.aldavio.sdk.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aldavio.sdk.core.RecordingClient;
import com.aldavio.sdk.core.SdkTestSupport;
import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.StandInServer;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;
import com.aldavio.sdk.ui.internal.SignalUIInternal;
import com.aldavio.sdk.ui.views.SignalProximityCardDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the content server stand-in, gives each test fresh sdk singletons, and waits on them. */
public abstract class UiTestSupport {
    /**
     * Static so that one server serves every test of a class; it starts in startServer and stops
     * in stopServer.
     */
    private static StandInServer server;
    protected static String baseUrl;
    protected Application app;
    /**
     * Records the configurations the core reports; startSdk waits until it holds one.
     */
    protected RecordingClient client;
    /**
     * Records what the UI asks of and tells its client; tests set its answers before acting.
     */
    protected UiClient uiClient;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        baseUrl = server.server.getBaseUrl();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test so that no sdk state carries over from an earlier one.
     */
    @Before
    public void resetSingletons() throws Exception {
        SdkTestSupport.resetSdk();
        // The UI singleton is cleared by reflection, so the next SignalUI.get() finds no instance.
        Field ui = SignalUIInternal.class.getDeclaredField("gInstance");
        ui.setAccessible(true);
        ui.set(null, null);
        app = RuntimeEnvironment.getApplication();
        client = new RecordingClient();
        uiClient = new UiClient();
    }

    /** Initializes core and UI as an app does, and waits for the config. */
    protected void startSdk() {
        assertTrue(Signal.get().initialize(app, client, "example-app-guid"));
        assertTrue(SignalUI.get().initialize(app, uiClient, R.class));
        // Default content and cards depend on the config, so nothing continues until the client
        // has received one.
        await(() -> !client.configurations.isEmpty());
    }

    protected String url(String name) {
        // For example, url("page.html") gives baseUrl followed by "/content/page.html".
        return baseUrl + "/content/" + name;
    }

    /** An app's own resumed activity, reported to the sdk as the app does. */
    protected Activity hostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Signal.get().onActivityResume(activity);
        return activity;
    }

    /** Lets the default content's card (delivered once after the config) show, and closes it. */
    protected Activity dismissDefaultCard() {
        Activity host = hostActivity();
        // The default card arrives asynchronously after the config. Closing it with back keeps it
        // from being taken for the card a test expects.
        await(() -> ShadowDialog.getLatestDialog() instanceof SignalProximityCardDialog);
        ShadowDialog.getLatestDialog().onBackPressed();
        return host;
    }

    /** Stores an activation active now, as the core does for a heard code. */
    protected SignalActivation store(String type, long contentId, JSONObject fields) throws Exception {
        SignalActivation a = activation(null, type, fields);
        a.setContentId(contentId);
        // Content 8 starts at now minus 99 992 ms and content 7 at now minus 99 993 ms, so a
        // higher id is newer and every activation started within the last 100 s.
        a.setStartDate(System.currentTimeMillis() - 100_000 + contentId); // newest (listed first) = highest id
        // An end date of Long.MAX_VALUE keeps the activation active for the whole test.
        a.setEndDate(Long.MAX_VALUE);
        DatabaseHelper db = DatabaseHelper.get();
        try {
            db.getActivationDao().create(a);
        } finally {
            DatabaseHelper.release();
        }
        return a;
    }

    protected static SignalActivation activation(Integer id, String type, JSONObject fields) {
        SignalActivation a = new SignalActivation();
        a.setId(id);
        // The content id mirrors the id, or is 0 when the id is null; store then overrides it.
        a.setContentId(id == null ? 0 : id);
        a.setContentType(type);
        a.setFieldsString(fields.toString());
        return a;
    }

    /** The core's broadcast of new activations, as it sends it. */
    protected void receive(SignalActivation a) {
        // Sends a one-element list, then idles the main looper so the receivers have run before
        // the caller asserts.
        app.sendBroadcast(SignalIntent.createActivationsReceivedIntent(app, new ArrayList<>(Arrays.asList(a))));
        ShadowLooper.idleMainLooper();
    }

    /** A finger dragged across the view from (x, y) by dx. */
    protected static void swipe(View view, float x, float y, float dx) {
        // Sends three events at 0, 100 and 200 ms: down at x, move at x + dx/2 and up at x + dx.
        // For example, x 700 and dx -600 give 700, 400 and 100, with y fixed. Idling afterwards
        // runs any work the gesture posted.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], x + dx * i / 2, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        try {
            // StandInServer.await does the idling and the timeout, and any exception it throws
            // becomes an assertion failure.
            assertTrue("timed out waiting", StandInServer.await(condition::getAsBoolean));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for an event "TYPE:action" (or "TYPE:contentId"), stored or already sent to the server. */
    protected void awaitEvent(String event) {
        // Each poll rebuilds the list from the server's received events and the locally stored
        // ones, since an event may be in either place.
        await(() -> {
            List<JSONObject> seen = new ArrayList<>();
            DatabaseHelper db = DatabaseHelper.get();
            try {
                JSONArray sent = server.server.getEvents();
                for (int i = 0; i < sent.length(); i++) seen.add(sent.getJSONObject(i));
                for (SignalEvent e : db.getEventDao().queryForAll()) seen.add(new JSONObject(e.getJsonValue()));
            } catch (Exception e) {
                throw new AssertionError(e);
            } finally {
                DatabaseHelper.release();
            }
            for (JSONObject e : seen) {
                // The part after the colon is the action when present, otherwise the contentId.
                // For example, an ACTIVATION_ENGAGED event with no action and contentId 8 matches
                // "ACTIVATION_ENGAGED:8".
                if (event.equals(e.optString("type") + ":" + e.optString("action", e.optString("contentId")))) return true;
            }
            return false;
        });
    }

    /** A UI client that records what the UI tells it. */
    public static class UiClient implements SignalUIClient {
        public final List<SignalActivation> closed = new ArrayList<>();
        /**
         * Returned from canDeleteListCard as it stands, so null and false can both be tested.
         */
        public Boolean canDelete = null;
        /**
         * Counts canDeleteListCard calls, so a test can check the client was asked.
         */
        public int deleteAsks;
        public Boolean canActivate = null;

        @Override public Boolean canActivateContent(SignalActivation activation) { return canActivate; }
        @Override public void didCloseSplashCard(SignalActivation activation, boolean appClosing) { closed.add(activation); }
        /**
         * Returns 0 for the icon and null from every hook, leaving the UI to its own defaults.
         */
        @Override public int getNotificationIconResourceId() { return 0; }
        @Override public String willExpandSplashCard(SignalActivation activation, String html) { return null; }
        @Override public Boolean canDeleteListCard(SignalActivation activation) { deleteAsks++; return canDelete; }
        @Override public Intent decorateNotificationIntent(Intent intent) { return null; }
        @Override public Notification decorateNotification(Notification notification) { return null; }
        @Override public void decorateContentNavigatorActivity(SignalContentNavigatorActivity activity) { }
        @Override public void decorateContentWebViewActivity(SignalContentWebViewActivity activity) { }
        @Override public JSONObject decorateCard(JSONObject json) { return null; }
        @Override public View getContentNavigatorRowView(View convertView, ViewGroup parent, SignalActivation activation) { return null; }
    }
}
