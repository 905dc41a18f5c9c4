/*
 * Checks how the UI posts and consumes notifications. Activations that arrive while no activity is
 * resumed become notifications whose tap intent brings the card back on resume. DELAY cards go
 * through an AlarmManager alarm, and AUTO_ENGAGE content opens once an activity is resumed. The
 * delayed-activation receiver still posts a notification when SignalUI.initialize has not run in
 * this process. The pause and resume calls on Signal model foreground state, and their order
 * decides whether a card shows at once or is notified.
 */
package com.aldavio.sdk.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, delayed cards, notification taps, auto-engaged content. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends UiTestSupport {

    @Test
    public void backgroundActivationsNotifyAndDelayedCardsShowOnTap() throws Exception {
        startSdk();
        Activity host = dismissDefaultCard();
        // Pausing the only resumed activity puts the sdk in the background, so the next activation
        // is notified instead of shown.
        Signal.get().onActivityPause(host);

        // In the background, beacon 4662's card comes as a notification with its text.
        ShadowNotificationManager notifications = notifications();
        Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(4662, -50));
        await(() -> notifications.size() == 1);
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("You are at the sample store", posted.extras.getString(Notification.EXTRA_TITLE));
        // The UI client returns 0 for the icon, and the drawable is expected to come from the R
        // class passed in startSdk.
        assertEquals(R.drawable.signal_notification_icon, posted.getSmallIcon().getResId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // This extra marks the tap intent as coming from the sdk's notification.
        assertEquals("Signal360", tap.getStringExtra("notificationSource"));

        // Its tap resumes the app, which shows the card and clears the notification.
        Activity resumed = Robolectric.buildActivity(Activity.class, tap).setup().get();
        Signal.get().onActivityResume(resumed);
        assertEquals(0, notifications.size());
        // Content 3 is the activation behind beacon 4662, checked through the client's
        // didCloseSplashCard record.
        closeShownCard(3);

        // A DELAY card schedules an alarm. In the background its broadcast posts a notification,
        // whose intent shows the card on resume; in the foreground it shows the card at once.
        Signal.get().onActivityPause(resumed);
        // DELAY is in seconds: 60 gives an alarm about 60 000 ms from now, checked within 5 000
        // ms.
        receive(activation(20, "CARD_CONTENT", new JSONObject().put("DELAY", "60").put("NOTIFICATION_TEXT", "Later")
                .put("URL", url("bundle.zip"))));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(System.currentTimeMillis() + 60_000, alarm.triggerAtTime, 5_000);
        // Nothing is posted until the alarm's PendingIntent is sent.
        assertEquals(0, notifications.size());
        alarm.operation.send();
        await(() -> notifications.size() == 1);
        tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        Signal.get().onActivityResume(Robolectric.buildActivity(Activity.class, tap).setup().get());
        closeShownCard(20);
        // Sent again while an activity is resumed, the alarm shows the card at once. Idling runs
        // the receiver before the close.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        closeShownCard(20);
        assertEquals(1, notifications.size());
    }

    @Test
    public void autoEngagedContentOpensNowOrOnNextResume() throws Exception {
        startSdk();
        // Received before any activity is resumed, the content is held. Building the host starts
        // nothing; the open happens in onActivityResume.
        receive(activation(30, "URL_CONTENT", new JSONObject().put("AUTO_ENGAGE", true).put("URL", url("page.html"))));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(shadowOf(host).getNextStartedActivity());
        Signal.get().onActivityResume(host);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(SignalContentWebViewActivity.class.getName(), open.getComponent().getClassName());

        // With an activity already resumed, a non-http URL opens at once as an ACTION_VIEW intent
        // carrying the URL.
        receive(activation(31, "URL_CONTENT", new JSONObject().put("AUTO_ENGAGE", true).put("URL", "market://details?id=x")));
        open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=x", open.getDataString());
    }

    @Test
    public void receiverFiringBeforeTheAppStartsRestoresTheUi() throws Exception {
        // An earlier run of the app initialized the UI; now only the alarm's broadcast wakes it.
        app.getSharedPreferences(app.getPackageName() + ".sonic.prefs.ui", Context.MODE_PRIVATE).edit()
                .putString("sonic.client.resourceClass", R.class.getName()).commit();
        // The receiver runs with no SignalUI.initialize in this process. The notification title
        // comes from NOTIFICATION_TEXT.
        app.sendBroadcast(SignalIntent.createDelayedActivationIntent(app,
                activation(40, "CARD_CONTENT", new JSONObject().put("DELAY", "60").put("NOTIFICATION_TEXT", "Back"))));
        ShadowLooper.idleMainLooper();
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("Back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.signal_notification_icon, posted.getSmallIcon().getResId());
    }

    @Test
    public void receiverRestoresTheUiWhenOnlyTheCoreRuns() throws Exception {
        // The core runs in the background (as when its service restored it); SignalUI.initialize did not run.
        assertTrue(Signal.get().initialize(app, client, "example-app-guid"));
        await(() -> !client.configurations.isEmpty());
        Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(4660, -50));
        await(() -> notifications().size() == 1);
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("A sample card is nearby", posted.extras.getString(Notification.EXTRA_TITLE));
        // With no saved resource class, the icon falls back to the platform's info drawable.
        assertEquals("no saved resource class", android.R.drawable.ic_dialog_info, posted.getSmallIcon().getResId());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Waits for the card dialog and closes it with back. It then checks that the UI client's last
     * didCloseSplashCard call was for the expected content id.
     */
    private void closeShownCard(long contentId) {
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(contentId, uiClient.closed.get(uiClient.closed.size() - 1).getContentId());
    }
}
