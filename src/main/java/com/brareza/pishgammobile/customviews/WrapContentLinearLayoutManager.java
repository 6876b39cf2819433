package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brareza.pishgammobile.customclasses.GC;

/**
 * LinearLayoutManager that survives the RecyclerView "inconsistency detected" error, raised when a
 * list changes without a matching adapter notification while it is laid out: the layout pass is
 * dropped and the next one catches up.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            GC.monitorLog("RecyclerView layout skipped: " + e.getMessage());
        }
    }
}
