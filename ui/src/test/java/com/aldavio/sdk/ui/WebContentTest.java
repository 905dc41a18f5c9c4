/*
 * Opens the web content activity with URL_CONTENT activations and drives the sonicnotify action
 * links a page can follow. These cover key-value storage, device id, custom events, action sheets,
 * launching, email, picture sharing, heard-code callbacks and the camera torch. Plain URLs load
 * directly, while zip bundles are downloaded and shown from their unpacked index.html. action()
 * first puts the content server's page.html on the view's history so the link counts as coming
 * from the content's own page. The steps share one storage key and one activity, so their order
 * matters.
 */
package com.aldavio.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.Base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web content activity. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest extends UiTestSupport {

    @Test
    public void loadsUrlOrBundleAndHandlesPageActions() throws Exception {
        startSdk();

        // A plain URL is loaded as it is, the loading view up.
        ActivityController<SignalContentWebViewActivity> pageController = open(new JSONObject().put("TITLE", "Page").put("URL", url("page.html")));
        SignalContentWebViewActivity page = pageController.get();
        WebView web = page.findViewById(R.id.signal_content_web_view);
        assertEquals(url("page.html"), shadowOf(web).getLastLoadedUrl());
        assertEquals("Page", ((TextView) page.findViewById(R.id.signal_content_web_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.signal_content_loading_layout).getVisibility());

        // A zip bundle is downloaded, unpacked and shown from its index.html.
        SignalContentWebViewActivity bundle = open(new JSONObject().put("TITLE", "Bundle").put("URL", url("bundle.zip"))).get();
        WebView bundleWeb = bundle.findViewById(R.id.signal_content_web_view);
        // The bundle is fetched asynchronously, so the test waits for the data load before reading
        // it.
        await(() -> shadowOf(bundleWeb).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(bundleWeb).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("Sample bundle"));
        // The base URL is the unpack directory itself, so index.html's relative links resolve
        // inside the bundle.
        assertTrue(loaded.baseUrl, loaded.baseUrl.startsWith("file:") && loaded.baseUrl.endsWith(".unpack/"));
        assertEquals(View.GONE, bundle.findViewById(R.id.signal_content_loading_layout).getVisibility());
        // The page loaded from the bundle's file base also gets the getuuid callback.
        assertTrue(shadowOf(bundleWeb).getWebViewClient().shouldOverrideUrlLoading(bundleWeb, link("getuuid", "{callback:'id'}")));
        assertTrue(shadowOf(bundleWeb).getLastLoadedUrl().startsWith("javascript:id('"));

        // The page's action links; a stored value comes back as one string, quotes and all.
        assertEquals("javascript:saved();", action(web, "saveKeyAndValue", "{key:'k',value:\"it's\",callback:'saved'}"));
        assertEquals("javascript:got(\"it's\");", action(web, "getValueForKey", "{key:'k',callback:'got'}"));
        assertEquals("javascript:removed();", action(web, "removeValueForKey", "{key:'k',callback:'removed'}"));
        // After removal the key reads back as the string "null", quoted like any other value.
        assertEquals("javascript:got(\"null\");", action(web, "getValueForKey", "{key:'k',callback:'got'}"));
        assertEquals("javascript:id('" + Signal.get().getDeviceId(app) + "');", action(web, "getuuid", "{callback:'id'}"));

        // A page of another site the content linked to gets no action.
        shadowOf(web).pushEntryToHistory("http://elsewhere.example/page.html");
        // With a page of another site current, the link is still consumed, but its callback never
        // runs.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("getuuid", "{callback:'leak'}")));
        assertFalse(shadowOf(web).getLastLoadedUrl().startsWith("javascript:leak"));
        // customAction records a CUSTOM_ACTION event whose action is the tag.
        action(web, "customAction", "{tag:'liked'}");
        awaitEvent("CUSTOM_ACTION:liked");

        action(web, "actionsheet", "{title:'Pick',values:[{title:'A',callback:'a()'},{title:'B',callback:'b()'}]}");
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick", shadowOf(sheet).getTitle().toString());
        shadowOf(sheet).clickOnItem(1);
        assertEquals("javascript:b()", shadowOf(web).getLastLoadedUrl());
        // A second sheet checks that its items run its own callbacks, not the first sheet's.
        action(web, "actionsheet", "{title:'Again',values:[{title:'C',callback:'c()'}]}");
        sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Again", shadowOf(sheet).getTitle().toString());
        shadowOf(sheet).clickOnItem(0);
        assertEquals("javascript:c()", shadowOf(web).getLastLoadedUrl());

        action(web, "launch", "{url:'http://example.com/x'}");
        Intent launched = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("http://example.com/x", launched.getDataString());
        action(web, "email", "{to:'a@b.example',subject:'Hi',data:'Body'}");
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"a@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A picture to tweet that the gallery did not take is dropped.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        // A launcher entry under that package name lets tweetPic go ahead and start the camera
        // capture.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), twitter);
        action(web, "tweetPic", "{data:'Look'}");
        Intent capture = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture returns a 2x2 bitmap in the data extra; since the gallery did not take it,
        // nothing more is started.
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        assertNull(shadowOf(page).getNextStartedActivity());

        // Heard codes are handed to the page.
        app.sendBroadcast(SignalIntent.createSignalHeardIntent(app, new SignalBluetoothCodeHeard(4660, -50)));
        // The page's didHearCode gets the code as a string, and -1 as the second argument for a
        // code heard at -50.
        await(() -> "javascript:didHearCode('4660','-1');".equals(shadowOf(web).getLastLoadedUrl()));

        // A torch the page left on is turned off when the page goes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        action(web, "flash", "{}");
        // The field is read by reflection, so this name must match the activity's field.
        Camera torch = ReflectionHelpers.getField(page, "mWebCamera");
        assertTrue(shadowOf(torch).isPreviewing());
        pageController.destroy();
        assertTrue(shadowOf(torch).isReleased());
    }

    /**
     * Wraps the fields in activation 1 as the extra the activity reads, and runs the activity
     * through to resumed.
     */
    private ActivityController<SignalContentWebViewActivity> open(JSONObject fields) {
        Intent intent = new Intent(app, SignalContentWebViewActivity.class)
                .putExtra("com.aldavio.sdk.EXTRA_CONTENT", activation(1, "URL_CONTENT", fields));
        return Robolectric.buildActivity(SignalContentWebViewActivity.class, intent).setup();
    }

    /**
     * Follows a sonicnotify link with its base64 json from the content's page.html; returns what
     * the view loaded next. (Robolectric's view takes each javascript: load for the current page.)
     */
    private String action(WebView web, String name, String json) throws Exception {
        // Makes the content's page.html the current page so the action is allowed.
        // shouldOverrideUrlLoading must return true, meaning the view handles the link itself.
        shadowOf(web).pushEntryToHistory(url("page.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(name, json)));
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String link(String name, String json) throws Exception {
        // JSONObject turns {callback:'id'} into {"callback":"id"}. Its UTF-8 bytes are
        // base64-encoded, then URL-encoded so that '+', '/' and '=' survive in the query.
        String encoded = Base64.getEncoder().encodeToString(new JSONObject(json).toString().getBytes("UTF-8"));
        return "sonicnotify://action/" + name + "?json=" + URLEncoder.encode(encoded, "UTF-8");
    }
}
