package com.aldavio.sdk.core.internal.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Subclasses name the preferences file. Every write commits synchronously.
 */
public abstract class PrefHelper
{
    protected Context mContext;

    protected SharedPreferences mSharedPrefs;

    public abstract String getPrefFileName();

    public PrefHelper(Context mContext) {
        this.mContext = mContext;
        // Called from the constructor before subclass fields are initialized, so getPrefFileName
        // must not depend on subclass instance state.
        mSharedPrefs = mContext.getSharedPreferences(getPrefFileName(), Context.MODE_PRIVATE);
    }

    public void setPassiveActivationEnabled(boolean passiveEnabled) {

    }

    public void isTrackingEnabled() {

    }

    protected SharedPreferences getSharedPreferences()
    {
        return mSharedPrefs;
    }

    /**
     * Each call makes a new editor, so each put commits on its own.
     */
    protected SharedPreferences.Editor getSharedPrefsEditor()
    {
        return mSharedPrefs.edit();
    }

    protected boolean getBool(String key, boolean defaultVal)
    {
        return getSharedPreferences().getBoolean(key, defaultVal);
    }

    protected int getInt(String key, int defaultVal)
    {
        return getSharedPreferences().getInt(key, defaultVal);
    }

    protected long getLong(String key, long defaultVal)
    {
        return getSharedPreferences().getLong(key, defaultVal);
    }

    protected float getFloat(String key, float defaultVal)
    {
        return getSharedPreferences().getFloat(key, defaultVal);
    }

    protected String getString(String key, String defaultVal)
    {
        return getSharedPreferences().getString(key, defaultVal);
    }

    /**
     * The second argument is the value stored, not a default.
     */
    protected void putBool(String key, boolean defaultVal)
    {
        getSharedPrefsEditor().putBoolean(key, defaultVal).commit();
    }

    protected void putInt(String key, int defaultVal)
    {
        getSharedPrefsEditor().putInt(key, defaultVal).commit();
    }

    protected void putLong(String key, long defaultVal)
    {
        getSharedPrefsEditor().putLong(key, defaultVal).commit();
    }

    protected void putFloat(String key, float defaultVal)
    {
        getSharedPrefsEditor().putFloat(key, defaultVal).commit();
    }

    protected void putString(String key, String defaultVal)
    {
        getSharedPrefsEditor().putString(key, defaultVal).commit();
    }

    public void wipeAllPreferences() {
        // Removes every key in this preferences file.
        getSharedPrefsEditor().clear().commit();
    }
}
