/*
 * Shows a piece of content in a WebView and lets the page's script call native code by navigating
 * to "sonicnotify:" URLs. The content can be a remote URL, a cached zip bundle unpacked to a local
 * folder, or a URI handed over by a card. The WebViewClient catches those URLs, splits out an
 * action name and query parameters, decodes a Base64 JSON payload, and sends it to a handler.
 * Handlers launch intents, use a private key/value store, open the camera, switch the torch or
 * show a choice dialog, and they answer the page by loading "javascript:" URLs. The first intent
 * is handled in onResume, later ones in onNewIntent, and while the receiver is registered, heard
 * codes are passed to the page's didHearCode function.
 */
package com.aldavio.sdk.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.internal.helpers.Base64;
import com.aldavio.sdk.core.internal.util.FileUtility;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalAudioCodeHeard;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.SignalUIActivityClient;
import com.aldavio.sdk.ui.internal.SignalResources;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays web content and handles the sonicnotify actions it sends.
 */
public class SignalContentWebViewActivity extends Activity implements SignalUIActivityClient {

    private static final String TAG = "SonicContentWebViewActivity";

    /**
     * Request code that captureImage starts the camera with; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_CODE_CAMERA = 876554;
    /**
     * Name of the private SharedPreferences file behind getValueForKey, saveKeyAndValue and
     * removeValueForKey. Every page shown here shares the one store.
     */
    private static final String PREFS_WEB_STORAGE = ".sonic.web.storage";

    /**
     * Managed-dialog id for the page-built action sheet. onCreateDialog builds the dialog under
     * this id from mWebDialogBundle.
     */
    private static final int DIALOG_WEB_ID = 98765;
    /**
     * Bundle keys for the action sheet. The values and callbacks lists are parallel: item i shows
     * values[i], and choosing it runs callbacks[i].
     */
    private static final String DIALOG_WEB_TITLE = "title";
    private static final String DIALOG_WEB_VALUES = "values";
    private static final String DIALOG_WEB_CALLBACKS = "callbacks";

    // Must have these attributes
    private static final String LAYOUT_VIEWER = "signal_content_web_view_layout";
    /**
     * Resource names resolved at run time through SignalResources. onCreate confirms they all
     * exist before any of them is looked up.
     */
    private static final String ID_TITLE = "signal_content_web_title";
    private static final String ID_WEB_VIEW = "signal_content_web_view";
    private static final String ID_LOADING_LAYOUT = "signal_content_loading_layout";
    private static final String ID_LOADING_PROGRESSBAR = "signal_content_loading_progressbar";

    /**
     * Set by handleIntent from the intent's content extra and passed to customActionOnContent. It
     * is not checked for null on the card path.
     */
    private SignalActivation content;
    private WebView mWebView;

    // Detect when the page is completely loaded
    private boolean mLoadingFinished = true;
    /**
     * Set when a new URL is loaded while the previous page is still loading. onPageFinished then
     * does not mark loading as finished for the page that was cut off, and it clears this flag.
     */
    private boolean mRedirect = false;

    /**
     * False when the web view is wrap_content in either dimension. In that case the title text is
     * never set.
     */
    private boolean layoutParamsOkay = true;
    /**
     * True while showing a card's URI. finish() uses it to report the card as closed.
     */
    private boolean mProximityCardMode = false;

    /**
     * Carries the action sheet's title and parallel lists from handleActionActionSheet to
     * onCreateDialog and handleActionActionSheetResult. It is nulled after a choice but kept on
     * cancel.
     */
    private Bundle mWebDialogBundle;
    /**
     * Before each camera launch, both this and mWebPendingCallback are reset and at most one of
     * them is set. onActivityResult checks the tweet text first, so a stale value would redirect
     * the picture.
     */
    private String mWebPendingTweet;
    private String mWebPendingCallback;
    /**
     * Created during construction, so it posts to the main thread. It is used only for the delayed
     * torch toggle, and onDestroy clears everything queued on it.
     */
    private Handler mWebHandler = new Handler();
    /**
     * Torch state. While it is true, mWebCamera is open with its preview running. Toggling it off
     * releases the camera.
     */
    private boolean mWebFlashlightOn;
    private Camera mWebCamera;
    /**
     * Opened lazily by getWebStorage. Use that method rather than this field.
     */
    private SharedPreferences mWebStorage;

    /**
     * Intent received by onCreate but not yet processed. handleIntent nulls it, so onResume
     * handles it exactly once.
     */
    private Intent mUnhandledIntent;

    /** Where the content's own pages are: its site, or its unpacked bundle's folder. */
    private String mContentRoot;

    /**
     * Registered only on the non-card path of handleIntent. onDestroy unregisters it and ignores
     * the error raised when it was never registered.
     */
    private BroadcastReceiver mSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other broadcasts are ignored, as are codes arriving before a web view exists.
            if (mWebView != null && intent.getAction().equals("com.aldavio.sdk.ACTION_SIGNAL_HEARD_INTENT")) {
                SignalCodeHeard channelCode = (SignalCodeHeard) intent.getExtras().getSerializable("com.aldavio.sdk.EXTRA_CHANNEL_CODE");

                // Only audio codes carry a time interval; for other codes it stays -1. For
                // example, audio code 12 with interval 3 calls didHearCode('12','3'), and a
                // non-audio code 7 calls didHearCode('7','-1').
                long beaconCode = channelCode.getBeaconCode();

                long timeInterval = -1;
                if (channelCode instanceof SignalAudioCodeHeard) {
                    timeInterval = ((SignalAudioCodeHeard) channelCode).getTimeInterval();
                }

                // check that the beaconCode is valid; only audio codes carry a time interval (-1 otherwise)
                if (beaconCode < 0) {
                    // Negative beacon codes stop here, so the page never receives them.
                    Log.d(TAG, "Invalid beacon/time index, not passing to web view.");
                    return;
                }

                // Update the web page incase it's listening for new codes
                mWebView.loadUrl(String.format("javascript:didHearCode('%s','%s');", beaconCode, timeInterval));
            }
        }

    };

    /**
     * Owns both the loading state and the native bridge. Every navigation passes through
     * shouldOverrideUrlLoading below.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "Error occured while loading web page: " + failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared at each page start. onPageFinished sets it again unless the page was cut off
            // by a redirect.
            mLoadingFinished = false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        // A finished "about:blank" load leaves the loading overlay as it is; any other finished
        // URL hides it.
        public void onPageFinished(WebView view, String url) {
            if (!mRedirect) {
                mLoadingFinished = true;
            }

            if (!"about:blank".equals(url)) {
                hideLoading();
            }

            mRedirect = false;
        }

        // Opens the payload's "url" with ACTION_VIEW. If the key is missing, getString throws, and
        // handleAction's catch logs the error.
        private void handleActionLaunch(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            final String url = json.getString("url");
            if (url == null) {
                Log.d(TAG, "URL is null");
                return;
            }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }

        // Missing fields default to empty strings. The recipient goes in as a one-element array,
        // so an absent "to" sends a single empty address.
        private void handleActionEmail(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            String subject = "";
            String data = "";
            String to = "";

            if (json.has("subject")) {
                subject = json.getString("subject");
            }
            if (json.has("data")) {
                data = json.getString("data");
            }
            if (json.has("to")) {
                to = json.getString("to");
            }

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, data);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            startActivity(emailIntent);
        }

        // Only writes the event name and value to the log; nothing is sent anywhere.
        private void handleActionLogEvent(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            String eventName = "";
            String value = "";

            if (json.has("eventName")) {
                eventName = json.getString("eventName");
            }

            if (json.has("value")) {
                value = json.getString("value");
            }

            Log.d(TAG, "SONIC NOTIFY : " + eventName + " - " + value);
        }

        // Hands the current content and the tag to Signal. An absent tag becomes the empty string.
        private void handleActionCustomEvent(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            String tag = "";

            if (json.has("tag")) {
                tag = json.getString("tag");
            }

            Signal.get().customActionOnContent(content, tag);
        }

        // Both "title" and "values" are required. Every element needs string "title" and
        // "callback" fields; if one is missing, the JSONException aborts the action before
        // mWebDialogBundle is replaced.
        private void handleActionActionSheet(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {

            final String title = json.has("title") ? json.getString("title") : null;
            final JSONArray values = json.has("values") ? json.getJSONArray("values") : null;

            if (title == null || values == null) {
                Log.d(TAG, "To create an action sheet or dialog dynamically both title and values are required");
                return;
            }

            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<String> callbacks = new ArrayList<String>();

            for (int i = 0; i < values.length(); i++) {
                final JSONObject element = values.getJSONObject(i);
                titles.add(element.getString("title"));
                callbacks.add(element.getString("callback"));
            }

            mWebDialogBundle = new Bundle();
            mWebDialogBundle.putString(DIALOG_WEB_TITLE, title);
            mWebDialogBundle.putStringArrayList(DIALOG_WEB_VALUES, titles);
            mWebDialogBundle.putStringArrayList(DIALOG_WEB_CALLBACKS, callbacks);
            // Managed dialogs are cached by id. Removing the old one first forces onCreateDialog
            // to rebuild the sheet from the new bundle instead of showing the previous lists.
            removeDialog(DIALOG_WEB_ID);
            showDialog(DIALOG_WEB_ID);
        }

        // findTwitterClient already shows a toast when no client matches. "data" fills both the
        // subject and the text, and a missing "data" throws into handleAction's catch.
        private void handleActionTweet(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            final Intent twitterClient = findTwitterClient(SignalContentWebViewActivity.this);
            if (twitterClient == null) {
                return;
            }

            twitterClient.setType("text/plain");
            twitterClient.putExtra(Intent.EXTRA_SUBJECT, json.getString("data"));
            twitterClient.putExtra(Intent.EXTRA_TEXT, json.getString("data"));
            twitterClient.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(twitterClient);
        }

        // Clears both pending fields first so a value left over from an earlier capture cannot
        // steer onActivityResult. The share itself happens only after the camera returns a
        // picture.
        private void handleActionTweetPic(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            mWebPendingTweet = mWebPendingCallback = null;
            if (findTwitterClient(SignalContentWebViewActivity.this) == null) {
                return;
            }

            if (!json.has("data")) {
                return;
            }

            mWebPendingTweet = json.getString("data");
            captureImage();
        }

        // Stores the script function name that onActivityResult will call with the picture as a
        // Base64 PNG. Without "cb" the camera is not opened.
        private void handleActionTakePicture(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            mWebPendingTweet = mWebPendingCallback = null;
            if (!json.has("cb")) {
                return;
            }

            mWebPendingCallback = json.getString("cb");
            captureImage();
        }

        private void handleActionDismissKeyboard(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            // Intentionally does nothing
        }

        // A key that was never stored yields String.valueOf(null), which is the text "null".
        // Quoting that text makes the callback receive the string "null", not a JavaScript null.
        private void handleActionGetValue(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            final String callback = json.has("callback") ? json.getString("callback") : null;
            final String key = json.getString("key");

            final String value = getWebStorage().getString(key, null);
            if (callback != null) {
                view.loadUrl(String.format("javascript:%s(%s);", callback, JSONObject.quote(String.valueOf(value))));
            }
        }

        // commit() writes synchronously, so the callback, which takes no arguments, and any later
        // getValueForKey already see the new value.
        private void handleActionSaveValue(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            final String callback = json.has("callback") ? json.getString("callback") : null;
            final String key = json.getString("key");
            String value = json.getString("value");
            if (value == null) {
                value = "";
            }

            SharedPreferences.Editor e = getWebStorage().edit();
            e.putString(key, value);
            e.commit();

            if (callback != null) {
                view.loadUrl(String.format("javascript:%s();", callback));
            }
        }

        // Removing a key that is absent still commits and still fires the callback.
        private void handleActionRemoveValue(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            final String callback = json.has("callback") ? json.getString("callback") : null;
            final String key = json.getString("key");

            SharedPreferences.Editor e = getWebStorage().edit();
            e.remove(key);
            e.commit();

            if (callback != null) {
                view.loadUrl(String.format("javascript:%s();", callback));
            }
        }

        // A callback is required here. The device id is passed to it inside single quotes.
        private void handleActionGetUUID(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            final String uuid = Signal.get().getDeviceId(SignalContentWebViewActivity.this);
            final String callback = json.has("callback") ? json.getString("callback") : null;

            if (callback == null) {
                Log.d(TAG, "Callback can not be null for getuuid");
                return;
            }
            view.loadUrl(String.format("javascript:%s('%s');", callback, uuid));
        }

        // Devices without a flash get a toast only. "seconds" is multiplied as an int before
        // widening, so 5 gives 5000 ms. Without "seconds", ms stays 0, and the torch toggles with
        // no automatic switch-back.
        private void handleActionFlash(final WebView view, final Map<String, String> params, final JSONObject json) throws Exception {
            final PackageManager pm = getPackageManager();

            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Toast.makeText(SignalContentWebViewActivity.this, "No LED on this device", Toast.LENGTH_LONG).show();
                return;
            }

            long ms = 0;
            if (json.has("seconds")) {
                ms = (json.getInt("seconds")) * 1000;
            }

            toggleFlashlight(ms);
        }

        // The "json" parameter is URL-decoded, then Base64-decoded, then parsed as a JSON object.
        // Without it, json stays null, and any handler that reads it throws. Every exception is
        // caught and logged here, so a bad action never reaches the WebView.
        private void handleAction(final WebView view, final String action, final Map<String, String> params) {
            try {

                JSONObject json = null;
                if (params.containsKey("json")) {

                    byte[] decoded = Base64.decode(URLDecoder.decode(params.get("json")));
                    String jsonString = new String(decoded);

                    json = new JSONObject(jsonString);
                }

                // Names carry their leading slash, as cut out by shouldOverrideUrlLoading, and are
                // matched case-insensitively.
                if (action.equalsIgnoreCase("/launch")) {
                    handleActionLaunch(view, params, json);

                } else if (action.equalsIgnoreCase("/email")) {
                    handleActionEmail(view, params, json);

                } else if (action.equalsIgnoreCase("/logEvent")) {
                    handleActionLogEvent(view, params, json);

                } else if (action.equalsIgnoreCase("/customAction")) {
                    handleActionCustomEvent(view, params, json);

                } else if (action.equalsIgnoreCase("/getuuid")) {
                    handleActionGetUUID(view, params, json);

                } else if (action.equalsIgnoreCase("/actionsheet")) {
                    handleActionActionSheet(view, params, json);

                } else if (action.equalsIgnoreCase("/tweet")) {
                    handleActionTweet(view, params, json);

                } else if (action.equalsIgnoreCase("/tweetPic")) {
                    handleActionTweetPic(view, params, json);

                } else if (action.equalsIgnoreCase("/takePicture")) {
                    handleActionTakePicture(view, params, json);

                } else if (action.equalsIgnoreCase("/dismissKeyboard")) {
                    handleActionDismissKeyboard(view, params, json);

                } else if (action.equalsIgnoreCase("/getValueForKey")) {
                    handleActionGetValue(view, params, json);

                } else if (action.equalsIgnoreCase("/saveKeyAndValue")) {
                    handleActionSaveValue(view, params, json);

                } else if (action.equalsIgnoreCase("/removeValueForKey")) {
                    handleActionRemoveValue(view, params, json);

                } else if (action.equalsIgnoreCase("/flash")) {
                    handleActionFlash(view, params, json);

                } else {
                    Log.w(TAG, "Unknown action in handleAction(): " + action);
                }

            } catch (Exception e) {
                Log.d(TAG, "Failed to process Sonic Action: " + action + " params (" + params.toString() + ")", e);
            }

        }

        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Log.d(TAG, "Checking url: " + url);
            try {
                final String action = url.substring(0, url.indexOf(":"));
                if (action.equalsIgnoreCase("sonicnotify")) {
                    if (mContentRoot == null || view.getUrl() == null || !view.getUrl().startsWith(mContentRoot)) {
                        Log.w(TAG, "Ignoring an action from a page that is not the content's own: " + view.getUrl());
                        return true;
                    }
                    // The action name runs from the last slash before any '?' up to the '?', or to
                    // the end of the URL when there is no query.
                    int queryOffset = url.indexOf("?");
                    final String urlBeforeQuery = queryOffset == -1 ? url : url.substring(0, queryOffset);
                    final int actionOffset = urlBeforeQuery.lastIndexOf("/");
                    if (queryOffset == -1) {
                        queryOffset = urlBeforeQuery.length();
                    }
                    final String actionName = url.substring(actionOffset, queryOffset);

                    Log.d(TAG, "Executing SONIC ACTION: " + actionName);

                    Map<String, String> params = new HashMap<String, String>();
                    // A query is parsed only when at least two characters follow the '?'. A raw
                    // '=' inside a value cuts the value at that character, so values must arrive
                    // percent-encoded. A token without '=' throws, the catch logs it, and the URL
                    // then goes down the ordinary loading path.
                    if (queryOffset < (url.length() - 2)) {
                        final String paramString = url.substring(queryOffset + 1);
                        String[] paramTokens = paramString.split("&");
                        for (String token : paramTokens) {
                            String[] bits = token.split("=");
                            params.put(bits[0], bits[1]);
                        }
                    }

                    handleAction(view, actionName, params);
                    return true;
                }
            } catch (Exception e) {
                Log.d(TAG, "Failed to parse url:", e);
            }

            // Any other URL loads in this same view. If the current page has not finished, the
            // cut-off page is flagged as a redirect. Returning true in every case keeps the
            // WebView from navigating on its own.
            if (!mLoadingFinished) {
                mRedirect = true;
            }

            mLoadingFinished = false;
            view.loadUrl(url);
            return true;
        }
    };

    /**
     * If SignalResources is null, the activity finishes before inflating anything. Otherwise it
     * inflates the layout, checks the web view's layout params and keeps the intent for onResume,
     * which processes it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        SignalResources res = SignalUIInternal.getInternal().getResources();
        if (res == null) {
            Log.e(TAG, "attempting to resume with sonic un-initialized, fallback to package's main activity instead");
            finish();
            return;
        }

        res.confirmResourcesExist(LAYOUT_VIEWER, ID_WEB_VIEW, ID_LOADING_LAYOUT, ID_LOADING_PROGRESSBAR, ID_TITLE);

        setContentView(res.getResourceLayout(LAYOUT_VIEWER));
        mWebView = (WebView) findViewById(res.getResourceId(ID_WEB_VIEW));

        int height = mWebView.getLayoutParams().height;
        int width = mWebView.getLayoutParams().width;
        // With wrap_content in either dimension, title updates are switched off for the life of
        // the activity.
        if (width == LayoutParams.WRAP_CONTENT || height == LayoutParams.WRAP_CONTENT) {
            layoutParamsOkay = false;
            TextView tv = (TextView) findViewById(res.getResourceId(ID_TITLE));
        }

        // Processing waits until onResume, after Signal.get().start() has run.
        mUnhandledIntent = getIntent();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Reports the pause to Signal, which pairs it with onActivityResume.
        Signal.get().onActivityPause(this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.i(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // setIntent must come first because handleIntent reads the content extra from getIntent(),
        // while it reads the action from its parameter.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Maps the downloaded archive to its unpacked folder, reads that folder's index.html and loads
     * it with the folder's file URL as base. Relative links resolve inside the bundle, and its
     * pages pass the mContentRoot check in shouldOverrideUrlLoading.
     */
    private void loadLocalFile(final File file) {
        WebView webView = (WebView) findViewById(SignalUIInternal.getInternal().getResources().getResourceId(ID_WEB_VIEW));
        final String path = SignalCache.get().getCacheArchivePath(file.getAbsolutePath());
        final File root = new File(path);
        final File index = new File(root, "index.html");
        final String contentString = FileUtility.readFileAsString(index.getAbsolutePath());
        try {
            mContentRoot = root.toURL().toString();
            webView.loadDataWithBaseURL(mContentRoot, contentString, "text/html", "utf-8", mContentRoot);
            hideLoading();
        } catch (Exception e) {
            Log.d(TAG, "Failed to load content", e);
        }
    }

    /**
     * Nulls the pending intent first so onResume does not repeat this work. A client, if one is
     * set, decorates the activity before any content loads.
     */
    private void handleIntent(final Intent intent) {
        Log.i(TAG, "handleIntent");
        mUnhandledIntent = null;

        if (SignalUI.get().getClient() != null) {
            SignalUI.get().getClient().decorateContentWebViewActivity(this);
        }

        SignalActivation c = (SignalActivation) getIntent().getParcelableExtra("com.aldavio.sdk.EXTRA_CONTENT");
        content = c;

        // The card path shows the intent's data URI. Any other action needs a content extra, and
        // the activity finishes without one.
        if ("com.aldavio.sdk.ACTION_VIEW_FROM_CARD".equals(intent.getAction())) {
            mProximityCardMode = true;
            SignalResources res = SignalUIInternal.getInternal().getResources();
            if (layoutParamsOkay) {
                final TextView tv = (TextView) findViewById(res.getResourceId(ID_TITLE));
                tv.setText(c.getField("TITLE"));
            }

            loadUriAfterCard(intent.getData());
        } else {
            mProximityCardMode = false;
            if (c == null) {
                finish();
                return;
            }
            loadContent(c);

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.aldavio.sdk.ACTION_SIGNAL_HEARD_INTENT");

            // Each non-card intent registers the receiver again. onDestroy unregisters it once.
            registerReceiver(mSignalReceiver, filter);
        }
    }

    /**
     * Configures the web view, including JavaScript, DOM storage and a download listener. It then
     * shows either a cached zip bundle or a remote URL, and a missing URL field finishes the
     * activity.
     */
    private void loadContent(final SignalActivation c) {
        Log.i(TAG, "loadContent " + c);

        SignalResources res = SignalUIInternal.getInternal().getResources();
        if (layoutParamsOkay) {
            TextView tv = (TextView) findViewById(res.getResourceId(ID_TITLE));
            tv.setText(c.getField("TITLE"));
        }

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String uri, final String userAgent, final String contentDisposition, String mimetype, long contentLength) {
                // Audio and video types are widened to wildcards so any player can take them. The
                // activity finishes only when a viewer actually started.
                Intent i = new Intent(Intent.ACTION_VIEW);
                if (mimetype.startsWith("audio")) {
                    mimetype = "audio/*";
                }
                if (mimetype.startsWith("video")) {
                    mimetype = "video/*";
                }
                i.setDataAndType(Uri.parse(uri), mimetype);
                try {
                    startActivity(i);
                    finish();
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Couldn't find activity to view mimetype: " + mimetype);
                }
            }
        });

        final String url = c.getField("URL");
        if (url == null) {
            Log.e(TAG, "Error, content with type " + c.getContentType() + " should not have a null URL field.  Please fix bad content " + c.getFieldsString());
            finish();
            return;
        }
        // getCacheFile either returns a file or later calls onFileAvailable once the archive is
        // downloaded and unpacked. The file is shown at once only when it is returned and the
        // cache already holds it.
        if (url.endsWith(".zip")) {
            File file = SignalCache.get().getCacheFile(url, new SignalCache.CacheCallback() {
                @Override
                public void onFileAvailable(final String url, final File file) {
                    Log.v(TAG, "[Code Processing] Zipped Content Downloaded and Unpacked... Displaying Zipped Web Content: " + url);
                    loadLocalFile(file);
                }

                @Override
                public void onFileFailed(final String url, final String localPath, final Exception e) {
                    Toast.makeText(SignalContentWebViewActivity.this, "Unable to load content", Toast.LENGTH_LONG).show();
                }
            });
            if (file != null && SignalCache.get().cacheFileExists(url)) {
                Log.v(TAG, "[Code Processing] Displaying Zipped Web Content: " + url);
                loadLocalFile(file);
            } else {
                Log.v(TAG, "[Code Processing] Zipped Content Not Downloaded Yet, Downloading: " + url);
            }
        } else {
            // The same URL that is already shown is not reloaded. clearHistory after loadUrl makes
            // Back from the first page finish the activity.
            if (url != null && !url.equals(mWebView.getUrl())) {
                Log.v(TAG, "[Code Processing] Displaying Web Content: " + url);
                // Actions are accepted only from pages on this URL's scheme and authority.
                mContentRoot = siteOf(url);
                showLoading();
                mWebView.loadUrl(url);
                mWebView.clearHistory();
            }
        }
    }

    /**
     * Applies the same web settings as loadContent except the download listener, and always loads
     * the URI, whether or not it is already shown.
     */
    private void loadUriAfterCard(final Uri uri) {
        Log.i(TAG, "loadUriAfterCard " + uri);

        SignalUIInternal.getInternal().getResources();
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        String url = uri.toString();
        Log.v(TAG, "[Code Processing] Displaying Web Content: " + url);
        mContentRoot = siteOf(url);
        showLoading();
        mWebView.loadUrl(url);
        mWebView.clearHistory();
    }

    /**
     * Keeps the scheme and encoded authority, so https with host:8080 and any path gives https,
     * "://", host:8080 and "/". For a string with no scheme, both parts are null and appear as the
     * text "null".
     */
    private static String siteOf(final String url) {
        final Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
    }

    // App Menu Dialog helper //
    @Override
    protected Dialog onCreateDialog(final int id) {
        // mWebDialogBundle must already be set by handleActionActionSheet. The item index becomes
        // the callback index in handleActionActionSheetResult.
        if (id == DIALOG_WEB_ID) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(mWebDialogBundle.getString(DIALOG_WEB_TITLE));

            ArrayList<String> values = mWebDialogBundle.getStringArrayList(DIALOG_WEB_VALUES);
            String[] items = new String[values.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = values.get(i);
            }

            android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    handleActionActionSheetResult(which);
                }
            };
            b.setItems(items, listener);
            // Cancelling removes the cached dialog and reports -1, which
            // handleActionActionSheetResult treats as no choice.
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismiss anyway
                    removeDialog(DIALOG_WEB_ID);
                    handleActionActionSheetResult(-1);
                }
            };
            b.setOnCancelListener(onCancel);

            return (b.create());
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        Signal.get().onActivityResume(this);

        Signal.get().start();

        // Only an intent stored by onCreate and not yet handled is processed; intents from
        // onNewIntent have already been handled.
        if (mUnhandledIntent != null) {
            handleIntent(mUnhandledIntent);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy() ");
        try {
            unregisterReceiver(mSignalReceiver);
        } catch (IllegalArgumentException ignore) {
        }
        // Pending torch toggles are dropped before the torch is switched off. toggleFlashlight(0)
        // then releases the camera and queues nothing new.
        mWebHandler.removeCallbacksAndMessages(null);
        if (mWebFlashlightOn) {
            toggleFlashlight(0);
        }
        super.onDestroy();
    }

    /**
     * Opens the private preferences file once and reuses it for all storage actions.
     */
    private SharedPreferences getWebStorage() {
        if (mWebStorage == null) {
            mWebStorage = getSharedPreferences(PREFS_WEB_STORAGE, MODE_PRIVATE);
        }

        return (mWebStorage);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures only log the result code. Without EXTRA_OUTPUT, the camera
        // returns a small bitmap in the "data" extra.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                Log.d(TAG, "Data is null for takePicture");
                return;
            }

            if (data.getExtras() == null) {
                Log.d(TAG, "Extras is null for take picture");
                return;
            }

            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            // insertImage returns the new image's URI as a string, or null on failure. A null
            // result skips the share but not the Base64 callback.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null);

            Log.v(TAG, "CAMERA PIC SAVED : " + path);

            // A pending share takes priority over a pending script callback.
            if (mWebPendingTweet != null) {
                Intent it = findTwitterClient(this);
                if (it == null || path == null) {
                    return;
                }

                it.setType("image/jpeg");
                it.putExtra(Intent.EXTRA_SUBJECT, mWebPendingTweet);
                it.putExtra(Intent.EXTRA_TEXT, mWebPendingTweet);
                it.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                startActivity(it);
            } else {
                if (mWebPendingCallback != null) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument 75 has no effect. The whole
                        // image goes to the page as one Base64 string inside single quotes.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 75, baos);
                        byte[] bytes = baos.toByteArray();

                        String base64Image = Base64.encodeBytes(bytes);
                        baos.close();

                        String url = String.format("javascript:%s('%s');", mWebPendingCallback, base64Image);

                        WebView webView = (WebView) findViewById(SignalUIInternal.getInternal().getResources().getResourceId(ID_WEB_VIEW));
                        webView.loadUrl(url);
                    } catch (Exception e) {
                        Log.d(TAG, "Unable to create encoded image", e);
                        Toast.makeText(this, "Unable to create encoded image on this device", Toast.LENGTH_LONG).show();
                    }
                }
            }

        } else {
            Log.w(TAG, "Result code: " + resultCode);
        }
    }

    /**
     * The result comes back through onActivityResult with REQUEST_CODE_CAMERA.
     */
    private void captureImage() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
    }

    /**
     * The overlay shows from loadContent and loadUriAfterCard, and hides once a page finishes or a
     * local bundle has loaded.
     */
    public void showLoading() {
        SignalResources res = SignalUIInternal.getInternal().getResources();
        ProgressBar progress = (ProgressBar) findViewById(res.getResourceId(ID_LOADING_PROGRESSBAR));
        progress.setIndeterminate(true);
        findViewById(res.getResourceId(ID_LOADING_LAYOUT)).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        SignalResources res = SignalUIInternal.getInternal().getResources();
        ProgressBar progress = (ProgressBar) findViewById(res.getResourceId(ID_LOADING_PROGRESSBAR));
        progress.setIndeterminate(false);
        findViewById(res.getResourceId(ID_LOADING_LAYOUT)).setVisibility(View.GONE);
    }

    /**
     * -1 means cancelled and leaves the bundle as it was. Otherwise the stored callback text is
     * appended to "javascript:" as written, so a callback of pick(2) runs pick(2).
     */
    private void handleActionActionSheetResult(final int which) {
        SignalResources res = SignalUIInternal.getInternal().getResources();
        Log.v(TAG, "Action sheet response: " + which);
        if (which == -1) {
            Log.v(TAG, "Action sheet canceled");
            return;
        }

        final ArrayList<String> callbacks = mWebDialogBundle.getStringArrayList(DIALOG_WEB_CALLBACKS);
        final String uri = String.format("javascript:%s", callbacks.get(which));
        Log.v(TAG, "Callback URL: " + uri);

        WebView webView = (WebView) findViewById(res.getResourceId(ID_WEB_VIEW));
        webView.loadUrl(uri);

        // Close bundle
        mWebDialogBundle = null;
    }

    /**
     * Lists every launcher activity, then tries the package prefixes in list order, so an earlier
     * prefix wins whatever order the system returns. The returned Intent only names the package;
     * callers set the type and extras. When nothing matches, it shows a toast and returns null.
     */
    public static Intent findTwitterClient(final Context context) {
        String[] twitterApps = {
                "com.twitter.android", // official
                "com.twidroid", // twidroid
                "com.handmark.tweetcaster", // TweetCaster
                "com.thedeck.android" // TweetDeck
        };
        Intent tweetIntent = new Intent(Intent.ACTION_MAIN);
        tweetIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resList = pm.queryIntentActivities(tweetIntent, PackageManager.GET_INTENT_FILTERS);
        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo ri : resList) {
                String packageName = ri.activityInfo.packageName;
                if (packageName != null && packageName.startsWith(twitterApps[i])) {
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    return (intent);
                }
            }
        }

        Toast.makeText(context, "No twitter client found on device", Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Opens the camera in torch mode on first use. Starting the preview lights the torch; turning
     * it off stops the preview and releases the camera. For example, from off with ms 3000, the
     * torch lights now and the handler switches it off three seconds later.
     */
    @SuppressWarnings("deprecation")
    private void toggleFlashlight(final long ms) {
        if (mWebCamera == null) {
            mWebCamera = Camera.open();
            Camera.Parameters parameters = mWebCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mWebCamera.setParameters(parameters);
        }

        if (mWebFlashlightOn) {
            mWebCamera.stopPreview();
            mWebCamera.release();
            mWebCamera = null;
        } else {
            mWebCamera.startPreview();
        }

        mWebFlashlightOn = !mWebFlashlightOn;
        if (ms > 0) {
            mWebHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    toggleFlashlight(0);
                }
            }, ms);
        }
    }

    /**
     * Logs the flags in hex and every extra as key and value. An intent without extras logs
     * nothing.
     */
    public static void dumpIntent(final Intent i) {
        final Bundle bundle = i.getExtras();
        if (bundle != null) {
            final Set<String> keys = bundle.keySet();
            final Iterator<String> it = keys.iterator();
            Log.d(TAG, "Dumping Intent start " + i);

            Log.d(TAG, "Flags = " + Integer.toHexString(i.getFlags()));

            while (it.hasNext()) {
                final String key = it.next();
                Log.d(TAG, "[" + key + "=" + bundle.get(key) + "]");
            }
            Log.d(TAG, "Dumping Intent end");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Web history is walked first. Because history is cleared after the first load, Back on the
     * first page closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    public boolean isCardMode() {
        return (mProximityCardMode);
    }

    /**
     * Always answers false, whatever UI and content are passed.
     */
    public Boolean canActivate(SignalUI signalUI, SignalActivation content) {
        return (false);
    }

    /**
     * Any view bound here closes the activity through finish(), which includes the card-close
     * report.
     */
    public void closeClicked(final View v) {
        finish();
    }

    /**
     * Every exit path comes through here, including the download and missing-content cases, so
     * card mode always reports the close.
     */
    @Override
    public void finish() {
        if (mProximityCardMode) {
            SignalUIInternal.getInternal().didCloseCard();
        }

        super.finish();
    }
}
