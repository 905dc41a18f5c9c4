// Stand-in for Google Play services' InstanceID: hands out a per-install token kept in
// SharedPreferences; no network.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * The app instance's identity; tokens are random per install and per sender and scope.
 */
public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.stub";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /**
     * @return the token for this sender and scope, made once per install and kept
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras)
            throws IOException {
        // The extras are ignored and no network call is made, so this never throws IOException,
        // unlike Play services' getToken.
        String key = "token|" + authorizedEntity + "|" + scope;
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (InstanceID.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
