/*
 * Follows proximity card dialogs from cached zip bundles through their gestures and sonicnotify
 * links. A left swipe closes a card, expandCard opens the linked page in the web view activity in
 * card mode, and closeCard raises the notice-and-choice prompt when that is on. Links with no
 * scheme, or with no app to handle them, must not crash. Cards are awaited through ShadowDialog's
 * latest dialog, and each wait passes the previous dialog so a stale card cannot satisfy it. The
 * first test is one sequence whose steps depend on the cache and opt-out state left by earlier
 * steps.
 */
package com.aldavio.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;
import com.aldavio.sdk.ui.views.SignalProximityCardDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Proximity cards from cached bundles, their gestures and links, the notice-and-choice prompt. */
@RunWith(RobolectricTestRunner.class)
public class ProximityCardTest extends UiTestSupport {

    @Test
    public void cardsOpenFromCachedBundlesAndReportUserActions() {
        startSdk();
        Activity host = hostActivity();

        // The default content (CARD_CONTENT, a zip bundle) is cached after the config and shown.
        Dialog card = awaitCard(null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webViewOf(card)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Sample bundle"));
        // The bundle is loaded from its unpacked copy in the cache, so the page's relative links
        // resolve against that directory.
        assertTrue(page.baseUrl, page.baseUrl.startsWith("file:") && page.baseUrl.contains(".unpack/"));

        // A swipe to the left closes it; with no notice-and-choice in the config there is no prompt.
        swipe(webViewOf(card), 700, 50, -600);
        awaitEvent("USER_ACTION:SWIPE_LEFT");
        assertFalse(card.isShowing());
        assertEquals(1, uiClient.closed.size());
        // No alert dialog was ever created, since notice-and-choice is off.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Beacon 4660's card hands its cached picture to the page; its open link expands it.
        await(() -> SignalCacheInternal.getInternal().cacheFileExists(url("picture.png"))); // cached after the config
        Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(4660, -50));
        card = awaitCard(card);
        WebView web = webViewOf(card);
        String picture = SignalCacheInternal.getInternal().getCacheFile(url("picture.png"), null).toString();
        // The cached file path is URL-encoded into a PICTURE query parameter on the base URL,
        // which ends with "&".
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.endsWith("?PICTURE=" + Uri.encode(picture) + "&"));
        // The target page is URL-encoded again inside the link's url parameter.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sonicnotify://expandCard?url=" + Uri.encode(url("page.html")));
        awaitEvent("USER_ACTION:CLICK_OPEN_BUTTON");
        awaitEvent("ACTIVATION_ENGAGED:1");
        assertFalse(card.isShowing());

        Intent expanded = shadowOf(host).getNextStartedActivity();
        assertEquals(SignalContentWebViewActivity.class.getName(), expanded.getComponent().getClassName());
        SignalContentWebViewActivity viewer = Robolectric.buildActivity(SignalContentWebViewActivity.class, expanded).setup().get();
        // The viewer built from the expanded intent shows the card's title and loads page.html
        // directly.
        assertTrue(viewer.isCardMode());
        assertEquals("Sample card", ((TextView) viewer.findViewById(R.id.signal_content_web_title)).getText().toString());
        assertEquals(url("page.html"), shadowOf((WebView) viewer.findViewById(R.id.signal_content_web_view)).getLastLoadedUrl());
        // Closing the viewer counts as a second card close for the client.
        viewer.closeClicked(null);
        assertEquals(2, uiClient.closed.size());

        // With notice-and-choice in the config, closing the next card prompts; "Never" opts out.
        Signal.get().onActivityResume(host);
        SignalInternal.getInternal().setNoticeAndChoice(true);
        Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(4662, -50));
        card = awaitCard(card);
        web = webViewOf(card);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sonicnotify://closeCard");
        awaitEvent("USER_ACTION:CLICK_CLOSE_BUTTON");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Would you like to continue receiving relevant content?", shadowOf(prompt).getTitle().toString());
        assertFalse(Signal.get().isUserOptedOut());
        // Item 1 is the "Never" choice, which sets the opt-out.
        shadowOf(prompt).clickOnItem(1);
        assertTrue(Signal.get().isUserOptedOut());
        awaitEvent("USER_ACTION:NOTICE_DECLINE");
    }

    @Test
    public void cardLinksWithoutSchemeOrWithoutAppDoNotCrash() throws Exception {
        startSdk();
        Activity host = dismissDefaultCard();
        // checkActivities(true) makes starting an activity that nothing handles throw, which the
        // market link would hit. The card has to cope with that.
        shadowOf(app).checkActivities(true);
        for (String link : new String[] {"example.com/page", "market://details?id=none"}) {
            // The dialog is built directly for each link, so each link gets its own card without a
            // broadcast.
            Dialog card = new SignalProximityCardDialog(host, activation(1, "CARD_CONTENT", new JSONObject().put("URL", url("bundle.zip"))));
            WebView web = webViewOf(card);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sonicnotify://expandCard?url=" + Uri.encode(link));
            assertFalse(card.isShowing());
        }
        // the link without a scheme opens in the sdk's web view; no app takes the market link
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(SignalContentWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("example.com/page", opened.getDataString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Waits for a showing proximity card that is not the given previous dialog, then returns it.
     */
    private static Dialog awaitCard(Dialog previous) {
        await(() -> ShadowDialog.getLatestDialog() instanceof SignalProximityCardDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The card's web view, in the dialog's centring layout. */
    private static WebView webViewOf(Dialog dialog) {
        // The content frame's first child is the centring layout, whose first child is the web
        // view. These casts fail if that layout changes.
        return (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }
}
