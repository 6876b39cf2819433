package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.adapters.InfinitePagerAdapter;

/**
 * Row of dots, one per real page of a ViewPager, with the current page's dot filled. Dots are laid
 * out left to right whatever the layout direction, in the same order as the pager's pages.
 */
public class CircleIndicator extends LinearLayout {

    private static final int DOT_SIZE_DP = 6;
    private static final int DOT_MARGIN_DP = 3;
    private static final int COLOR_SELECTED = 0xFFFFFFFF;
    private static final int COLOR_NORMAL = 0x80FFFFFF;
    private static final int COLOR_STROKE = 0x66000000;

    private int realCount;

    public CircleIndicator(Context context) {
        super(context);
        init();
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
    }

    /**
     * Builds one dot per real page of the pager's adapter (set the adapter first) and follows page
     * changes from then on.
     */
    public void setViewPager(ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof InfinitePagerAdapter) {
            realCount = ((InfinitePagerAdapter) adapter).getRealCount();
        } else {
            realCount = adapter == null ? 0 : adapter.getCount();
        }

        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(DOT_SIZE_DP * density);
        int margin = Math.round(DOT_MARGIN_DP * density);
        for (int i = 0; i < realCount; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(params);
            addView(dot);
        }
        // An InfiniteViewPager already reports the real position here.
        selectDot(viewPager.getCurrentItem());

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Listeners receive virtual positions from an infinite adapter.
                selectDot(position);
            }
        });
    }

    private void selectDot(int position) {
        if (realCount == 0) {
            return;
        }
        int selected = position % realCount;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == selected ? COLOR_SELECTED : COLOR_NORMAL);
            circle.setStroke(Math.max(1, Math.round(density / 2)), COLOR_STROKE);
            getChildAt(i).setBackground(circle);
        }
    }
}
