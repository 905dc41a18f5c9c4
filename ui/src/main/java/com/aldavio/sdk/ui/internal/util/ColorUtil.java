package com.aldavio.sdk.ui.internal.util;

import android.graphics.Color;

import com.aldavio.sdk.core.internal.util.Log;

public class ColorUtil {
    private static final String TAG = "ColorUtil";
    /**
     * Parses a hex color string given without the leading '#', falling back
     * to the default color if it is null or invalid.
     */
    public static int getColorFromCustomString(String colorFromServer, int defaultColor) { 

        Log.d(TAG, "getColorFromCustomString = "+ colorFromServer); 
        
        int returnColor = 0; 
        if (colorFromServer!=null)
        {
            try{
                // Server colors come without '#'. For example, "FF0000" becomes "#FF0000", opaque
                // red. Only six or eight hex digits parse; anything else falls to the default.
                returnColor = Color.parseColor("#" + colorFromServer); 
            }
            catch (Exception e)
            {
                Log.d(TAG, "invalid bgColor or bgColor is null");
                return defaultColor; 
            }
        }
        else
        {
            return defaultColor;
        }
                
        
        return returnColor; 
    }
}
