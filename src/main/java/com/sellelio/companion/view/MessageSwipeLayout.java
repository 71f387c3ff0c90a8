/*
 * Wraps SwipeRefreshLayout so a sideways swipe reports a category step, while vertical drags keep
 * pull-to-refresh and child scrolling. dispatchTouchEvent classifies each single-pointer gesture
 * once, from its first movement past the touch slop. A horizontal result makes the layout
 * intercept and consume the rest of the gesture. onTouchEvent then reports the direction on
 * release if the travel is long enough.
 */
package com.sellelio.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MessageSwipeLayout extends SwipeRefreshLayout {
    /**
     * delta is 1 for a leftward swipe and -1 for a rightward one.
     */
    public interface OnCategorySwipe { void onSwipe(int delta); }

    private final int slop;
    private OnCategorySwipe listener;
    private float startX;
    private float startY;
    private boolean horizontal;
    private boolean vertical;
    private boolean cancelled;

    public MessageSwipeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnCategorySwipe(OnCategorySwipe listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            horizontal = false;
            vertical = false;
            cancelled = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger cancels the gesture: there is no further classification and no swipe
            // report.
            cancelled = true;
        } else if (action == MotionEvent.ACTION_MOVE
                && !cancelled && !horizontal && !vertical) {
            float dx = Math.abs(event.getX() - startX);
            float dy = Math.abs(event.getY() - startY);
            // Horizontal needs more than the slop and more than 1.4 times the vertical travel.
            // With slop 8, dx 20 and dy 10 counts as horizontal, while dx 12 and dy 10 falls
            // through and counts as vertical.
            if (dx > slop && dx > dy * 1.4f) {
                horizontal = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (dy > slop) {
                vertical = true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // Children cannot block interception until the gesture is classed vertical, so a
        // horizontal swipe can still be taken over from them.
        if (disallow && !vertical) return;
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return horizontal || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!horizontal) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - startX;
            // The minimum travel is the larger of three slops and 48dp; at slop 8 and density 2
            // that is 96 px.
            int threshold = Math.max(slop * 3,
                    FeatureUi.dp(getContext(), 48));
            if (!cancelled && Math.abs(dx) > threshold && listener != null) {
                listener.onSwipe(dx < 0 ? 1 : -1);
            }
            // Lets the parent intercept again once the horizontal gesture ends, whether or not a
            // swipe was reported.
            getParent().requestDisallowInterceptTouchEvent(false);
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }
}
