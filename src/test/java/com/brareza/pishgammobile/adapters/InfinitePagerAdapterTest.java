/*
 * Checks that InfinitePagerAdapter presents a finite PagerAdapter as an endless one. Virtual
 * positions fold back onto real pages, and the count becomes unbounded only when there is more
 * than one page.
 */
package com.brareza.pishgammobile.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InfinitePagerAdapterTest {

    /**
     * Records each position it is asked to build and returns that position as the page object, so
     * the test can see which real page each virtual position became.
     */
    private static class Pages extends PagerAdapter {
        final int count;
        final List<Integer> asked = new ArrayList<>();

        Pages(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            asked.add(position);
            return position;
        }
    }

    @Test
    public void virtualPositionsWrapOntoTheRealPages() {
        Pages pages = new Pages(3);
        InfinitePagerAdapter adapter = new InfinitePagerAdapter(pages);
        ViewGroup container = new FrameLayout(RuntimeEnvironment.getApplication());
        // With 3 real pages, virtual positions 0, 4 and 3002 are expected to reach real pages 0, 1
        // and 2, each being the remainder after dividing by 3.
        adapter.instantiateItem(container, 0);
        adapter.instantiateItem(container, 4);
        adapter.instantiateItem(container, 3 * 1000 + 2);
        assertEquals(Integer.valueOf(0), pages.asked.get(0));
        assertEquals(Integer.valueOf(1), pages.asked.get(1));
        assertEquals(Integer.valueOf(2), pages.asked.get(2));
        assertEquals(3, adapter.getRealCount());
    }

    @Test
    public void aSinglePageDoesNotWrap() {
        // A single page keeps a count of 1, while two pages already report Integer.MAX_VALUE.
        assertEquals(1, new InfinitePagerAdapter(new Pages(1)).getCount());
        assertEquals(Integer.MAX_VALUE, new InfinitePagerAdapter(new Pages(2)).getCount());
    }
}
