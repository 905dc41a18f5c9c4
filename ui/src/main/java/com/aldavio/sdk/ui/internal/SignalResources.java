/*
 * Resolves resource names to integer IDs by reading static int fields from the nested id, layout,
 * raw and drawable classes of a given resource class, caching each found Field per category. The
 * constructor finds the four nested classes by appending $id, $layout, $raw and $drawable to the
 * class name, and leaves null any that cannot be loaded. Each getter returns 0 when the name or
 * its category class is absent. confirmResourcesExist uses those zeros to reject a list of names
 * at once.
 */
package com.aldavio.sdk.ui.internal;

import com.aldavio.sdk.core.internal.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

public class SignalResources {

    private static final String TAG = "SignalResources";

    private Class<?> mResourceClazz;
    private Class<?> mIdClazz;
    private Class<?> mLayoutClazz;
    private Class<?> mRawClazz;
    private Class<?> mDrawableClazz;

    /**
     * One cache per category, keyed by field name; Hashtable makes single get and put calls
     * thread-safe.
     */
    private Hashtable<String, Field> mFieldIdMap = new Hashtable<String, Field>();
    private Hashtable<String, Field> mFieldLayoutMap = new Hashtable<String, Field>();
    private Hashtable<String, Field> mFieldDrawableMap = new Hashtable<String, Field>();
    private Hashtable<String, Field> mFieldRawMap = new Hashtable<String, Field>();

    public SignalResources(Class<?> resourceClazz) {
        mResourceClazz = resourceClazz;

        // A failed load is ignored and leaves the field null; lookups in that category then throw
        // inside their try and return 0.
        try {
            mIdClazz = Class.forName(mResourceClazz.getName() + "$id");
        } catch (Exception e) {
        }
        try {
            mLayoutClazz = Class.forName(mResourceClazz.getName() + "$layout");
        } catch (Exception e) {
        }

        try {
            mRawClazz = Class.forName(mResourceClazz.getName() + "$raw");
        } catch (Exception e) {
        }
        try {
            mDrawableClazz = Class.forName(mResourceClazz.getName() + "$drawable");
        } catch (Exception e) {
        }
    }

	public int getResourceId(String resource_id_name) {
        int value = 0;

        try {
            // Double-checked caching: an unlocked read serves the common hit, and the second read
            // under the lock keeps two threads from both reflecting the same name. The lock is the
            // instance itself, so misses in all four categories are serialized together.
            Field f = mFieldIdMap.get(resource_id_name);
            if(f == null) {
                synchronized(this) {
                    f = mFieldIdMap.get(resource_id_name);
                    if(f == null) {
                        // Throws NoSuchFieldException for an unknown name, or NullPointerException
                        // if the id class was not loaded; both end in the catch and give 0.
                        f = mIdClazz.getDeclaredField(resource_id_name);
                        if(f != null) {
                            mFieldIdMap.put(resource_id_name, f);
                        }
                    }
                }
            }
            // The fields are static, so no instance is passed.
            value = f.getInt(null);
            Log.v(TAG, "ResourceId - " + resource_id_name + ", value - " + value);

        } catch(Exception e) {
            Log.i(TAG, "No resource id: " + resource_id_name);
        }
		return value;
	}

    public int getResourceLayout(String resource_layout_name) {
        int value = 0;

        try {
            Field f = mFieldLayoutMap.get(resource_layout_name);
            if(f == null) {
                synchronized(this) {
                    f = mFieldLayoutMap.get(resource_layout_name);
                    if(f == null) {
                        // Same lookup and caching as getResourceId, applied to the layout class
                        // and its own cache.
                        f = mLayoutClazz.getDeclaredField(resource_layout_name);
                        if(f != null) {
                            mFieldLayoutMap.put(resource_layout_name, f);
                        }
                    }
                }
            }
            value = f.getInt(null);
            Log.v(TAG, "ResourceLayout - " + resource_layout_name + ", value - " + value);

        } catch(Exception e) {
            Log.i(TAG, "No resource layout: " + resource_layout_name);
        }
        return value;
    }

    public int getResourceDrawable(String resource_drawable_name) {
        int value = 0;

        try {
            Field f = mFieldDrawableMap.get(resource_drawable_name);
            if(f == null) {
                synchronized(this) {
                    f = mFieldDrawableMap.get(resource_drawable_name);
                    if(f == null) {
                        f = mDrawableClazz.getDeclaredField(resource_drawable_name);
                        if(f != null) {
                            mFieldDrawableMap.put(resource_drawable_name, f);
                        }
                    }
                }
            }
            value = f.getInt(null);
            Log.v(TAG, "ResourceDrawable - " + resource_drawable_name + ", value - " + value);

        } catch(Exception e) {
            Log.i(TAG, "No resource drawable: " + resource_drawable_name);
        }
        return value;
    }

    public int getResourceRaw(String resource_raw_name) {
        int value = 0;

        try {
            Field f = mFieldRawMap.get(resource_raw_name);
            if(f == null) {
                synchronized(this) {
                    f = mFieldRawMap.get(resource_raw_name);
                    if(f == null) {
                        f = mRawClazz.getDeclaredField(resource_raw_name);
                        if(f != null) {
                            mFieldRawMap.put(resource_raw_name, f);
                        }
                    }
                }
            }
            value = f.getInt(null);
            Log.v(TAG, "ResourceRaw - " + resource_raw_name + ", value - " + value);

        } catch(Exception e) {
            Log.i(TAG, "No resource raw: " + resource_raw_name);
        }
        return value;
    }

    public void confirmResourcesExist(String... keys) {
        // Validate the the specified resources exist.
        ArrayList<String> missing_resources = new ArrayList<String>();
        // A key counts as missing only if all four lookups return 0, so a name found in any
        // category passes. Each later check runs only while the earlier ones returned 0.
        for(String key:keys) {
            if( 0 == getResourceId(key) &&
                0 == getResourceLayout(key) &&
                0 == getResourceDrawable(key) &&
                0 == getResourceRaw(key) ) {

                missing_resources.add(key);
                Log.d(TAG, "Unable to find required resource: " + key);
            }
        }

        // All missing names are collected before failing, so one exception lists them all; for
        // example, keys "a" and "b" both missing give a message ending "a, b".
        if(missing_resources.size() > 0) {
            StringBuffer buf = new StringBuffer();
            for(String missing : missing_resources) {
                if(buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(missing);
            }

            throw new RuntimeException("Required resource IDs do not exist: " + buf);
        }
    }

    /**
     * Returns the class passed to the constructor, as given.
     */
    public Class<?> getResourceClazz() {
        return mResourceClazz;
    }
}
