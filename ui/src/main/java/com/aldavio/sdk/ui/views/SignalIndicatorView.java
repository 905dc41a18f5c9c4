/*
 * Shows an indicator icon that flashes once when a signal-heard or custom-payload broadcast
 * arrives. It also shows a badge with the number of active activations, refreshed on activation
 * broadcasts. Every constructor calls configure, which builds the image view and the badge around
 * it. Both receivers are registered in onAttachedToWindow and removed in onDetachedFromWindow, so
 * updates arrive only while the view is attached.
 */
package com.aldavio.sdk.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.ui.anim.IndicatorAnimation;
import com.aldavio.sdk.ui.internal.SignalResources;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

public class SignalIndicatorView extends FrameLayout {
    private static final String TAG = "SignalIndicatorView";
    
    /**
     * All three names point to the same drawable, and configure loads only the ON one.
     */
    private static final String DRAWABLE_INDICATOR_ON      = "signal_indicator";
    private static final String DRAWABLE_INDICATOR_OFF     = "signal_indicator";
    private static final String DRAWABLE_INDICATOR_PRESSED = "signal_indicator";
    
    private Context mContext;
    
    /**
     * Also serves in configure as the marker that the image view has already been built.
     */
    private Drawable mDrawableOn = null;
    
    /**
     * Non-null exactly while a flash animation is running; mFlashListener clears it when the
     * animation ends.
     */
    private Animation mAnimation = null;
    
    private BadgeView badgeView;
    private ImageView imageView;
    /**
     * Stored inverted, so the default false leaves the badge enabled.
     */
    private boolean badgeDisabled;
  
    
    private BroadcastReceiver mSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            flash();
        }
    };
    
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadgeView();
        }
    };
    
    
    public SignalIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Each constructor stores the context before configure, because configure builds child
        // views with it.
        configure();
    }

    public SignalIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        configure();
    }
    
    public SignalIndicatorView(Context context) {
        super(context);
        mContext = context;
        configure();
    }
    
    
    public boolean isFlashing() {
        return (mAnimation != null);
    }
    
    public ImageView getImageView(){
    	return imageView;
    }
    
    /**
     * A flash requested while one is running is dropped rather than restarted; two broadcasts in
     * quick succession produce a single flash.
     */
    public void flash() {
        if (mAnimation != null) {
            Log.v(TAG, "Already flashing");
            return;
        }
        mAnimation = IndicatorAnimation.fadeInAndOut();
        mAnimation.setAnimationListener(mFlashListener);
        startAnimation(mAnimation);
    }
    
    public void setBadgeEnabled(boolean badgeEnabled){
        // Takes effect at once by recounting and showing or hiding the badge.
        badgeDisabled = !badgeEnabled;
        updateBadgeView();
    }
    
    public void setBadgeColor(int argb){
        // configure builds badgeView in every constructor, so this guard matters only if that
        // never happened.
        if(badgeView == null)return;
        badgeView.setBadgeBackgroundColor(argb);
    }
    
    public int getBadgeColor(){
        // -1 is also the int value of opaque white, so a caller cannot tell this result from a
        // real white badge.
        if(badgeView == null)return -1;
        return badgeView.getBadgeBackgroundColor();
    }
    
    public void setBadgeMargin(int horizontal, int vertical){
        if(badgeView == null)return;
        badgeView.setBadgeMargin(horizontal, vertical);
    }
    
    
    protected void configure() {
        Log.d(TAG, "configure() ");
        // Get resources
        //GET DRAWABLEs
        if(mDrawableOn == null){
            // The null checks make configure safe to call again without adding a second image view
            // or badge.
            SignalUIInternal internal = SignalUIInternal.getInternal();
            SignalResources resources = internal.getResources();
            resources.confirmResourcesExist(DRAWABLE_INDICATOR_ON, DRAWABLE_INDICATOR_OFF, DRAWABLE_INDICATOR_PRESSED);

            mDrawableOn = getResources().getDrawable(resources.getResourceDrawable(DRAWABLE_INDICATOR_ON));   
            
            imageView = new ImageView(mContext);
            imageView.setImageDrawable(mDrawableOn);
            // Padding values are in pixels.
            imageView.setPadding(5, 5, 5, 5);
            addView(imageView);
        }
     
        if(badgeView == null){
            badgeView = new BadgeView(mContext, imageView);
            updateBadgeView();
        }

    }
    
    private void updateBadgeView(){
        if(badgeView == null)return;
        // Counts every active activation, not only the URL_CONTENT ones the list shows. For
        // example, 12 shows "9+", 3 shows "3", and 0 or a disabled badge hides it.
        final int n = Signal.get().getAllActiveActivations().size();
        if(n>0 && !badgeDisabled){
            if(n>9){
                badgeView.setText("9+");
            } else { 
                badgeView.setText(String.valueOf(n));
            }
            // Margin and black background are reset on every update, so values from setBadgeColor
            // or setBadgeMargin last only until the next broadcast or setBadgeEnabled call.
            badgeView.setBadgeMargin(0, 0);
            badgeView.setBadgeBackgroundColor(Color.parseColor("#000000"));
            badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeView.show();
        } else {
            badgeView.hide();
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aldavio.sdk.ACTION_SIGNAL_HEARD_INTENT");
        filter.addAction("com.aldavio.sdk.ACTION_CUSTOM_PAYLOAD_RECEIVED");
        // The receivers are registered here and unregistered in onDetachedFromWindow, so each
        // attach is paired with one detach.
        mContext.registerReceiver(mSignalReceiver, filter);
        
        IntentFilter badgeFilter = new IntentFilter();
        badgeFilter.addAction("com.aldavio.sdk.ACTION_ACTIVATION_DEACTIVATED");
        badgeFilter.addAction("com.aldavio.sdk.ACTION_ACTIVATIONS_RECEIVED");
        mContext.registerReceiver(badgeReceiver, badgeFilter);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mSignalReceiver);
        mContext.unregisterReceiver(badgeReceiver);
    }

    
    private Animation.AnimationListener mFlashListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.v(TAG, "Animation ended");
            // Clearing this lets the next flash() start a new animation.
            mAnimation = null;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }
        
    };

}
