/*
 * Lists discounted products as thumbnails with price, old price and discount percent, and reports
 * taps with the product's id, title and image view. Alongside the list it runs a once-per-second
 * countdown on a Handler. Each tick decrements the first product's timer, compares the resulting
 * end time with a server time read from the local database at construction, and asks
 * IncredibleThumbInterface to refresh the shown time until that difference turns negative. Only
 * the first item of mDataSet drives the countdown, so the list must hold at least one item when
 * the first tick runs.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.ImageHelper;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.IncredibleProductsItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ThumbIncredibleAdapter extends RecyclerView.Adapter {

    private ArrayList<IncredibleProductsItem> mDataSet;
    Context context;
    IncredibleThumbInterface incredibleThumbInterface;
    /**
     * Bound to the constructing thread's looper; it carries the countdown runnable.
     */
    public Handler incredibleThumbItemsHandler;
    private DBHelper localDB = null;
    /**
     * Parsed once in the constructor from local info entry 10 as a long, so that entry must hold a
     * number.
     */
    long serverTime;

    private final OnItemClicked itemClicked;

    //interface to call refreshTime in adapter
    public interface IncredibleThumbInterface {
        void incredibleThumbRefreshTime(IncredibleProductsItem item);
    }

    //constructor
    public ThumbIncredibleAdapter(ArrayList<IncredibleProductsItem> mDataSet, Context context, IncredibleThumbInterface incredibleThumbInterface, OnItemClicked itemClicked) {
        this.context = context;
        this.mDataSet = mDataSet;

        incredibleThumbItemsHandler = new Handler();
        // The first tick runs 1 ms after construction and later ticks reschedule themselves;
        // refreshTimesRunnable is already set here because field initializers run before the
        // constructor body.
        incredibleThumbItemsHandler.postDelayed(refreshTimesRunnable, 1);

        this.incredibleThumbInterface = incredibleThumbInterface;
        localDB = ((AppStarter) this.context.getApplicationContext()).appDB;
        serverTime = Long.parseLong(localDB.getInfoData(10));

        this.itemClicked = itemClicked;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.incredible_infinity_product_thumb, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (mDataSet != null && position >= 0 && position < mDataSet.size()) {
            viewHolder.bind(mDataSet.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    //update dataSet in new page request
    public void addItems(List<IncredibleProductsItem> newList) {
        // Appends to the list passed to the constructor and rebinds every row.
        mDataSet.addAll(newList);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TypefacedTextView titleView;
        private TypefacedTextView priceView;
        private TypefacedTextView oldPriceView;
        private TypefacedTextView offTextView;
        private ImageView imageView;
        private ImageView placeHolder;
        /**
         * id and title mirror the last bound item, so onClick reports the product the row
         * currently shows.
         */
        private String id;
        private String title;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            priceView = (TypefacedTextView) itemView.findViewById(R.id.price);
            oldPriceView = (TypefacedTextView) itemView.findViewById(R.id.old_price);
            imageView = (ImageView) itemView.findViewById(R.id.thumb_image);
            placeHolder = (ImageView) itemView.findViewById(R.id.place_holder);
            offTextView = (TypefacedTextView) itemView.findViewById(R.id.off_text);
        }

        @Override
        public void onClick(View v) {
            itemClicked.onItemClicked(id, title, imageView);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        //bind data in viewHolder items
        public void bind(final IncredibleProductsItem item) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The thumbnail width is thumbImage[0] and its height is that width times
            // thumbImage[2]; 300 and 1.2 give 300x360.
            layoutParams.width = Math.round(((AppStarter) context.getApplicationContext()).thumbImage[0]);
            layoutParams.height = Math.round(((AppStarter) context.getApplicationContext()).thumbImage[0] * (((AppStarter) context.getApplicationContext()).thumbImage[2]));
            imageView.setLayoutParams(layoutParams);

            setId(item.getId());
            setTitle(item.getTitle());
            titleView.setText(item.getTitle());
            oldPriceView.setText(GC.toPersianMoney(item.getOldPrice()));
            priceView.setText(GC.toPersianMoney(item.getPrice()) + " " + context.getString(R.string.toman));

            //discount percentage
            int newMoney = Integer.parseInt(item.getPrice());
            int oldMoney = Integer.parseInt(item.getOldPrice());
            // Discount from prices parsed as integers: a price of 80000 and an old price of 100000
            // give 100*(20000/100000) = 20.0, shown with one decimal and in Persian digits.
            float differencePercentage = 100 * ((float) (oldMoney - newMoney) / oldMoney);

            // The off_text tag chooses between a full label with the off word (tag notag) and a
            // bare percent; the tag must be set, or equals is called on null.
            if (offTextView.getTag().equals("notag")) {
                offTextView.setText(GC.toPersianNumber(String.format("%.1f", differencePercentage)) + "% " + context.getString(R.string.off));
            } else {
                offTextView.setText(GC.toPersianNumber(String.format("%.1f", differencePercentage)) + "%");
            }

            // Clears any image left on a recycled holder and shows the placeholder until the new
            // load succeeds.
            imageView.setImageBitmap(null);
            placeHolder.setVisibility(View.VISIBLE);

            if (!item.getImage().isEmpty()) {
                Picasso.with(context).load(item.getImage()).into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        placeHolder.setVisibility(View.GONE);
                        // The loaded image is replaced by a rounded-corner copy made by
                        // ImageHelper, with 5 as its corner argument.
                        Bitmap pictureBit = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        Bitmap roundBitmap = ImageHelper.getRoundedCornerBitmap(pictureBit, 5);
                        imageView.setImageBitmap(roundBitmap);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

    //interface to send item clicks
    public interface OnItemClicked {
        void onItemClicked(String id, String title, ImageView thumbImage);
    }

    //check for time difference each second, start with on create in adapter
    private Runnable refreshTimesRunnable = new Runnable() {
        @Override
        public void run() {
            IncredibleProductsItem firstItem = mDataSet.get(0);
            long myTimerEnd = firstItem.getTimerEnd();
            // Each tick lowers the timer by one, but only while it is above 1.
            if (myTimerEnd > 1) {
                firstItem.setTimerEnd(firstItem.getTimerEnd() - 1);
            }
            // The end date subtracts timeZone hours times 3600 from the timer value; a timeZone of
            // 3.5 gives 12600.
            Date endIncredible = new Date(firstItem.getTimerEnd() - (int) (((AppStarter) context.getApplicationContext()).timeZone * 3600.0));
            long timeOff = GC.getTimeDifferent(context, endIncredible, serverTime);
            // A negative difference ends the countdown, since nothing posts the runnable again;
            // otherwise the listener refreshes and the next tick is posted a second later.
            if (timeOff < 0) {
                //here time is end
            } else {
                //here time can refresh
                incredibleThumbInterface.incredibleThumbRefreshTime(firstItem);
                incredibleThumbItemsHandler.postDelayed(refreshTimesRunnable, 1000);
            }
        }
    };
}
