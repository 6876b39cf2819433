package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.brareza.pishgammobile.adapters.InfinitePagerAdapter;

/**
 * ViewPager for an InfinitePagerAdapter. getCurrentItem and setCurrentItem speak in real positions
 * (indexes of the wrapped adapter); inside, the pager starts in the middle of the virtual range so
 * it can be paged both ways. With any other adapter it behaves as a plain ViewPager. Page change
 * listeners still receive virtual positions.
 */
public class InfiniteViewPager extends ViewPager {

    /**
     * Number of whole rounds of real pages placed before the start position.
     */
    private static final int START_ROUNDS = 1000;

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        int realCount = getRealCount();
        if (realCount > 1) {
            super.setCurrentItem(realCount * START_ROUNDS, false);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    /**
     * Moves to the virtual page of the given real position that lies in the current round.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int realCount = getRealCount();
        if (realCount > 1) {
            int virtual = super.getCurrentItem();
            item = virtual - virtual % realCount + item % realCount;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        int realCount = getRealCount();
        if (realCount > 1) {
            return super.getCurrentItem() % realCount;
        }
        return super.getCurrentItem();
    }

    public void goNext() {
        super.setCurrentItem(super.getCurrentItem() + 1, true);
    }

    public void goPrior() {
        super.setCurrentItem(super.getCurrentItem() - 1, true);
    }

    /**
     * Pages of the wrapped adapter; 0 when there is no InfinitePagerAdapter, so no position is
     * translated.
     */
    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) adapter).getRealCount();
        }
        return 0;
    }
}
