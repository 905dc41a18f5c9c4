package com.aldavio.sdk.ui.views;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.aldavio.sdk.ui.anim.ViewModifier;

/**
 * Detect left or right swipes of a view and provide the
 * callback for such events.
 */
public class ProximityDialogTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    // Fixed properties
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero
                                // (presuming onTouch comes asynchronously)
    private SwipeCallbacks mCallbacks;

    private static final String TAG = "SwipeViewTouchListener";
    
    
    
    /**
     * OUTSIDE reports a touch outside the view rather than a swipe.
     */
    public enum Direction {DIRECTION_LEFT, DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_DOWN, OUTSIDE};
    
    
    public interface SwipeCallbacks {
        public void onSwipe(Direction dir);
    }

    // Mutable properties
    private boolean mPaused;
    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private ViewModifier mViewModifier = null;
    
    private View mView;

    /**
     * Constructs a new swipe touch listener for the given view.
     * 
     * @param view
     *            The view whose swipes should be detected.
     * @param callbacks
     *            The callback to trigger when the user has swiped the view.
     */
    public ProximityDialogTouchListener(View view, SwipeCallbacks callbacks) {
        // The view must be non-null. Configuration values are read once here.
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Both fling bounds are scaled by 16, so a fling counts only when far faster than usual.
        // For example, a 50 px/s minimum becomes 800 px/s.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity()*16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity() * 16;
        mAnimationTime = view.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mCallbacks = callbacks;
        mViewModifier = new ViewModifier();
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe
     * gestures.
     * 
     * @param enabled
     *            Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Returns an {@link android.widget.AbsListView.OnScrollListener} to be
     * added to a list view. If a scroll listener is already assigned, the
     * caller should still pass scroll changes through to this listener. This
     * will ensure that this {@link ProximityDialogTouchListener} is paused
     * during list view scrolling.
     * 
     * @see ProximityDialogTouchListener
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView,
                    int scrollState) {
                // Pauses detection while the list is being dragged, so vertical scrolls are not
                // taken as swipes.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        };
    }

    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Width is 0 before layout, so it is read on touch until a value of at least 2 is cached.
        if (mViewWidth < 2) {
            mViewWidth = mView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // When paused, the down is left to other handlers and no tracker starts, so the
                // rest of the gesture is ignored.
                if (mPaused) {
                    return false;
                }

                mDownX = event.getRawX();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                // Forwards the down so the view shows its pressed state. It is canceled later if
                // the gesture becomes a swipe.
                view.onTouchEvent(event);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // No tracker means the gesture began while paused or was already ended.
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // Units of 1000 give velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses regardless of speed. For example, more than
                // 200 px on a 400 px wide view.
                if (Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX
                        && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
                    // A fast fling dismisses only if it moves the same way as the net drag and is
                    // more horizontal than vertical.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }
                
                if (dismiss) {
                    mCallbacks.onSwipe(dismissRight ? Direction.DIRECTION_RIGHT : Direction.DIRECTION_LEFT);
                }
                else {
                    // Not dismissed, so the view is animated back over the short system animation
                    // time.
                    mViewModifier.animate(view, 0, 1, mAnimationTime);
                }
                
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = null;
                mDownX = 0;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }

                // cancel
                mViewModifier.animate(view, 0, 1, mAnimationTime);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownX = 0;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                // Once past touch slop, the touch stays a swipe until up or cancel resets
                // mSwiping.
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;

                    // Cancel the view's own touch handling (un-highlighting it)
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // A copy turned into a cancel, keeping the pointer index in the action bits.
                    cancelEvent
                            .setAction(MotionEvent.ACTION_CANCEL
                                    | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    
                    view.onTouchEvent(cancelEvent);
                    // The obtained copy has to be recycled.
                    cancelEvent.recycle();

                }

                if (mSwiping) {
                    mViewModifier.setTranslationX(view, deltaX);
                    
                    // Fade only when sliding to the left
                    float alpha = 1.0f;
                    if (deltaX < 0) {
                        // Rightward drags stay opaque. For example, on a 400 px view a 100 px left
                        // drag gives alpha 0.5, and at 170 px or more it stays at 0.15.
                        alpha = Math.max(0.15f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth));
                    }
                    mViewModifier.setAlpha(view, alpha);
                    
                    return true;
                }
                // Moves are consumed even within slop, so the gesture keeps coming to this
                // listener.
                return true;
            }
            
            case MotionEvent.ACTION_OUTSIDE:{
                // a touch outside this view
                mCallbacks.onSwipe(Direction.OUTSIDE);
                return true;
            }
        }
        return false;
    }

}
