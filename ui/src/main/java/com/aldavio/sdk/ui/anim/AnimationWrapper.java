/*
 * Drives either a view Animation or a frame-by-frame AnimationDrawable on one ImageView through a
 * single start/stop pair. The constructor sorts the given object once into one of three type tags,
 * and start and stop branch on that tag. An object of neither kind gets the NONE tag, so both
 * calls do nothing for it.
 */
package com.aldavio.sdk.ui.anim;

import android.graphics.drawable.AnimationDrawable;
import android.view.animation.Animation;
import android.widget.ImageView;

public class AnimationWrapper {
    private static final String ANIMATION = "AnimationAdapter::ANIMATION";
    private static final String ANIMATION_DRAWABLE = "AnimationAdapter::ANIMATION_DRAWABLE";
    private static final String NONE = "AnimationAdapter::NONE";

    /**
     * Held as Object so either kind fits; the type tag decides which cast start and stop apply.
     */
    private  Object animation = null;
    private  ImageView imageView = null;
    private  String type = NONE;

    private Animation.AnimationListener animListener = null;

    /**
     * Sole Constructor
     */
    public AnimationWrapper(Object animation, ImageView imageView) {
        this.animation = animation;
        this.imageView = imageView;
        // Classification must run before setupListener, which reads the type tag to decide whether
        // to attach the listener.
        setAnimType();
        setupListener();
    }

    private void setupListener() {
        animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        if (type == ANIMATION) {
            ((Animation) animation).setAnimationListener(animListener);
        } else if (animation instanceof Animation) {
        }
    }

    private void setAnimType() {
        // AnimationDrawable is tested first; an object matching neither test leaves type at NONE.
        if (animation instanceof AnimationDrawable) {
            type = ANIMATION_DRAWABLE;
        } else if (animation instanceof Animation) {
            type = ANIMATION;
        }
    }

    public void start() {
        if (type.equals(ANIMATION)) {
            imageView.startAnimation((Animation) animation);
        } else if (type.equals(ANIMATION_DRAWABLE)) {
            // The drawable is set on the view before it starts, so its frames are drawn in this
            // ImageView.
            imageView.setImageDrawable(((AnimationDrawable) animation));
            ((AnimationDrawable) animation).start();
        }
    }

    public void stop() {
        if (type.equals(ANIMATION)) {
            imageView.clearAnimation();
        } else if (type.equals(ANIMATION_DRAWABLE)) {
            ((AnimationDrawable) animation).stop();
        }
    }
}
