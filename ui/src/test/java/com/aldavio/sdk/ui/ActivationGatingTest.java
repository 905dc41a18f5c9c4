/*
 * Robolectric tests of which activations the UI lets through to the app. The first test starts the
 * core after SignalUI.initialize, checks that SignalUI is then the core's activation client, and
 * checks that a resumed navigator activity decides what is shown. The second calls that gate
 * directly with three cases: the test client's canActivate answer, a pending card, and a pending
 * card marked OVERWRITE. Both rely on UiTestSupport for startSdk, dismissDefaultCard, receive,
 * await, url and the uiClient and client objects.
 */
package com.aldavio.sdk.ui;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalActivationClient;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** SignalUI.initialize joins the core, and activations pass the UI's gate. */
@RunWith(RobolectricTestRunner.class)
public class ActivationGatingTest extends UiTestSupport {

    @Test
    public void resumedActivityClientGatesHeardCodes() {
        // With a null first argument initialize returns false; even so, once startSdk has run, the
        // next assertion finds this SignalUI installed as the core's activation client.
        assertFalse(SignalUI.get().initialize(null, uiClient, R.class));
        startSdk();
        assertSame(SignalUI.get(), Signal.get().getActivationClient());
        dismissDefaultCard();

        // The navigator, a SignalUIActivityClient, takes list content (4661) but no cards (4660).
        Robolectric.buildActivity(SignalContentNavigatorActivity.class).setup();
        Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(4660, -50));
        Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(4661, -50));
        // Content 1 is checked only after content 2 has arrived, and code 4660 was heard before
        // 4661.
        await(() -> contentIds().contains(2L));
        assertFalse(contentIds().contains(1L));
    }

    @Test
    public void clientRefusalsAndCardRules() throws Exception {
        startSdk();
        dismissDefaultCard();
        SignalActivationClient gate = Signal.get().getActivationClient();
        SignalActivation card = activation(50, "CARD_CONTENT", new JSONObject().put("URL", url("bundle.zip")));
        assertTrue(gate.canActivateContent(Signal.get(), card));
        // false refuses outright; resetting to null afterwards hands the decision back to the
        // other checks, so the card tests below are not short-circuited.
        uiClient.canActivate = false;
        assertFalse(gate.canActivateContent(Signal.get(), card));
        uiClient.canActivate = null;

        // While a card is pending, the same card and cards that may not overwrite it are refused.
        receive(card);
        // The query suffix gives card 51 a picture URL of its own, which the last assertion looks
        // up in the cache.
        String picture = url("picture.png") + "?card=51";
        SignalActivation other = activation(51, "CARD_CONTENT", new JSONObject().put("URL", url("bundle.zip")).put("PICTURE", picture));
        assertFalse(gate.canActivateContent(Signal.get(), card));
        assertFalse(gate.canActivateContent(Signal.get(), other));

        // Over a card that may be overwritten, a card waits until its files are cached.
        receive(activation(52, "CARD_CONTENT", new JSONObject().put("OVERWRITE", true).put("URL", url("bundle.zip"))));
        assertFalse(gate.canActivateContent(Signal.get(), other));
        // The same card that was refused a moment earlier becomes acceptable once its files are
        // cached, which the next line confirms for the picture.
        await(() -> gate.canActivateContent(Signal.get(), other));
        assertTrue(SignalCacheInternal.getInternal().cacheFileExists(picture));
    }

    /**
     * Content ids of the activations the test client has recorded, in the order it received them.
     */
    private List<Long> contentIds() {
        List<Long> ids = new ArrayList<>();
        for (SignalActivation a : client.activations) {
            ids.add(a.getContentId());
        }
        return ids;
    }
}
