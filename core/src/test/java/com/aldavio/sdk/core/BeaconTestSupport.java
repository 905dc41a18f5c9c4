/*
 * Helpers shared by the sdk's Robolectric tests. They prepare the host's Bluetooth LE, build raw
 * advertisement bytes that a scanner callback can parse, and wait on the sdk's background work so
 * that assertions see finished results. Both waits go through StandInServer.await, so a stuck
 * condition fails the test instead of hanging it.
 */
package com.aldavio.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.aldavio.sdk.core.internal.SignalInternal;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The content server, Bluetooth LE on the Robolectric host, and waits on the sdk's threads. */
public class BeaconTestSupport {

    /** Idles the main looper until the condition holds, for 10 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // StandInServer.await reports a timeout by returning false rather than throwing, so the
        // failure is raised here to stop the calling test.
        if (!StandInServer.await(condition)) fail("timed out");
    }

    /** Waits until the signal-heard thread has done what was queued on it, then runs its main-thread posts. */
    public static void drainSignalThread() throws Exception {
        // The handler is private to SignalInternal, so it is read by reflection; renaming that
        // field breaks every test that drains the thread.
        Field f = SignalInternal.class.getDeclaredField("mSignalHeardHandler");
        f.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) f.get(SignalInternal.getInternal())).post(done::countDown);
        await(() -> done.getCount() == 0);
        // Work finished on the signal thread may post to the main looper, and idling runs those
        // posts so their results are visible to the caller.
        shadowMainLooper().idle();
    }

    /** Gives the host a Bluetooth LE feature and a switched-on adapter. */
    public static BluetoothAdapter enableBluetooth(Context context) {
        // Both the feature flag and the adapter state live in Robolectric shadows. The same
        // adapter is returned so that tests can reach its LE scanner.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A 30-byte advertisement: flags, then the 16-byte uuid and the four code bytes in manufacturer data. */
    public static byte[] scanRecord(byte[] uuid, long code) {
        byte[] r = new byte[30];
        byte[] head = {2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        // The uuid fills bytes 9 to 24, right after the nine header bytes. It needs at least 16
        // bytes, or arraycopy throws.
        System.arraycopy(uuid, 0, r, 9, 16);
        // The code is written big-endian into bytes 25 to 28, and only its low 32 bits are kept:
        // 4660 gives 0x00, 0x00, 0x12, 0x34.
        for (int i = 0; i < 4; i++) r[25 + i] = (byte) (code >>> (24 - 8 * i));
        r[29] = (byte) 0xc5;
        return r;
    }

    /**
     * It is paired with code 4660 in the scan test, and ENCRYPTED_UUID is paired with 4662.
     */
    public static final byte[] PLAIN_UUID = { 0x1F, 0x4F, (byte) 0xB8, 0x08, (byte) 0xE8, 0x7A, 0x4E, 0x0F,
            (byte) 0x8D, 0x01, (byte) 0xBD, (byte) 0x9F, (byte) 0xC7, 0x17, (byte) 0xD1, 0x12 };
    public static final byte[] ENCRYPTED_UUID = { (byte) 0x80, 0x52, 0x37, (byte) 0xAE, (byte) 0xEA, (byte) 0xE5, 0x43, 0x76,
            (byte) 0x81, 0x60, 0x65, (byte) 0xAA, (byte) 0xB3, 0x30, (byte) 0x84, (byte) 0xC5 };
}
