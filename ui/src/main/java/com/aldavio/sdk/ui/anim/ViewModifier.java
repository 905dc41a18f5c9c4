/*
 * Applies translation and alpha changes to a View through reflection, either at once or as a timed
 * animation via the view's property animator. The constructor resolves every needed method once.
 * If any lookup throws, supported stays false and every public method silently does nothing.
 * Reflection errors during a call are printed and swallowed, so callers never see an exception.
 */
package com.aldavio.sdk.ui.anim;

import android.view.View;

import com.aldavio.sdk.core.internal.util.Log;

import java.lang.reflect.Method;

public class ViewModifier {

    private static final String TAG = "ViewModifier";

    private Method mAnimate = null;
    private Method mSetTranslationX = null;
    private Method mSetAlpha = null;

    private Method mAnimateTranslationX = null;
    private Method mAnimateAlpha = null;
    private Method mAnimateDuration = null;

    /**
     * Set true only after all six method lookups succeed.
     */
    private boolean supported = false;

    public ViewModifier() {
        try {
            mAnimate = View.class.getMethod("animate", (Class<?>[])null);

            Class<?> ViewPropertyAnimator = Class.forName("android.view.ViewPropertyAnimator");

            mAnimateTranslationX = ViewPropertyAnimator.getMethod("translationX", float.class);
            mAnimateAlpha = ViewPropertyAnimator.getMethod("alpha", float.class);
            mAnimateDuration = ViewPropertyAnimator.getMethod("setDuration", long.class);

            mSetTranslationX = View.class.getMethod("setTranslationX", float.class);
            mSetAlpha = View.class.getMethod("setAlpha", float.class);

            supported = true;

        } catch(Exception e) {
            Log.v(TAG, "view animation unsupported");
            supported = false;
        }
    }

    public void animate(View v, float tx, float alpha, long duration) {
        if(supported) {
            try {
                // animate() returns one animator for the view, and translationX, alpha and
                // setDuration are all applied to that same object. For example, tx 100, alpha 0
                // and duration 300 slide the view 100 px while fading it out over 300 ms.
                Object viewPropertyAnimator = mAnimate.invoke(v);
                mAnimateTranslationX.invoke(viewPropertyAnimator, tx);
                mAnimateAlpha.invoke(viewPropertyAnimator, alpha);
                mAnimateDuration.invoke(viewPropertyAnimator, duration);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setTranslationX(View v, float tx) {
        if(supported) {
            try {
                mSetTranslationX.invoke(v, tx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setAlpha(View v, float alpha) {
        if(supported) {
            try {
                mSetAlpha.invoke(v, alpha);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
