/*
 * A rounded, coloured text label placed over a corner or the centre of another view. The
 * constructor styles the label, hides it and attaches it at once, so a badge always lives in the
 * same FrameLayout as its target. Each position or margin setter only stores its value and calls
 * applyLayout, which rewrites the badge's FrameLayout gravity and margins. show and hide toggle
 * between VISIBLE and GONE, so a hidden badge takes no space.
 */
package com.aldavio.sdk.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count label drawn over the corner of a target view. It sits in the target's parent when
 * that is a FrameLayout, otherwise the target is wrapped in one. Hidden until show().
 */
public class BadgeView extends TextView {

    /** Positions for setBadgePosition: the target's corners, or its centre. */
    private static final int POSITION_TOP_LEFT = 1;
    static final int POSITION_TOP_RIGHT = 2;
    private static final int POSITION_BOTTOM_LEFT = 3;
    private static final int POSITION_BOTTOM_RIGHT = 4;
    private static final int POSITION_CENTER = 5;

    private int mBackgroundColor = Color.RED;
    private int mPosition = POSITION_TOP_RIGHT;
    private int mHorizontalMargin;
    private int mVerticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        // Padding of 4 dp converted to pixels. At density 2.0 that is 8 px left and right, with no
        // vertical padding.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setBadgeBackgroundColor(mBackgroundColor);
        setVisibility(View.GONE);
        // Attaching comes last, so the badge already has its style and is hidden when it enters
        // the layout.
        attach(target);
    }

    private void attach(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout frame;
        if (parent instanceof FrameLayout) {
            frame = (FrameLayout) parent;
        } else {
            frame = new FrameLayout(getContext());
            if (parent != null) {
                int index = parent.indexOfChild(target);
                ViewGroup.LayoutParams params = target.getLayoutParams();
                parent.removeView(target);
                parent.addView(frame, index, params);
            }
            frame.addView(target);
        }
        // Added after the target, so the badge is drawn on top of it.
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyLayout();
    }

    private void applyLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            return;
        }
        switch (mPosition) {
            case POSITION_TOP_LEFT: params.gravity = Gravity.START | Gravity.TOP; break;
            case POSITION_BOTTOM_LEFT: params.gravity = Gravity.START | Gravity.BOTTOM; break;
            case POSITION_BOTTOM_RIGHT: params.gravity = Gravity.END | Gravity.BOTTOM; break;
            case POSITION_CENTER: params.gravity = Gravity.CENTER; break;
            // Any value that is not one of the other four positions, including POSITION_TOP_RIGHT,
            // pins the badge to the top right.
            default: params.gravity = Gravity.END | Gravity.TOP; break;
        }
        // The same horizontal margin is set on the left and the right. Only the side the gravity
        // pins to moves the badge.
        params.setMargins(mHorizontalMargin, mVerticalMargin, mHorizontalMargin, mVerticalMargin);
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setBadgePosition(int position) {
        mPosition = position;
        applyLayout();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        mHorizontalMargin = horizontal;
        mVerticalMargin = vertical;
        applyLayout();
    }

    public int getBadgeBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBadgeBackgroundColor(int argb) {
        mBackgroundColor = argb;
        // A new drawable each call. A radius of 8 dp gives 24 px at density 3.0.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        shape.setColor(argb);
        setBackground(shape);
    }
}
