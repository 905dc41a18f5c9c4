/*
 * Base for typed access to one private SharedPreferences file whose name each subclass supplies.
 * Every setter opens a new editor and commits a single key synchronously, and wipeAllPreferences
 * empties only this file.
 */
package com.aldavio.sdk.core.internal.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefHelper
{
    protected Context mContext;

    protected SharedPreferences mSharedPrefs;

    public abstract String getPrefFileName();

    public PrefHelper(Context mContext) {
        this.mContext = mContext;
        // getPrefFileName runs from this constructor before the subclass's own field initializers,
        // so it must not depend on subclass instance fields.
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

    protected SharedPreferences.Editor getSharedPrefsEditor()
    {
        return mSharedPrefs.edit();
    }

    /**
     * Reading a key that was stored under a different type throws ClassCastException from
     * SharedPreferences.
     */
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

    protected void putBool(String key, boolean value)
    {
        // commit writes to disk before returning; its success result is ignored.
        getSharedPrefsEditor().putBoolean(key, value).commit();
    }

    protected void putInt(String key, int value)
    {
        getSharedPrefsEditor().putInt(key, value).commit();
    }

    protected void putLong(String key, long value)
    {
        getSharedPrefsEditor().putLong(key, value).commit();
    }

    protected void putFloat(String key, float value)
    {
        getSharedPrefsEditor().putFloat(key, value).commit();
    }

    protected void putString(String key, String value)
    {
        getSharedPrefsEditor().putString(key, value).commit();
    }

    public void wipeAllPreferences() {
        getSharedPrefsEditor().clear().commit();
    }
}
