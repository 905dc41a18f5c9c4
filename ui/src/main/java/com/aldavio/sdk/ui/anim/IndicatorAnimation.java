/*
 * Builds the indicator's blink: alpha goes from 1 to 0.2 over 250 ms, and REVERSE with one repeat
 * brings it back over another 250 ms, so one run lasts 500 ms and ends fully opaque.
 */
package com.aldavio.sdk.ui.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The indicator's flash: a fresh animation each call, since the caller sets its own listener.
 */
public class IndicatorAnimation {

    private static final long FADE_MILLIS = 250;

    /** Fades the view out to faint and back in once. */
    public static Animation fadeInAndOut() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
        animation.setDuration(FADE_MILLIS);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        return animation;
    }
}
