/*
 * Shows a content activation as a translucent full-screen dialog holding a WebView card sized from
 * the display, and sends every way of leaving the card through closeCard. The constructor builds
 * the layout and wires up link handling, swipes and outside taps. It then calls loadContent and
 * shows the dialog only when the activation has a URL. Zip URLs are drawn from an unpacked cache
 * directory by loadCachedCard, and other URLs load directly. closeCard reports the user action,
 * opens the chosen link in the SDK web view activity or through an external intent, and dismisses
 * the dialog; after a plain close it may ask a one-time privacy question.
 */
package com.aldavio.sdk.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.internal.util.FileUtility;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalProximityCardDialog extends Dialog {
    private static final String TAG = "SignalProximityCardDialog";
    /**
     * Always set to this by the constructor; closeCard dismisses the dialog through it.
     */
    private Dialog dialogWindow = null;
    private WebView mWebView = null;
    private SignalActivation mContent = null;
    private Context mContext = null;
    /**
     * Ratio of the card's pixel width to its 300-unit design width, passed to the WebView as an
     * initial zoom percentage.
     */
    private float mScale = 1f;

    /**
     * Used as the prompt title when the app package has no string resource named
     * signal_privacy_prompt_title.
     */
    private static final String default_signal_privacy_prompt_title = "Would you like to continue receiving relevant content?";

    private AlertDialog optOutAlert = null;

    public SignalProximityCardDialog(Context context, SignalActivation content) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialogWindow = this;
        mContext = context;
        mContent = content;

        // With a null activation the WebView is never created and the dialog is never shown.
        if (mContent == null) {
            return;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Card design size in 360-unit screen space, scaled to pixels below.
        int w = 300;    // note - dup'd in the mScale computation below
        int h = 250;

        mWebView = new WebView(mContext);
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                Log.v(TAG, "checking URL " + url);
                // expandCard links carry the real target in their url query parameter. A source of
                // button1 counts as the left button, any other source as the right button, and no
                // source as the open button.
                if ((url != null) && (url.startsWith("sonicnotify://expandCard?url="))) {
                    Uri parsed = Uri.parse(url);
                    HashMap<String, String> parms = new HashMap<String, String>();
                    for (String p : parsed.getQueryParameterNames()) {
                        parms.put(p, parsed.getQueryParameter(p));
                    }
                    final String realUrl = parms.get("url");
                    Log.v(TAG, "checking URL " + realUrl);
                    if (parms.containsKey("source")) {
                        if (parms.get("source").equals("button1")) {
                            closeCard(realUrl, Signal.SignalUserActionType.CLICK_LEFT_BUTTON.name());
                        } else {
                            closeCard(realUrl, Signal.SignalUserActionType.CLICK_RIGHT_BUTTON.name());
                        }
                    } else {
                        closeCard(realUrl, Signal.SignalUserActionType.CLICK_OPEN_BUTTON.name());
                    }
                    return true;
                } else {
                    // The close link ends the card without opening anything.
                    if ((url != null) && (url.startsWith("sonicnotify://closeCard"))) {
                        Log.v(TAG, "Matched card cancel url");
                        closeCard(null, Signal.SignalUserActionType.CLICK_CLOSE_BUTTON.name());
                        return true;
                    } else {
                        // No other link loads inside the card: it goes to closeCard as an open,
                        // and returning true stops the WebView from following it itself.
                        Log.v(TAG, "Warning: URL is not in special format, loading arbitrarily " + url);
                        closeCard(url, Signal.SignalUserActionType.CLICK_OPEN_BUTTON.name());
                        return true;
                    }
                }
        }
        });

        // The shorter screen side is taken as 360 units. For example, 1080x1920 gives 1080/360 =
        // 3, so the card is 900x750 pixels.
        float cardScale = 1f;
        if (height < width) {
            cardScale = height / 360f;
        } else {
            cardScale = width / 360f;
        }
        int hSize = (int) (w * cardScale);
        int vSize = (int) (h * cardScale);

        // Equals cardScale apart from the int truncation of hSize; 900/300 = 3 in the example.
        mScale = hSize / 300f;

        // The same card-sized params go on both the wrapper and the WebView, so the wrapper is
        // also only card-sized.
        LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(hSize, vSize);
        cardLayoutParams.gravity = Gravity.CENTER;
        cardLayoutParams.weight = 0f;

        LinearLayout centeringLayout = new LinearLayout(context);
        centeringLayout.setLayoutParams(cardLayoutParams);
        centeringLayout.addView(mWebView);
        centeringLayout.setGravity(Gravity.CENTER);

        mWebView.setLayoutParams(cardLayoutParams);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // A left swipe closes the card, OUTSIDE counts as a click-away, and any other direction
        // opens the activation's B1_URL field as a right swipe.
        mWebView.setOnTouchListener(new ProximityDialogTouchListener(
                mWebView,
                new ProximityDialogTouchListener.SwipeCallbacks() {
                    @Override
                    public void onSwipe(ProximityDialogTouchListener.Direction dir) {
                        Log.v(TAG, "Swipe " + dir);
                        if (dir == ProximityDialogTouchListener.Direction.DIRECTION_LEFT == true) {
                            closeCard(null, Signal.SignalUserActionType.SWIPE_LEFT.name());
                        } else if (dir == ProximityDialogTouchListener.Direction.OUTSIDE) {
                            closeCard(null, Signal.SignalUserActionType.CLICK_AWAY_TO_CLOSE.name());
                        } else {
                            String url = mContent.getField("B1_URL");
                            closeCard(url, Signal.SignalUserActionType.SWIPE_RIGHT.name());
                        }
                    }
                }
        ));
        // Taps that reach the wrapper instead of the WebView close the card as a click-away.
        centeringLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCard(null, Signal.SignalUserActionType.CLICK_AWAY_TO_CLOSE.name());
            }
        });

        dialogWindow.setContentView(centeringLayout);

        // setInitialScale takes a percentage, so an mScale of 3 becomes 300.
        mWebView.setInitialScale((int) (mScale * 100));

        // For a zip that is not yet cached, loadContent still returns true, so the dialog shows an
        // empty card until the download callback fills it.
        if (loadContent(mContent)) {
            dialogWindow.show();
        }
    }

    /**
     * Reads index.html from the unpacked archive and loads it with the archive directory as base
     * URL, so relative assets resolve inside the cache. Display dictionary entries are appended as
     * a query string the page can read; for example, title "Hi there" gives
     * "...?title=Hi%20there&".
     */
    private void loadCachedCard(File cacheFile) {
        String archivePath = SignalCache.get().getCacheArchivePath(cacheFile.getAbsolutePath());
        File cacheDirectory = new File(archivePath);
        String dat = FileUtility.readFileAsString(new File(cacheDirectory, "index.html").getAbsolutePath());
        try {
            String baseUrl = cacheDirectory.toURL().toString() + "?";
            Log.v(TAG, "baseUrl = " + baseUrl);
            JSONObject displayDictionary = mContent.getDisplayDictionary();
            // Without a display dictionary nothing is loaded and the card stays blank.
            if (displayDictionary == null) {
                return;
            }
            Iterator<String> k = displayDictionary.keys();
            while (k.hasNext()) {
                String key = k.next();
                String strVal = null;
                // A key whose value getString cannot return is skipped.
                try {
                    strVal = displayDictionary.getString(key);
                } catch (JSONException exx) {
                    // just fail, we don't care
                }
                if (strVal != null) {
                    baseUrl += "" + key + "=" + Uri.encode(strVal) + "&";
                }
            }
            mWebView.loadDataWithBaseURL(baseUrl, dat, "text/html", "utf-8", null);
        } catch (Exception exx) {
            Log.d(TAG, "Failed to load content", exx);
        }
    }

    /**
     * Sets up the WebView: file access lets cached pages load from a file base URL, and JavaScript
     * is enabled for the card page. Returns false only when the activation has no URL field.
     */
    private boolean loadContent(SignalActivation content) {
        Log.v(TAG, "prepping for " + content);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setBackgroundColor(Color.TRANSPARENT);

        final String url = content.getField("URL");
        if( url == null ) {
            Log.e(TAG, "Error, content with type " + content.getContentType() + " should not have a null URL field.  Please fix bad content " + content.getFieldsString());
            return false;
        }
        Log.v(TAG, "trying to load URL " + url);
        if (url.endsWith(".zip")) {
            final String key = url;
            // The callback draws the card once the download is unpacked. On failure it closes the
            // card with no URL and no cause, so no user action is reported, but the close path can
            // still show the privacy prompt.
            File cacheFile = SignalCache.get().getCacheFile(key, new SignalCache.CacheCallback() {
                @Override
                public void onFileAvailable(String key, File cache) {
                    Log.v(TAG, "[Code Processing] Zipped Content Downloaded and Unpacked... Displaying Zipped Web Content: " + key);
                    loadCachedCard(cache);
                }

                @Override
                public void onFileFailed(String key, String code, Exception e) {
                    Log.e(TAG, "unable to load content");
                    closeCard(null, null);
                }
            });

            // Content that is already cached is drawn at once instead of waiting for the callback.
            if (cacheFile != null && SignalCache.get().cacheFileExists(key)) {
                Log.v(TAG, "[Code Processing] Displaying Zipped Web Content: " + key);
                loadCachedCard(cacheFile);
            } else {
                Log.v(TAG, "[Code Processing] Zipped Content Not Downloaded Yet, Downloading: " + key);
                Log.w(TAG, "Could not display zipped proximity card as it has not yet downloaded");
            }
        } else if ((url != null) && (!url.equals(mWebView.getUrl()))) {
            Log.v(TAG, "[Code Processing] Displaying Web Content: " + url);
            mWebView.loadUrl("about:blank");
            showLoading();
            mWebView.loadUrl(url);
        }
        return true;
    }

    private void showLoading() {
    }

    /**
     * The client's willExpandSplashCard may rewrite url: null keeps it, an empty string suppresses
     * opening anything, and any other value replaces it. cause must be null or a
     * SignalUserActionType name.
     */
    public void closeCard(String url, String cause) {
        if (cause != null) {
            Log.v(TAG, "closeCard(" + url + ", " + cause + ")");
        } else {
            Log.v(TAG, "closeCard(" + url + ", no cause)");
        }
        if ((url != null) && SignalUI.get().getClient() != null) {
            String nextUrl = SignalUI.get().getClient().willExpandSplashCard(mContent, url);
            if (nextUrl != null) {
                if (nextUrl.length() == 0) {
                    url = null;
                } else {
                    url = nextUrl;
                }
            }
            if( url == null ) {
                Log.w(TAG, "willExpandProximityCardWithURL() returned null");
            }
        }

        if( cause != null ) {
            // valueOf throws IllegalArgumentException for a name that is not a constant.
            Signal.get().userActionOnContent(mContent, Signal.SignalUserActionType.valueOf(cause));
        }
        // With no link left, this counts only as a close.
        if ((url == null) || (url.length() == 0)) {
            SignalUIInternal.getInternal().didCloseCard();
        } else {
            boolean requiresIntent = false;
            // A link without a scheme opens in the web view.
            String scheme = Uri.parse(url).getScheme();
            // Links with http, https or no scheme open in SignalContentWebViewActivity with the
            // activation attached. Other schemes, such as tel:, go to ACTION_VIEW, and if no app
            // can handle them the failure is only logged.
            if (scheme == null || scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https")) {
                requiresIntent = false;
            } else {
                requiresIntent = true;
            }

            // Engagement is recorded before the launch, even if no activity is found afterwards.
            Signal.get().engagedContent(mContent);
            if (requiresIntent) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No app opens " + url);
                }
            } else {
                Log.v(TAG, "checking URL: match remainder is" + url);
                Intent intent = new SignalIntent(mContext, SignalContentWebViewActivity.class);
                intent.setAction("com.aldavio.sdk.ACTION_VIEW_FROM_CARD");
                intent.setData(Uri.parse(url));
                intent.putExtra("com.aldavio.sdk.EXTRA_CONTENT", mContent);
                mContext.startActivity(intent);
            }
            SignalUIInternal.getInternal().didExpandCard();
        }
        // Dismissed in both branches, after any activity has been started.
        if (dialogWindow != null) {
            dialogWindow.dismiss();
        }

        // The prompt appears only after a close without a link, only until the preference flag is
        // set, and only while the user is not opted out and notice-and-choice is on.
        if ((url == null)||(url.length() == 0)) {
            boolean completedChoicePrompt = SignalUIInternal.getInternal().getPreferences().getBoolean("sonic.was_privacy_prompted", false);
            // getIdentifier returns 0 when the resource is missing, which keeps the default title.
            int resId = this.getContext().getResources().getIdentifier("signal_privacy_prompt_title", "string", this.getContext().getPackageName());
            String privacyPromptText = default_signal_privacy_prompt_title;
            if( resId != 0 ) {
                privacyPromptText = this.getContext().getResources().getString(resId);
            }
            if ((privacyPromptText != null) && !completedChoicePrompt) {
                if ((!Signal.get().isUserOptedOut())&&(Signal.get().getNoticeAndChoice())) {
                    final CharSequence items[] = new CharSequence[3];
                    items[0] = "Not This Visit";
                    items[1] = "Never";
                    items[2] = "Yes";
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setTitle(privacyPromptText);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            SharedPreferences prefs = SignalUIInternal.getInternal().getPreferences();
                            SharedPreferences.Editor editPrefs = prefs.edit();
                            // Item 0 opts out for one hour and item 1 opts out; Yes changes no
                            // opt-out. Every choice sets the flag so the prompt does not return,
                            // and only Yes reports NOTICE_ACCEPT.
                            if (item == 0) {
                                Signal.get().userOptOutOneHour();
                            } else if (item == 1) {
                                Signal.get().userOptOut();
                            }
                            editPrefs.putBoolean("sonic.was_privacy_prompted", true);
                            // commit writes synchronously, so the flag is saved before the action
                            // is reported.
                            editPrefs.commit();
                            Signal.get().userActionOnContent(mContent, Signal.SignalUserActionType.valueOf(item == 2 ? "NOTICE_ACCEPT" : "NOTICE_DECLINE"));
                        }
                    });
                    optOutAlert = builder.create();
                    optOutAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    optOutAlert.show();
                }
            }
        }
    }

    /**
     * The back button is reported as a press of the close button.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "card closing due to back button");
        closeCard(null, Signal.SignalUserActionType.CLICK_CLOSE_BUTTON.name());
    }

}
