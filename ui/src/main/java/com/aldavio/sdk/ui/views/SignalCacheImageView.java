package com.aldavio.sdk.ui.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.internal.util.Log;

import java.io.File;

/**
 * Provides a simple ImageView that can accept a URL to asynchronously load the
 * image into the view
 * <p>
 * The file is loaded asynchronously via the SignalCache
 * </p>
 */
public class SignalCacheImageView extends ImageView implements SignalCache.CacheCallback{

    private static final String TAG = "SonicCacheImageView";

    private String mURL;
    
    private int mPlaceholderResourceId;
    
    private final Context mContext;

    public SignalCacheImageView(Context context){
        super(context);
        mContext = context;
        }



    public SignalCacheImageView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        }


    public SignalCacheImageView(Context context, AttributeSet attrs,
            int defStyle){
        super(context, attrs, defStyle);
        mContext = context;
        }
    
    
    

    
    /**
     * Set the parameters for this particular image view
     * @param url URL of image to load
     * @param placeholderResourceId Resource ID of placeholder (only used if 
     * image is unavailable).  If you wish to use a given color, set this value to zero
     * and set the background of the view to the desired color
     * @param context Application context
     */
    public void configure(String url, int placeholderResourceId, Context context) {

        Log.i(TAG, "configuring CacheImageview url/path = " + url);
        
        // Null, empty, or the text "null" clears the image and is stored as the current URL. A
        // later real URL therefore always loads; no placeholder is shown here.
        if(url == null || url.equals("null") || url.length() == 0){
        	setImageBitmap(null);
        	mURL=url;
        	return;
        }
        // Load the differences
        if (url != null && mURL != null && mURL.equals(url)) {
            // Nothing to do
            return;
        }
        // Reached only for a new URL. Repeating the current one returns early, so a recycled row
        // with the same image does no work.
        mURL = url;
        mPlaceholderResourceId = placeholderResourceId;

        // If we're already in the cache, load here and now...
        File image = SignalCache.get().getCacheFile(mURL, this);
        // If the file is missing, only the placeholder shows here, and onFileAvailable sets the
        // image later.
        if (image != null && SignalCache.get().cacheFileExists(mURL)) {

        	// A file that fails to decode falls back to the placeholder. With no placeholder, the
        	// current image stays.
        	Drawable dr = BitmapDrawable.createFromPath(image.getAbsolutePath());
            if (dr != null) {
                this.setImageDrawable(dr);
            }
            else if (mPlaceholderResourceId != 0) {
                setImageResource(mPlaceholderResourceId);
            }
        }
        // ..and anything else, just show the placeholder
        else if (mPlaceholderResourceId != 0) {
            setImageResource(mPlaceholderResourceId);
        }


        // Otherwise the cache will notify us
    }
    

    
    /**
     * Called whenever the sonic cache downloads an image.  Will be called
     * on the main UI thread
     */
    @Override
    public void onFileAvailable(String url, File file) {

        // Just in case...
        if (!url.equals(mURL)) {
            // Callbacks for a URL this view no longer shows are dropped, for example after a
            // recycled row was reconfigured.
            Log.d(TAG, "Sent a notification for an image i don't care about: " + url);
            return;
        }

        // The file is already on disk by now, set it
        Drawable dr = BitmapDrawable.createFromPath(file.getAbsolutePath());
        if (dr != null) {
            this.setImageDrawable(dr);
        }
        else if (mPlaceholderResourceId != 0) {
            this.setImageResource(mPlaceholderResourceId);
        }
    }
    
    @Override
    public void onFileFailed(String url, String message, Exception e) {
        // Failures only log; whatever the view shows stays.
        Log.d(TAG, "Failed to download file: " + url);
    }


    
}
