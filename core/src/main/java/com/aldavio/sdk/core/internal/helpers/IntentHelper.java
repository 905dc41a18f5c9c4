package com.aldavio.sdk.core.internal.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {
    /**
     * Launches a URL in a web browser.
     */
    public static void openUrlInBrowser(Context ctx, String url) {
        startViewActivity(ctx, Uri.parse(url), null, true);
    }

    public static void openUrlInBrowser(Context ctx, int urlStringId) {
        openUrlInBrowser(ctx, ctx.getString(urlStringId));
    }

    /**
     * Launches the intent to view a uri, similar to hitting a link.
     *
     * @param mimeType
     *            optional mime type
     */
    public static void startViewActivity(Context ctx, Uri uri, String mimeType, boolean openInNewTask) {
        // This action string matches Intent.ACTION_VIEW.
        Intent it = new Intent("android.intent.action.VIEW");

        // setData clears any type and setDataAndType sets both, which is why the two paths are
        // separate.
        if(mimeType == null) {
            it.setData(uri);
        } else {
            it.setDataAndType(uri, mimeType);
        }

        if(openInNewTask) {
            // Required when ctx is not an Activity. setFlags replaces any flags set earlier.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        ctx.startActivity(it);
    }
}
