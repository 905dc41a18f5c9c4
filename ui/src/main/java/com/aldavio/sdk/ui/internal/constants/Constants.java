package com.aldavio.sdk.ui.internal.constants;

/**
 * General UI constants
 */
public interface Constants {
    
    /** Name of the sonic preference file */
    public static final String PREF_FILE_NAME           = "sonic.prefs.ui";
    /** Name of the client resource class in general preferences (String) */
    public static final String PREF_CLIENT_RESOURCE_CLASS   = "sonic.client.resourceClass";
    /** Name of the parent activity in general preferences (String) */
    public static final String PREF_PARENT_ACTIVITY     = "sonic.client.parentActivity";
        
    /** Flag to prevent prompting for privacy forever */
    public static final String PREF_WAS_PRIVACY_PROMPTED= "sonic.was_privacy_prompted";

    
    
}
