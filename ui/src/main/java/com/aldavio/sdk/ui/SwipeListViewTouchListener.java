package com.aldavio.sdk.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aldavio.sdk.ui.anim.ViewModifier;

/**
 * Touch listener impl for the ListView to add swipe interactions.
 *
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {
	private static final String TAG = "SwipeListViewTouchListener";
	private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    private ViewModifier mViewModifier;

    // Fixed properties
    private ListView mListView;
    private DismissCallbacks mCallbacks;
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;

    /**
     * The callback interface used by SwipeListViewTouchListener to inform its client
     * about a successful dismissal of one or more list item positions.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

        /**
         * Called when the user has indicated they she would like to dismiss one or more list item
         * positions.
         *
         * @param listView               The originating {@link ListView}.
         * @param reverseSortedPositions An array of positions to dismiss.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        /**
         * Called when the user selects a ListView item
         */
        void onClick(ListView listView, int position);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView The list view whose items should be dismissable.
     * @param callbacks The callback to trigger when the user has indicated that she would like to
     *                  dismiss one or more list items.
     */
    public SwipeListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        // 16 times the platform minimum, so only a deliberate flick dismisses a row without
        // dragging past half its width. A 50 px/s default becomes 800 px/s.
        this.mMinFlingVelocity = ViewConfiguration.get(listView.getContext()).getScaledMinimumFlingVelocity() * 16;
        this.mMaxFlingVelocity = ViewConfiguration.get(listView.getContext()).getScaledMaximumFlingVelocity();
        // Milliseconds used when a cancelled row slides back to center.
        this.mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.mListView = listView;
        this.mCallbacks = callbacks;
        this.mViewModifier = new ViewModifier();

        // Reset any active sliders
        recenterChildren();
    }

    /**
     * Enables or disables (pauses or resumes) clickey-swipey on the view.
     */
    public void setEnabled(boolean enabled) {
        this.mPaused = !enabled;
    }

    /**
     * Reset all of the view's translations to recenter them
     */
    public void recenterChildren() {
        // Only currently attached children are reset.
        final int visibleCount = this.mListView.getChildCount();

        View child;
        for (int i = 0; i < visibleCount; ++i) {
            child = this.mListView.getChildAt(i);

            this.mViewModifier.setTranslationX(child, 0);
            this.mViewModifier.setAlpha(child, 1);
        }
    }

    /**
     * Returns an {@link AbsListView.OnScrollListener} to be added to the {@link
     * ListView} using {@link ListView#setOnScrollListener(AbsListView.OnScrollListener)}.
     * If a scroll listener is already assigned, the caller should still pass scroll changes through
     * to this listener. This will ensure that this {@link SwipeListViewTouchListener} is
     * paused during list view scrolling.
     *
     * @see SwipeListViewTouchListener
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Swipes are disabled only while the user drags the list. Flinging or idle scroll
                // states re-enable them.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any width below 2 means the list had not been measured yet. The width is read again on
        // each touch until a usable value arrives.
        if (this.mViewWidth < 2) {
            this.mViewWidth = this.mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Don't do anything if we're paused!
                if (this.mPaused) {
                    return false;
                }

                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                int childCount = this.mListView.getChildCount();
                int[] listViewCoordinates = new int[2];

                // Find the bounds of the listview
                this.mListView.getLocationOnScreen(listViewCoordinates);

                // Translate the touch point
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];

                View child;
                for (int i = 0; i < childCount; ++i) {
                    child = this.mListView.getChildAt(i);
                    child.getHitRect(rect);

                    if (rect.contains(x, y)) {
                        this.mDownView = child;
                        break;
                    }
                }

                if (this.mDownView != null) {
                    this.mDownX = motionEvent.getRawX();
                    this.mDownPosition = this.mListView.getPositionForView(this.mDownView);

                    // The velocity tracker exists only for dismissable rows. A null tracker is
                    // what makes MOVE, UP and CANCEL ignore the gesture.
                    if (this.mCallbacks.canDismiss(this.mDownPosition)) {
                        this.mVelocityTracker = VelocityTracker.obtain();
                        this.mVelocityTracker.addMovement(motionEvent);

                    } else {
                        // Clicked or cannot delete
                        this.mDownView = null;
                    }
                }

                // The DOWN is still forwarded so clicks and highlighting keep working. Returning
                // true keeps the rest of the gesture coming here.
                view.onTouchEvent(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (this.mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - this.mDownX;
                this.mVelocityTracker.addMovement(motionEvent);
                // 1000 gives pixels per second, the same unit as the fling limits.
                this.mVelocityTracker.computeCurrentVelocity(1000);
                
                float velocityX = this.mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(this.mVelocityTracker.getYVelocity());

                boolean dismiss = false;
                boolean dismissRight = false;

                // Integer half width: with a 1080 px list, a drag over 540 px dismisses regardless
                // of speed.
                if (Math.abs(deltaX) > this.mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;

                } else if (this.mMinFlingVelocity <= absVelocityX && absVelocityX <= this.mMaxFlingVelocity && absVelocityY < absVelocityX) {
                    // A fling dismisses only when it points the same way as the drag. Flicking
                    // back toward the center cancels.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }

                if (dismiss) {
                    // The row is not animated out here. The callback must update the list and
                    // recenter the rows.
                    this.mCallbacks.onDismiss(this.mListView, new int[]{this.mDownPosition});

                } else {
                    // cancel
                    this.mViewModifier.animate(this.mDownView, 0, 1, this.mAnimationTime);
                }

                // Return to idle: the tracker is recycled once, then nulled so later events see no
                // active gesture.
                this.mVelocityTracker.recycle();
                this.mVelocityTracker = null;
                this.mDownX = 0;
                this.mDownView = null;
                this.mDownPosition = AdapterView.INVALID_POSITION;
                this.mSwiping = false;

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Pausing mid-gesture freezes the row where it is. The tracker stays alive until
                // UP or CANCEL.
                if (this.mVelocityTracker == null || this.mPaused) {
                    break;
                }

                this.mVelocityTracker.addMovement(motionEvent);

                float deltaX = motionEvent.getRawX() - mDownX;

                // Past the touch slop the gesture becomes a swipe and stays one until it ends,
                // even if the finger returns within the slop.
                if (Math.abs(deltaX) > this.mSlop) {
                    this.mSwiping = true;
                    this.mListView.requestDisallowInterceptTouchEvent(true);
                    
                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Same pointer index bits, but with the action replaced by CANCEL so the list
                    // drops its pressed state.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    this.mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (this.mSwiping) {
                    this.mViewModifier.setTranslationX(this.mDownView, deltaX);

                    // Alpha fades at twice the drag ratio, clamped to 0.15..1. Width 1000 and
                    // delta 300 give 1 - 0.6 = 0.4. From 425 px onward it stays at 0.15.
                    this.mViewModifier.setAlpha(this.mDownView, Math.max(0.15f, Math.min(1f, 1f - ((2 * Math.abs(deltaX)) / this.mViewWidth))));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (this.mVelocityTracker == null) {
                    break;
                }
                
                if (this.mDownView != null) {
                    // Cancel the slide and re-center the list view
                    this.mViewModifier.animate(this.mDownView, 0, 1, this.mAnimationTime);
                }
                
                this.mVelocityTracker.recycle();
                this.mVelocityTracker = null;
                this.mDownX = 0;
                this.mDownView = null;
                this.mDownPosition = AdapterView.INVALID_POSITION;
                this.mSwiping = false;
                break;
            }
        }

        return false;
    }

    private void dismiss(View view, final int position, boolean dismissRight) {
        if (view == null) {
            this.mCallbacks.onDismiss(this.mListView, new int[]{position});
        }
    }

    private View getViewForPosition(int position) {
        final int index = position - (this.mListView.getFirstVisiblePosition() - this.mListView.getHeaderViewsCount());

        return (index >= 0 && index < this.mListView.getChildCount()) ? this.mListView.getChildAt(index) : null;
    }

    /**
     * Drops any gesture in progress and recenters visible rows. The navigator calls this from
     * onResume.
     */
    public void reset() {
        if (this.mVelocityTracker != null) {
            this.mVelocityTracker.recycle();
        }

        this.mVelocityTracker = null;
        this.mDownX = 0;
        this.mDownView = null;
        this.mDownPosition = AdapterView.INVALID_POSITION;
        this.mSwiping = false;

        recenterChildren();
    }
}
