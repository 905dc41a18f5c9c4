/*
 * Drives the sdk end to end on Robolectric. Each test initializes Signal against StandInServer,
 * then plays the host's part by collecting the service intents the sdk sends and running
 * SignalService for them. Heard codes enter either as parsed scan records through the shadow
 * scanner's callback or as codes handed straight in. The tests check the resulting activations,
 * broadcasts, stored events and listening state across foreground, pause and background timeouts.
 * The sent list and the single ServiceController last for the whole test, so run() must consume
 * each action before the next one is expected.
 */
package com.aldavio.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.bluetooth.CodeStrategy;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalAudioCodeHeard;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.aldavio.sdk.core.BeaconTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** Listening through the service, heard beacons become activations, the activation store. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    /**
     * One server is started before the first test in the class and stopped after the last.
     */
    private static StandInServer server;
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Every code the sdk asks the client about, in order; tests count it to see how often the
     * client was consulted, including when it declines.
     */
    private final List<SignalCodeHeard> asked = new ArrayList<>();
    /**
     * Returns the RecordingClient's accept flag, which the declining test sets to false so that
     * the sdk is refused.
     */
    private final RecordingClient client = new RecordingClient() {
        @Override public Boolean didHearCode(Signal s, SignalCodeHeard code) { asked.add(code); return accept; }
    };
    /**
     * Created by the first run() and reused afterwards, so every command in a test reaches the
     * same service instance; tearDown destroys it.
     */
    private ServiceController<SignalService> service;
    /**
     * getNextStartedService removes each intent from the shadow's queue, so the actions are kept
     * here to be checked more than once until run() clears them.
     */
    private final List<String> sent = new ArrayList<>();

    @BeforeClass public static void startServer() throws Exception { server = new StandInServer(); }
    @AfterClass public static void stopServer() throws Exception { server.stop(); }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        adapter = enableBluetooth(app);
        assertTrue(Signal.get().initialize(app, client, "example-app-guid"));
        // initialize returns before the configuration loads, so this waits until the client has
        // been told of a load with the value true.
        await(() -> client.configurations.contains(true));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** Collects the actions the sdk sent to its service. */
    private boolean sent(String action) {
        // Drains every new started-service intent into sent and then checks the whole history, so
        // an action sent earlier still counts until run() clears it.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) sent.add(i.getAction());
        return sent.contains(action);
    }

    /** Does the host's part: runs the service for an action the sdk sent. */
    private SignalService run(String action) {
        // The message lists what was sent, so a failure shows which actions came instead.
        assertTrue(sent.toString(), sent(action));
        sent.clear();
        Intent intent = new Intent(action).setClass(app, SignalService.class);
        // Only the first run builds and creates the service; later runs just deliver another start
        // command to it.
        if (service == null) service = Robolectric.buildService(SignalService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        return service.get();
    }

    private List<SignalActivation> activationsOf(long code) {
        return client.activations.stream().filter(a -> a.getBeaconCode() == code).collect(Collectors.toList());
    }

    private boolean broadcast(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void startStopAndServiceListeningState() throws Exception {
        Signal signal = Signal.get();
        signal.start();
        assertTrue(signal.isOn());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("trial notice in developer mode", shadowOf(nm).getNotification(87654321));
        SignalService s = run(SignalIntent.ACTION_START_LISTENING);
        assertTrue(s.isListening());

        signal.stop();
        assertFalse(signal.isOn());
        // stop() sends STOP_LISTENING, and running that command turns listening off in the service
        // itself.
        assertFalse(run(SignalIntent.ACTION_STOP_LISTENING).isListening());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signal.onActivityResume(activity);
        // Once stop() has run, resuming an activity must not send START_LISTENING again.
        assertFalse("no restart after stop()", sent(SignalIntent.ACTION_START_LISTENING));

        signal.start();
        run(SignalIntent.ACTION_START_LISTENING);
        signal.userOptOut();
        // Opting out keeps the sdk on, but the update command then stops listening; opting back in
        // resumes it through the same action.
        assertFalse(run(SignalIntent.ACTION_UPDATE_LISTENING).isListening());
        signal.userOptIn();
        assertTrue(run(SignalIntent.ACTION_UPDATE_LISTENING).isListening());
        signal.onActivityResume(activity);
        assertTrue(run(SignalIntent.ACTION_START_LISTENING).isListening());

        // 5 s after the last pause the sdk sends SHUTDOWN; the config keeps listening 300 s in the background
        signal.onActivityPause(activity);
        // Each poll of sent() drains newly started services, so the wait ends once the delayed
        // SHUTDOWN arrives.
        await(() -> sent(SignalIntent.ACTION_SHUTDOWN));
        assertTrue(run(SignalIntent.ACTION_SHUTDOWN).isListening());
        // 299 s and then 2 s more straddle the 300 s background timeout, which shows that
        // listening ends between them rather than at SHUTDOWN.
        shadowMainLooper().idleFor(Duration.ofSeconds(299));
        assertTrue(s.isListening());
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertFalse(s.isListening());

        // a config reload in the background listens for the background timeout too
        int loads = client.configurations.size();
        assertTrue(signal.checkConfig());
        // checkConfig loads asynchronously, so both the new configuration and a fresh
        // START_LISTENING must arrive before the service is run.
        await(() -> client.configurations.size() > loads && sent(SignalIntent.ACTION_START_LISTENING));
        assertTrue(run(SignalIntent.ACTION_START_LISTENING).isListening());
        // No activity is resumed, so this listening also ends at the background timeout, passed
        // here by advancing 301 s.
        shadowMainLooper().idleFor(Duration.ofSeconds(301));
        assertFalse(s.isListening());

        // after stop() neither a pause nor a geofence starts listening
        signal.stop();
        for (String action : new String[] {SignalIntent.ACTION_SHUTDOWN, SignalIntent.ACTION_GEO_FENCE_BROKEN}) {
            // The commands go straight to the service, bypassing run(), because the sdk is not
            // expected to have sent them.
            s.onStartCommand(new Intent(action), 0, 2);
            assertFalse(action, s.isListening());
        }

        // without a background timeout, listening in the background stops at once
        SignalInternal.getInternal().setBluetoothBackgroundTimeoutSec(0);
        signal.start();
        // With a timeout of 0 and no activity resumed, the service has already stopped listening
        // by the time the START_LISTENING command returns.
        assertFalse(run(SignalIntent.ACTION_START_LISTENING).isListening());
    }

    @Test
    public void restartedServiceRestoresTheSdk() throws Exception {
        Signal.get().start();
        run(SignalIntent.ACTION_START_LISTENING);
        // the process dies before its status was saved: the sdk's singletons are gone, its preferences stay
        SignalInternal.getInternal().getPreferences().edit().putInt("sonc.sdk_status", SignalSdkStatus.NOT_INITIALIZED.ordinal()).commit();
        service.destroy();
        SdkTestSupport.resetSdk();
        // The empty action matches nothing: this call only drains old service intents into sent,
        // and clear() drops them, so only what the restored sdk sends is seen.
        sent("");
        sent.clear();
        service = Robolectric.buildService(SignalService.class).create();
        SignalService s = service.get();
        s.onStartCommand(null, Service.START_FLAG_RETRY, 1);   // the system restarts the sticky service
        // No initialize call is made; the restarted service alone brings the sdk back to
        // initialized.
        assertTrue(SignalInternal.getInternal().isInitialized());
        await(() -> sent(SignalIntent.ACTION_START_LISTENING));
        assertTrue(run(SignalIntent.ACTION_START_LISTENING).isListening());

        assertEquals(SignalSdkStatus.TRIAL, Signal.get().getStatus());

        // The restored service feeds the code into the sdk directly, and the code still becomes an
        // active activation.
        s.heardCode(new SignalBluetoothCodeHeard(4661, -60));
        await(() -> Signal.get().getAllActiveActivations().stream().anyMatch(a -> a.getBeaconCode() == 4661));

        // restored directly in a fresh process, before anything gave the sdk a context
        SdkTestSupport.resetSdk();
        // initializeOrphaned receives only the application and must succeed on an sdk that was
        // just reset.
        assertTrue(SignalInternal.getInternal().initializeOrphaned(app));
    }

    @Test
    public void scanRecordBecomesActivation() throws Exception {
        Signal.get().start();
        SignalService s = run(SignalIntent.ACTION_START_LISTENING);
        assertTrue(s.isListening());

        // The callback is awaited because it is not registered by the time the command returns.
        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (long code : new long[] {4660, 4662}) {
            // parseFromBytes is hidden from apps, so reflection calls it to build a ScanRecord
            // from raw bytes as the system would.
            ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ClassParameter.from(byte[].class, scanRecord(code == 4660 ? PLAIN_UUID : ENCRYPTED_UUID, code)));
            // 4660 uses the plain uuid at -60 dBm and 4662 the encrypted one at -75 dBm, both from
            // the same device address.
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, code == 4660 ? -60 : -75, 0));
        }
        shadowMainLooper().idleFor(Duration.ofMillis(CodeStrategy.SCAN_TIME));   // the sampler's stop-scan timer
        // the sampler now sleeps until its next scan; stopping it does not wait for that
        Thread.sleep(100);
        long stopping = System.currentTimeMillis();
        s.onStartCommand(new Intent(SignalIntent.ACTION_STOP_LISTENING), 0, 2);
        // Stopping takes less than half of SLEEP_TIME, so the sleeping sampler is interrupted
        // rather than waited out.
        assertTrue(System.currentTimeMillis() - stopping < CodeStrategy.SLEEP_TIME / 2);
        assertFalse(s.isListening());
        await(() -> !activationsOf(4660).isEmpty());

        Intent heard = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SignalIntent.ACTION_SIGNAL_HEARD.equals(i.getAction())).findFirst().get();
        // The heard extra reports 4660, the stronger signal at -60 dBm, and the first entry of its
        // list of all codes heard is 4662.
        SignalBluetoothCodeHeard code = (SignalBluetoothCodeHeard) heard.getSerializableExtra(SignalIntent.EXTRA_CHANNEL_CODE);
        assertEquals(4660, code.getBeaconCode());
        assertEquals(4662, code.getAllCodesHeard().get(0).getBeaconCode());
        SignalActivation activation = activationsOf(4660).get(0);
        // Content id 1 and programId 10 are what StandInServer serves for code 4660.
        assertEquals(1, activation.getContentId());
        assertEquals(4660, Signal.get().getActivation(activation.getId()).getBeaconCode());
        assertTrue(broadcast(SignalIntent.ACTION_ACTIVATIONS_RECEIVED));
        // Events are written on the signal thread, so it is drained before the database is read.
        drainSignalThread();
        String events = DatabaseHelper.get().getEventDao().queryForAll().stream()
                .map(SignalEvent::getJsonValue).collect(Collectors.joining());
        // get() takes a hold on the database and release() hands it back; shutdownInternal waits
        // for every holder, as the last test relies on.
        DatabaseHelper.release();
        assertTrue(events, events.contains("\"type\":\"SIGNAL_HEARD\"") && events.contains("\"beaconCode\":4660,\"programId\":10"));
    }

    @Test
    public void codeHandedInIsLoadedWhenClientDeclinesButNotWhileShutDown() throws Exception {
        client.accept = false;
        // Before start() the sdk still asks the client about the code, but it loads no activation
        // for it.
        Signal.get().getActivationsWithCodeHeard(new SignalAudioCodeHeard(4660, null, null));
        drainSignalThread();
        assertEquals(1, asked.size());
        assertTrue("shut down before start()", activationsOf(4660).isEmpty());

        Signal.get().start();
        // A code reported through heardCode and declined by the client loads nothing.
        SignalInternal.getInternal().heardCode(new SignalBluetoothCodeHeard(4660, -60));
        drainSignalThread();
        assertEquals(2, asked.size());
        assertTrue("a heard code the client declines", activationsOf(4660).isEmpty());
        // A code handed in through getActivationsWithCodeHeard is loaded even though the client
        // declines; the client is still asked, making three.
        Signal.get().getActivationsWithCodeHeard(new SignalAudioCodeHeard(4660, null, null));
        await(() -> !activationsOf(4660).isEmpty());
        assertEquals(3, asked.size());
    }

    @Test
    public void activationStoreAndDeactivation() throws Exception {
        Signal.get().start();
        Signal.get().getActivationsWithCodeHeard(new SignalAudioCodeHeard(4661, null, null));
        await(() -> !activationsOf(4661).isEmpty());
        List<SignalActivation> active = Signal.get().getAllActiveActivations();
        assertEquals(1, active.size());
        SignalActivation a = active.get(0);
        assertTrue(a.isActive());
        // StandInServer's rule for 4661 gives content 2 of the URL type.
        assertEquals(2, a.getContentId());
        assertEquals(SignalActivationRule.TYPE_URL_CONTENT, Signal.get().getActivation(a.getId()).getContentType());

        // Deactivation moves the end date into the past instead of deleting the record, so
        // getActivation still finds it, now inactive.
        Signal.get().deactivateActivation(a);
        assertTrue(broadcast(SignalIntent.ACTION_ACTIVATION_DEACTIVATED));
        assertTrue(Signal.get().getAllActiveActivations().isEmpty());
        assertTrue(Signal.get().getActivation(a.getId()).getEndDate() < System.currentTimeMillis());
        assertFalse(Signal.get().getActivation(a.getId()).isActive());
        // activations go into intents as plain data, whatever their hash
        for (int id = 1; id <= 32; id++) {
            a.setId(id);
            // hasFileDescriptors reports whether the extras hold a file descriptor, and it must
            // stay false for every id.
            assertFalse(new Intent().putExtra("com.aldavio.sdk.EXTRA_CONTENT", a).hasFileDescriptors());
        }
        // the database is handed back: shutting down (which waits for every holder) ends
        Thread shutdown = new Thread(SignalInternal.getInternal()::shutdownInternal);
        // The thread is a daemon so that a shutdown that never ends cannot keep the JVM alive once
        // join gives up after 5 s.
        shutdown.setDaemon(true);
        shutdown.start();
        shutdown.join(5000);
        // If the thread is still alive after 5 s, some holder, such as a DatabaseHelper.get()
        // without a release, kept shutdown waiting.
        assertFalse(shutdown.isAlive());
    }
}
