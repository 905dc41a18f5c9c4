/*
 * Runs the example app end to end under Robolectric, either as a JUnit test or from main, and
 * prints its status line. The test turns on Bluetooth LE and creates ExampleActivity. waitFor then
 * alternates between idling the main looper and handing every Intent the app started to one
 * SignalService, built on first use. Once the config has loaded and a scan callback is registered,
 * the test builds one advertisement carrying SAMPLE_BEACON and passes it to that callback, then
 * waits for the status line to show the code. The activity is torn down first, then the service.
 */
package com.aldavio.sdk.example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.aldavio.sdk.core.SignalService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example under Robolectric, which stands in for the Android device here. It plays
 * only the host's part: the activity's lifecycle, running the SDK's service for the intents the
 * app sends it, and the Bluetooth radio reporting one beacon of the sample data. Then it prints
 * the example's status line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** beacon code of a rule in stubs/server/data/signal-data.json */
    private static final long SAMPLE_BEACON = 4661;

    /**
     * Sixteen bytes copied into the advertisement right after its nine-byte header.
     */
    private static final byte[] BEACON_UUID = { 0x1F, 0x4F, (byte) 0xB8, 0x08, (byte) 0xE8, 0x7A, 0x4E, 0x0F,
            (byte) 0x8D, 0x01, (byte) 0xBD, (byte) 0x9F, (byte) 0xC7, 0x17, (byte) 0xD1, 0x12 };

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ExampleHost.class);
        // Prints each failure's trace and exits with 0 only when every test passed.
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    /**
     * Built from the first started Intent and reused for all later ones, so the service keeps its
     * state between commands.
     */
    private ServiceController<SignalService> service;
    private ExampleActivity activity;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);   // a device's free storage
        // The LE feature and an enabled adapter are set, because the test waits for a scan
        // callback to appear on this adapter's scanner.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.getStatusLine().contains("configuration: loaded"), "the config");
        // The callback registered by the scan is needed below to deliver the advertisement.
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), "the scan");

        // the radio hears one advertisement: flags, then the uuid and the code in manufacturer data
        byte[] record = new byte[30];
        // The record is 30 bytes: a 9-byte header, the 16-byte uuid at 9 to 24, the 4-byte code at
        // 25 to 28, and a last byte left at zero.
        System.arraycopy(new byte[] {2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15}, 0, record, 0, 9);
        System.arraycopy(BEACON_UUID, 0, record, 9, 16);
        // Big-endian: 4661 gives the bytes 0, 0, 0x12 and 0x35 at offsets 25 to 28.
        for (int i = 0; i < 4; i++) record[25 + i] = (byte) (SAMPLE_BEACON >>> (24 - 8 * i));
        // ReflectionHelpers calls the static parseFromBytes to build the ScanRecord that the
        // ScanResult needs.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), scanRecord, -60, 0));
        // Two seconds of looper time let delayed work that follows the scan result run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> activity.getStatusLine().contains(String.valueOf(SAMPLE_BEACON)), "the activation");

        System.out.println(activity.getStatusLine());
        controller.pause().stop().destroy();
        // Still null if the app never started the service.
        if (service != null) service.destroy();
    }


    /**
     * Runs the main looper, and the SDK's service for each intent the app sends it, until the
     * condition holds (30 s at most).
     */
    private void waitFor(Callable<Boolean> condition, String what) throws Exception {
        // At most 600 rounds of about 50 ms each, roughly 30 s; the condition is checked before
        // each round.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            // Drains every Intent started so far, in order, so none has to wait for the next
            // round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(SignalService.class, intent).create();
                // The round counter is used as startId, so Intents delivered in the same round
                // share one id.
                service.withIntent(intent).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The timeout message includes the status line, to show how far the example got.
        if (!condition.call()) throw new AssertionError("timed out waiting for " + what + ": " + activity.getStatusLine());
    }
}
