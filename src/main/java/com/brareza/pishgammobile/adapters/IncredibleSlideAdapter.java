/*
 * Shows discounted products as ViewPager slides, each with an image, title, subtitle, current and
 * struck-through old price in tomans, percent off and a remaining-time label. A Handler started in
 * the constructor runs refreshTimesRunnable every second: it lowers each item's timerEnd by one
 * and redraws the time on the page at currentPosition. The host calls setPosition as the pager
 * moves, which also redraws the neighbouring pages it passes in. Remaining time is measured
 * against serverTime, read once from the local database, and the refresh dims items whose time has
 * run out.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.IncredibleProductsItem;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

public class IncredibleSlideAdapter extends PagerAdapter implements GetPageInfo.GetInfo {

    private Context context;
    ArrayList<IncredibleProductsItem> sliderItemsList;
    private LayoutInflater inflater;
    private View mCurrentView;
    private final OnItemPrepare itemPrepare;
    private final OnItemClicked itemClicked;
    private final OnChangeTime changeTime;
    boolean loadFirstImage = true;
    /**
     * Handler() binds to the constructing thread's Looper, so the constructor must run on a thread
     * that has one, such as the main thread.
     */
    public Handler incredibleSlideItemsHandler;
    long serverTime;
    private DBHelper localDB = null;
    int currentPosition = 0;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public IncredibleSlideAdapter(Context context, ArrayList<IncredibleProductsItem> sliderItemsList, final OnItemPrepare itemPrepare, final OnItemClicked itemClicked, final OnChangeTime changeTime) {
        this.context = context;
        this.sliderItemsList = sliderItemsList;
        inflater = LayoutInflater.from(this.context);
        this.itemPrepare = itemPrepare;
        this.itemClicked = itemClicked;

        incredibleSlideItemsHandler = new Handler();
        // refreshTimesRunnable is a field initializer, which Java runs before the constructor
        // body, so it is already set when posted here. The first tick comes one second after
        // construction.
        incredibleSlideItemsHandler.postDelayed(refreshTimesRunnable, 1000);
        this.changeTime = changeTime;

        localDB = ((AppStarter) this.context.getApplicationContext()).appDB;
        // The stored value must be a number string; otherwise Long.parseLong throws
        // NumberFormatException and construction fails.
        serverTime = Long.parseLong(localDB.getInfoData(10));
        // Starts on the last slide. An empty list makes this -1.
        currentPosition = sliderItemsList.size() - 1;
    }

    @Override
    public int getCount() {
        return sliderItemsList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final IncredibleProductsItem incredibleItem = sliderItemsList.get(position);

        View myImageLayout = inflater.inflate(R.layout.incredible_item_slide_layout, container, false);
        // Tags each page by position, for example slide_incredible_item_2 for the third item, so
        // the page can be found in the pager by tag.
        myImageLayout.setTag("slide_incredible_item_" + position);
        RelativeLayout itemPage = myImageLayout.findViewById(R.id.item_page);
        final ImageView imageView = myImageLayout.findViewById(R.id.thumb_image);
        final TypefacedTextView titleText = myImageLayout.findViewById(R.id.title_txt);
        final TypefacedTextView subTitleText = myImageLayout.findViewById(R.id.subtitle_txt);

        final TypefacedTextView priceText = myImageLayout.findViewById(R.id.price_txt);
        final TypefacedTextView oldPriceText = myImageLayout.findViewById(R.id.old_price_txt);
        final TypefacedTextView offPercentText = myImageLayout.findViewById(R.id.off_percent_txt);
        final TypefacedTextView remainingTimeText = myImageLayout.findViewById(R.id.remaining_time_txt);

        // timeZone is in hours and is turned into seconds; for example 3.5 gives 12600, and the
        // cast drops any fraction. That offset is subtracted from timerEnd before the end Date is
        // built.
        int localUTCTimeZone = (int) (((AppStarter) context.getApplicationContext()).timeZone * 3600);
        Date endIncredible = new Date(incredibleItem.getTimerEnd() - localUTCTimeZone);
        long timeOff = GC.getTimeDifferent(context, endIncredible, serverTime);
        // Here a difference of exactly zero shows the finished text, while setTimeToTextView on
        // later ticks treats zero as time left.
        if (timeOff > 0)
            remainingTimeText.setText(GC.makeIncredibleTime(context, endIncredible, serverTime));
        else
            remainingTimeText.setText(context.getString(R.string.incredible_item_finish));

        titleText.setText(incredibleItem.getTitle());
        subTitleText.setText(incredibleItem.getSubTitle());
        priceText.setText(GC.toPersianMoney(incredibleItem.getPrice()) + " " + context.getResources().getString(R.string.toman));
        oldPriceText.setText(GC.toPersianMoney(incredibleItem.getOldPrice()) + " " + context.getResources().getString(R.string.toman));

        // OR-ing keeps the view's other paint flags while adding the strike-through for the old
        // price.
        oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        offPercentText.setText("%" + GC.toPersianNumber(String.valueOf(incredibleItem.getOffPercent())) + " " + context.getResources().getString(R.string.off));
        Picasso.with(context).load(incredibleItem.getImage()).into(imageView);

        itemPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked.onItemClicked(incredibleItem.getId(), incredibleItem.getTitle(), imageView);
            }
        });

        container.addView(myImageLayout);

        return myImageLayout;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentView = (View)object;
    }

    public View getViewAtPosition(int pos) {
        return mCurrentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * This is the GetPageInfo.GetInfo callback: the fetched page info goes straight to
     * GC.gotoPageByInfo with this adapter's context.
     */
    @Override
    public void getPageInfoFinished(PageInfoItem result) {
        GC.gotoPageByInfo(context, result);
    }

    public interface OnItemPrepare {
        void onItemPrepare(int position, boolean loadFirstImage);
    }

    public interface OnItemClicked {
        void onItemClicked(String productId, String productTitle, ImageView imageView);
    }

    public interface OnChangeTime {
        void onChangeTime(ArrayList<IncredibleProductsItem> incredibleProductsList, View incredibleItemLayout);
    }

    /**
     * Sets which item the per-second refresh redraws, then immediately redraws the current page
     * and the neighbour pages passed in, for example position 3 with before 2 and after 4.
     */
    public void setPosition(int position, View currentView, int before, View beforeView, int after, View afterView) {
        currentPosition = position;
        updateBeforeAfterCurrentPageTime(currentView, before, beforeView, after, afterView);
    }

    // Counts every item's timer down once a second and refreshes the visible page
    private Runnable refreshTimesRunnable = new Runnable() {
        @Override
        public void run() {

            for (IncredibleProductsItem item : sliderItemsList) {
                // Timers stop at 1, so this loop never takes one to zero or below.
                if (item.getTimerEnd() > 1)
                    item.setTimerEnd(item.getTimerEnd() - 1);
            }

            updateCurrentPageTime();

            // Reposting from inside run keeps the tick going each second until something removes
            // the callback.
            incredibleSlideItemsHandler.postDelayed(refreshTimesRunnable, 1000);
        }
    };

    public void updateCurrentPageTime() {
        // This is null until the pager reports a primary page, and then nothing is drawn. Once
        // set, the view comes from the primary page while currentPosition picks the item, so the
        // two must refer to the same slide.
        View currentView = getViewAtPosition(currentPosition);
        if (currentView != null) {
            TypefacedTextView remainingTimeText = currentView.findViewById(R.id.remaining_time_txt);
            LinearLayout itemContent = currentView.findViewById(R.id.item_content);
            setTimeToTextView(remainingTimeText, itemContent, currentPosition);
        }

    }

    /**
     * Each view may be null, so pages at either end can pass null for a missing neighbour. The
     * current view is drawn with currentPosition, not with a parameter.
     */
    public void updateBeforeAfterCurrentPageTime(View currentView, int before, View beforeView, int after, View afterView) {
        if (currentView != null) {
            TypefacedTextView remainingTimeText = currentView.findViewById(R.id.remaining_time_txt);
            LinearLayout itemContent = currentView.findViewById(R.id.item_content);
            setTimeToTextView(remainingTimeText, itemContent, currentPosition);
        }

        if (beforeView != null) {
            TypefacedTextView remainingTimeText = beforeView.findViewById(R.id.remaining_time_txt);
            LinearLayout itemContent = beforeView.findViewById(R.id.item_content);
            setTimeToTextView(remainingTimeText, itemContent, before);
        }

        if (afterView != null) {
            TypefacedTextView remainingTimeText = afterView.findViewById(R.id.remaining_time_txt);
            LinearLayout itemContent = afterView.findViewById(R.id.item_content);
            setTimeToTextView(remainingTimeText, itemContent, after);
        }

    }

    /**
     * position must be a valid index into sliderItemsList. A non-negative difference shows the
     * formatted remaining time at full opacity; a negative one shows the finished text and fades
     * the content to 0.3 alpha.
     */
    private void setTimeToTextView(TypefacedTextView remainingTimeText, LinearLayout itemContent, int position) {
        IncredibleProductsItem item = sliderItemsList.get(position);
        int localUTCTimeZone = (int) (((AppStarter) context.getApplicationContext()).timeZone * 3600);
        Date endIncredible = new Date(item.getTimerEnd() - localUTCTimeZone);
        long timeOff = GC.getTimeDifferent(context, endIncredible, serverTime);

        if (timeOff >= 0) {
            remainingTimeText.setText(GC.makeIncredibleTime(context, endIncredible, serverTime));
            itemContent.setAlpha(1);
        }
        else {
            remainingTimeText.setText(context.getString(R.string.incredible_item_finish));
            itemContent.setAlpha(0.3F);
        }
    }
}
