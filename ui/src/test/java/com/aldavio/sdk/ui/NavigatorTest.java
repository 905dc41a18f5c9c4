/*
 * Exercises the content navigator activity against activations written straight to the sdk
 * database. Only URL_CONTENT rows are listed, newest first and styled from their field colours. A
 * row opens on click and is removed on swipe, depending on the UI client's canDeleteListCard
 * answer. A second test checks that showContent with no UI client still sends a URL without a
 * scheme, or with no URL at all, to the sdk's web view activity. Both tests rely on startSdk and
 * on store giving a higher content id a later start date.
 */
package com.aldavio.sdk.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The content navigator. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest extends UiTestSupport {

    @Test
    public void listsUrlContentOpensOnClickDeletesOnSwipe() throws Exception {
        startSdk();
        // Content 7 hides its title and sets no colours, so its row is expected to show the
        // default black background.
        store("URL_CONTENT", 7, new JSONObject().put("TITLE", "Plain").put("HIDE_TITLES", "true").put("URL", url("plain.html")));
        // Colours are six-digit hex without alpha. The unparsable subtitle colour is expected to
        // fall back to dark gray.
        store("URL_CONTENT", 8, new JSONObject().put("TITLE", "Styled").put("URL", url("styled.html"))
                .put("BG_COLOR", "FF0000").put("TITLE_TEXT_COLOR", "00FF00").put("TITLE_BG_COLOR", "0000FF")
                .put("SUBTITLE_BG_COLOR", "not a colour"));
        // A card activation is stored to show that the navigator leaves it out: only two rows are
        // awaited.
        store("CARD_CONTENT", 9, new JSONObject().put("TITLE", "Card"));

        SignalContentNavigatorActivity navigator = Robolectric.buildActivity(SignalContentNavigatorActivity.class).setup().get();
        ListView list = navigator.getContentListView();
        // Waits for both the adapter count and the laid-out children, since child views are read
        // right after.
        await(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);

        // Row 0 is content 8: store gives it a later start date than 7, and newer rows come first.
        View styled = list.getChildAt(0);
        TextView title = styled.findViewById(R.id.signal_content_list_title);
        assertEquals("Styled", title.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) styled.getBackground()).getColor());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.DKGRAY, ((ColorDrawable) styled.findViewById(R.id.signal_content_list_description_bg).getBackground()).getColor());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.signal_content_list_title).getVisibility());
        assertEquals(Color.BLACK, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());

        // A click opens the activation in the web view.
        list.performItemClick(styled, 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(navigator).getNextStartedActivity();
        assertEquals(SignalContentWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(8, ((SignalActivation) open.getParcelableExtra("com.aldavio.sdk.EXTRA_CONTENT")).getContentId());
        awaitEvent("ACTIVATION_ENGAGED:8");

        // A swipe deletes the row unless the client says false.
        uiClient.canDelete = false;
        // With canDelete false the client is asked once, and both the row and the activation stay.
        // Three activations remain active because the card counts too.
        swipeRow(list, styled);
        assertEquals(1, uiClient.deleteAsks);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(3, Signal.get().getAllActiveActivations().size());
        // A null answer lets the delete go ahead. The row goes and the activation is deactivated,
        // leaving content 7 and the card.
        uiClient.canDelete = null;
        swipeRow(list, styled);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, Signal.get().getAllActiveActivations().size());
        assertEquals(7, ((SignalActivation) list.getAdapter().getItem(0)).getContentId());
    }

    @Test
    public void opensWithoutClientAndShowsContentWithoutScheme() throws Exception {
        startSdk();
        // Initialize must succeed with a null UI client.
        assertTrue(SignalUI.get().initialize(app, null, R.class));
        SignalContentNavigatorActivity navigator = Robolectric.buildActivity(SignalContentNavigatorActivity.class).setup().get();

        // a relative or missing URL is left to the sdk's web view
        for (JSONObject fields : new JSONObject[] {new JSONObject().put("URL", "plain.html"), new JSONObject()}) {
            // Each case must start the sdk's web view activity rather than hand the URL to another
            // app.
            SignalUI.get().showContent(navigator, activation(7, "URL_CONTENT", fields));
            assertEquals(SignalContentWebViewActivity.class.getName(), shadowOf(navigator).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Presses 10 px inside the list's left edge at the row's vertical centre, offset by the list's
     * screen location, then drags right across the full list width.
     */
    private static void swipeRow(ListView list, View row) {
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        swipe(list, at[0] + 10, at[1] + row.getTop() + row.getHeight() / 2f, list.getWidth());
    }
}
