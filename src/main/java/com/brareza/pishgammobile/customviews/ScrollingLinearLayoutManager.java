package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * LinearLayoutManager whose smoothScrollToPosition takes about the given duration (ms) however far
 * the target is. A duration of 0 or less jumps without animation.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

    private final int duration;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        View firstVisibleChild = recyclerView.getChildAt(0);
        if (duration <= 0 || firstVisibleChild == null) {
            scrollToPosition(position);
            return;
        }
        int itemSize = getOrientation() == VERTICAL ? firstVisibleChild.getHeight() : firstVisibleChild.getWidth();
        int currentPosition = recyclerView.getChildLayoutPosition(firstVisibleChild);
        // Estimated distance, taking all items to be the size of the first visible one.
        int distance = Math.abs(currentPosition - position) * itemSize;
        FixedTimeScroller scroller = new FixedTimeScroller(recyclerView.getContext(), distance, duration);
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /**
     * Spreads the duration over the estimated distance, so each pixel takes duration/distance ms.
     */
    static class FixedTimeScroller extends LinearSmoothScroller {

        private final float distance;
        private final float duration;

        FixedTimeScroller(Context context, int distance, int duration) {
            super(context);
            this.distance = Math.max(1, distance);
            this.duration = duration;
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            return Math.max(1, (int) Math.ceil(duration * dx / distance));
        }
    }
}
