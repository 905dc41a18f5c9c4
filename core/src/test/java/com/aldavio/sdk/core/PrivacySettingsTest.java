/*
 * Checks the public Signal methods against a fresh singleton in each test. Initialize must open
 * the database and start SignalService with ACTION_START. The getters for opt-out, customer
 * identifier, advertising identifier and sender id must read back what their setters wrote. reset
 * is checked last: one activation and a config timestamp are seeded directly, and reset must clear
 * both. A second test expects initialize to throw IllegalArgumentException for a null or empty
 * guid and for a null client.
 */
package com.aldavio.sdk.core;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.objects.SignalActivation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

/** Privacy and settings through Signal.get(). */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeThenPrivacyRoundTrip() throws Exception {
        Signal signal = Signal.get();
        assertTrue(signal.initialize(app, new RecordingClient(), "example-app-guid"));

        // Every DatabaseHelper.get in these tests is matched by a release, as here.
        assertNotNull(DatabaseHelper.get());
        DatabaseHelper.release();
        // Robolectric does not run the service; it only records the Intent passed to startService,
        // so the next recorded one must be the start request.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SignalIntent.ACTION_START, started.getAction());
        assertEquals(SignalService.class.getName(), started.getComponent().getClassName());

        // The status is still NOT_INITIALIZED because this test never idles the main looper, so no
        // config is applied before this check.
        assertEquals(SignalSdkStatus.NOT_INITIALIZED, signal.getStatus());
        assertEquals("test", signal.getSdkVersion());
        // Two calls give the same id, so the device id stays stable within one sdk instance.
        assertEquals(signal.getDeviceId(app), signal.getDeviceId(app));

        signal.userOptOut();
        assertTrue(signal.isUserOptedOut());
        // Opting out also sends ACTION_UPDATE_LISTENING to the service, after the start Intent
        // already taken above.
        assertEquals(SignalIntent.ACTION_UPDATE_LISTENING, Shadows.shadowOf(app).getNextStartedService().getAction());
        // The one-hour opt-out reads as opted out at once, and userOptIn clears it as well.
        signal.userOptOutOneHour();
        assertTrue(signal.isUserOptedOut());
        signal.userOptIn();
        assertFalse(signal.isUserOptedOut());

        signal.setCustomerIdentifier("customer-7");
        assertEquals("customer-7", signal.getCustomerIdentifier());
        // The customer identifier is also carried in the analytics info.
        assertEquals("customer-7", signal.getSonicAnalyticsInfo().getCustomerIdentifier());

        assertTrue(signal.isAdvertisingIdentifierEnabled());
        signal.disableAdvertisingIdentifier();
        assertFalse(signal.isAdvertisingIdentifierEnabled());
        assertEquals("", signal.getSonicAnalyticsInfo().getAdvertisingIdentifier());
        signal.enableAdvertisingIdentifier();
        assertTrue(signal.isAdvertisingIdentifierEnabled());

        signal.setGcmSenderId("sender-1");
        assertEquals("sender-1", signal.getGcmSenderId());

        // reset empties the stored activations and asks for the whole config again
        SignalActivation activation = new SignalActivation();
        activation.setContentType("URL_CONTENT");
        activation.setEndDate(Long.MAX_VALUE);
        // An end date of Long.MAX_VALUE keeps the activation active however long the test runs.
        DatabaseHelper.get().getActivationDao().create(activation);
        DatabaseHelper.release();
        // A last-update time of 5 is seeded so that reset writing 0 can be told apart both from 5
        // and from the default of -1 read back below.
        SignalInternal.getInternal().getPreferences().edit().putLong("sonic.config.lastUpdate", 5).commit();
        assertEquals(1, signal.getAllActiveActivations().size());
        signal.reset();
        assertTrue(signal.getAllActiveActivations().isEmpty());
        assertEquals(0, SignalInternal.getInternal().getPreferences().getLong("sonic.config.lastUpdate", -1));
    }

    @Test
    public void nullOrEmptyGuidIsRefused() {
        RecordingClient client = new RecordingClient();
        // Each call is wrapped in a lambda so that assertThrows sees the exception.
        assertThrows(IllegalArgumentException.class, () -> Signal.get().initialize(app, client, null));
        assertThrows(IllegalArgumentException.class, () -> Signal.get().initialize(app, client, ""));
        assertThrows(IllegalArgumentException.class, () -> Signal.get().initialize(app, null, "example-app-guid"));
    }
}
