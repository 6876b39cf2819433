package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical GridLayoutManager whose smoothScrollToPosition takes about the given duration (ms)
 * however far the target is. A duration of 0 or less jumps without animation.
 */
public class ScrollingGridLayoutManager extends GridLayoutManager {

    private final int duration;

    public ScrollingGridLayoutManager(Context context, int spanCount, int duration) {
        super(context, spanCount);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        View firstVisibleChild = recyclerView.getChildAt(0);
        if (duration <= 0 || firstVisibleChild == null) {
            scrollToPosition(position);
            return;
        }
        int currentPosition = recyclerView.getChildLayoutPosition(firstVisibleChild);
        // Estimated distance in rows, taking all rows to be the height of the first visible item.
        int rows = Math.abs(currentPosition / getSpanCount() - position / getSpanCount());
        int distance = rows * firstVisibleChild.getHeight();
        ScrollingLinearLayoutManager.FixedTimeScroller scroller = new ScrollingLinearLayoutManager.FixedTimeScroller(recyclerView.getContext(), distance, duration);
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
