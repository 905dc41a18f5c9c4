package com.aldavio.sdk.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.Base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the web content activity. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest extends UiTestSupport {

    @Test
    public void loadsUrlOrBundleAndHandlesPageActions() throws Exception {
        startSdk();

        // A plain URL is loaded as it is, the loading view up.
        SignalContentWebViewActivity page = open(new JSONObject().put("TITLE", "Page").put("URL", url("page.html")));
        WebView web = page.findViewById(R.id.signal_content_web_view);
        assertEquals(url("page.html"), shadowOf(web).getLastLoadedUrl());
        assertEquals("Page", ((TextView) page.findViewById(R.id.signal_content_web_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.signal_content_loading_layout).getVisibility());

        // A zip bundle is downloaded, unpacked and shown from its index.html.
        SignalContentWebViewActivity bundle = open(new JSONObject().put("TITLE", "Bundle").put("URL", url("bundle.zip")));
        WebView bundleWeb = bundle.findViewById(R.id.signal_content_web_view);
        await(() -> shadowOf(bundleWeb).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(bundleWeb).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("Sample bundle"));
        assertTrue(loaded.baseUrl, loaded.baseUrl.startsWith("file:") && loaded.baseUrl.endsWith(".unpack/"));
        assertEquals(View.GONE, bundle.findViewById(R.id.signal_content_loading_layout).getVisibility());

        // The page's action links.
        assertEquals("javascript:saved();", action(web, "saveKeyAndValue", "{key:'k',value:'v',callback:'saved'}"));
        assertEquals("javascript:got('v');", action(web, "getValueForKey", "{key:'k',callback:'got'}"));
        assertEquals("javascript:removed();", action(web, "removeValueForKey", "{key:'k',callback:'removed'}"));
        assertEquals("javascript:got('null');", action(web, "getValueForKey", "{key:'k',callback:'got'}"));
        assertEquals("javascript:id('" + Signal.get().getDeviceId(app) + "');", action(web, "getuuid", "{callback:'id'}"));
        action(web, "customAction", "{tag:'liked'}");
        awaitEvent("CUSTOM_ACTION:liked");

        action(web, "actionsheet", "{title:'Pick',values:[{title:'A',callback:'a()'},{title:'B',callback:'b()'}]}");
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick", shadowOf(sheet).getTitle().toString());
        shadowOf(sheet).clickOnItem(1);
        assertEquals("javascript:b()", shadowOf(web).getLastLoadedUrl());

        action(web, "launch", "{url:'http://example.com/x'}");
        Intent launched = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("http://example.com/x", launched.getDataString());
        action(web, "email", "{to:'a@b.example',subject:'Hi',data:'Body'}");
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a@b.example", mail.getStringExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Heard codes are handed to the page.
        app.sendBroadcast(SignalIntent.createSignalHeardIntent(app, new SignalBluetoothCodeHeard(4660, -50)));
        await(() -> "javascript:didHearCode('4660','-1');".equals(shadowOf(web).getLastLoadedUrl()));
    }

    private SignalContentWebViewActivity open(JSONObject fields) {
        Intent intent = new Intent(app, SignalContentWebViewActivity.class)
                .putExtra("com.aldavio.sdk.EXTRA_CONTENT", activation(1, "URL_CONTENT", fields));
        return Robolectric.buildActivity(SignalContentWebViewActivity.class, intent).setup().get();
    }

    /** Follows a page's sonicnotify link with its base64 json; returns what the view loaded next. */
    private static String action(WebView web, String name, String json) throws Exception {
        String encoded = Base64.getEncoder().encodeToString(new JSONObject(json).toString().getBytes("UTF-8"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "sonicnotify://action/" + name + "?json=" + URLEncoder.encode(encoded, "UTF-8")));
        return shadowOf(web).getLastLoadedUrl();
    }
}
