/*
 * Drives an indicator view, hosted in a plain Robolectric activity, through the sdk's broadcasts
 * and activation store. A heard-code broadcast must start one flash animation. Stored active
 * activations set the badge count, and a click starts the content navigator. startSdk runs first
 * so that core and UI are initialized before the view is built. Each step builds on the
 * activations stored by the step before it.
 */
package com.aldavio.sdk.ui;

import android.app.Activity;
import android.view.View;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.views.BadgeView;
import com.aldavio.sdk.ui.views.SignalUIIndicatorView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The indicator view. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorViewTest extends UiTestSupport {

    @Test
    public void flashesOnHeardCodesBadgesActiveCountOpensNavigator() throws Exception {
        startSdk();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity host = controller.get();
        SignalUIIndicatorView indicator = new SignalUIIndicatorView(host);
        host.setContentView(indicator);
        // The activity is brought to visible so the indicator is attached and laid out before any
        // broadcast is sent.
        controller.start().resume().visible();
        assertNotNull(indicator.getImageView().getDrawable());
        // Child 1 is taken as the badge, so this cast fails if the view's child order changes.
        BadgeView badge = (BadgeView) indicator.getChildAt(1); // over the image
        assertEquals(View.GONE, badge.getVisibility());

        // There is no animation before a code is heard, so the single animation counted below can
        // only come from the broadcast.
        assertTrue(shadowOf(indicator).getAnimations().isEmpty());
        app.sendBroadcast(SignalIntent.createSignalHeardIntent(app, new SignalBluetoothCodeHeard(4660, -50)));
        // The broadcast is delivered on the main looper, so without idling the animation check
        // would see nothing.
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(indicator).getAnimations().size());
        assertFalse(indicator.isFlashing()); // over, ready for the next code

        // After two activations are stored, receiving one of them refreshes the badge. It then
        // shows the number of stored active activations (2), not the one received.
        SignalActivation first = store("URL_CONTENT", 1, new JSONObject());
        store("URL_CONTENT", 2, new JSONObject());
        receive(first);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Stores content ids 3 to 10, bringing the total to 10, which the badge caps as "9+".
        for (int i = 3; i <= 10; i++) {
            store("URL_CONTENT", i, new JSONObject());
        }
        receive(first);
        assertEquals("9+", badge.getText().toString());
        // Deactivating one leaves 9 active, shown as the plain number once the looper runs.
        Signal.get().deactivateActivation(first);
        ShadowLooper.idleMainLooper();
        assertEquals("9", badge.getText().toString());

        indicator.performClick();
        assertEquals(SignalContentNavigatorActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
