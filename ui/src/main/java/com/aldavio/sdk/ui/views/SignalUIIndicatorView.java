/*
 * Indicator view that opens the SDK content navigator when tapped.
 */
package com.aldavio.sdk.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.aldavio.sdk.ui.SignalUI;

public class SignalUIIndicatorView extends SignalIndicatorView implements View.OnClickListener {
    private static final String TAG = "SonicIndicatorView";

    public SignalUIIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SignalUIIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignalUIIndicatorView(Context context) {
        super(context);
    }

    @Override
    protected void configure() {
        // The parent's configuration runs first, then the view registers itself as its own click
        // listener.
        super.configure();
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Passes the view's own context to the navigator.
        SignalUI.get().showContentNavigator(getContext());
    }

}
