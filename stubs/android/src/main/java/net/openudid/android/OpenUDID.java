// Stand-in for OpenUDID (net.openudid.android): a persistent per-install device id kept in
// SharedPreferences.
package net.openudid.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The device id: 16 random hex digits, made once per install.
 */
public class OpenUDID {
    private static final String PREFS = "openudid_prefs";
    private static final String KEY_ID = "openudid";

    private static String sOpenUDID;

    private OpenUDID() {
    }

    /** Loads the install's id from its preferences, making and saving it on first use. */
    public static synchronized void syncContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // This stub always makes a random id for this install alone, while OpenUDID shares one
            // id among the apps that use it.
            id = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString(KEY_ID, id).commit();
        }
        sOpenUDID = id;
    }

    /** @return the id, or null before {@link #syncContext(Context)} */
    public static synchronized String getOpenUDIDInContext() {
        return sOpenUDID;
    }
}
