/*
 * Shows wish-list products in a RecyclerView, binding each WishListItem's title, price or status
 * text and thumbnail into a WishViewHolder. Tapping a row opens ProductPage with the item's id and
 * title. Tapping its remove view starts at most one SetProductWish request at a time, with this
 * adapter as the callback. getWishStatus then drops the row through removeAt, which tells the
 * ifListEmpty listener once the last item is gone. Thumbnail heights are computed after layout and
 * cached per view mode in a two-slot array shared by all rows.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.SetProductWish;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.WishListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.WishViewHolder> implements SetProductWish.SetWish {

    /**
     * The constructor replaces this default with the caller's list, so addItems, removeAt and
     * clearAll change that list in place.
     */
    private List<WishListItem> dataList = new ArrayList<>();
    /**
     * Holds the last positive thumbnail height seen: slot 0 for the "single" category view mode
     * and slot 1 for any other mode. It is used when a row's width is not known yet.
     */
    private int[] vrticalThumbImageHeight = new int[2];
    Context context;
    public ifListEmpty onWishListEmpty;
    /**
     * While this is non-null, remove clicks are ignored; getWishStatus clears it.
     */
    SetProductWish mWishAsyncTask = null;

    public WishListAdapter(List<WishListItem> dataList, Context context, ifListEmpty listEmptyListener) {
        this.dataList = dataList;
        this.context = context;
        this.onWishListEmpty = listEmptyListener;
    }

    @Override
    public WishViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlist_item_layout, parent, false);
        return new WishViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WishViewHolder holder, final int position) {
        WishListItem listItem = dataList.get(position);

        // Add Id to ViewHolder
        holder.setId(listItem.getUniqueId());

        // Add Title to ViewHolder
        holder.setTitle(listItem.getTitle());
        holder.titleView.setText(listItem.getTitle());
        // Holders are recycled, so the old-price view and centered gravity are reset on every
        // bind. Otherwise a struck-through price from a previously bound item would stay visible.
        holder.oldPriceView.setVisibility(View.GONE);
        holder.priceView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Status 1 shows the price; statuses 2, 0, 3 and 4 each show a fixed status string
        // instead.
        if (listItem.getProductStatus() == 1) {
            holder.priceView.setText(GC.toPersianMoney(listItem.getPrice()) + " " + context.getString(R.string.toman));
            // An old price of "0" means there is none. Otherwise it is shown struck through, with
            // the currency word only in "single" mode, and the current price moves left beside it.
            if (!listItem.getOldPrice().equalsIgnoreCase("0")) {
                if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
                    holder.oldPriceView.setText(GC.toPersianMoney(listItem.getOldPrice())+" "+context.getString(R.string.toman));
                } else {
                    holder.oldPriceView.setText(GC.toPersianMoney(listItem.getOldPrice()));
                }
                holder.oldPriceView.setPaintFlags(holder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.priceView.setGravity(Gravity.LEFT);
                holder.oldPriceView.setVisibility(View.VISIBLE);
            }
        } else if (listItem.getProductStatus() == 2) {
            holder.priceView.setText(context.getString(R.string.coming_soon));
        } else if (listItem.getProductStatus() == 0) {
            holder.priceView.setText(context.getString(R.string.dont_exist));
        } else if (listItem.getProductStatus() == 3) {
            holder.priceView.setText(context.getString(R.string.madking_finished));
        } else if (listItem.getProductStatus() == 4) {
            holder.priceView.setText(context.getString(R.string.contact_for_info));
        }
        Picasso.with(context).load(listItem.getImageUrl()).into(holder.imageView);

        // Dynamic thumbnail height
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                int width = holder.imageView.getWidth();
                RelativeLayout.LayoutParams imgParam = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                // Height is the width times the third entry of the application's thumbImage array.
                // For example, width 300 with factor 1.2 gives 360, which is cached in the current
                // mode's slot.
                imgParam.height = Math.round(width * ((AppStarter)context.getApplicationContext()).thumbImage[2]);
                // A non-positive height, as from a width of 0, falls back to the last cached
                // height for this mode.
                if (imgParam.height <= 0) {
                    int pos = ((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single") ? 1 : 2;
                    imgParam.height = vrticalThumbImageHeight[pos - 1];

                } else {
                    int pos = ((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single") ? 1 : 2;
                    vrticalThumbImageHeight[pos - 1] = imgParam.height;
                }
                holder.imageView.setLayoutParams(imgParam);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<WishListItem> dataListItem) {
        dataList.addAll(dataListItem);
        notifyDataSetChanged();
    }

    /**
     * After removing the row, every row from position onward is rebound so the shifted rows carry
     * their new positions. Reaching zero items notifies the ifListEmpty listener.
     */
    public void removeAt(int position) {
        dataList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, dataList.size());
        if (dataList.size() <= 0) {
            onWishListEmpty.onWishListEmpty();
        }
    }

    /**
     * The size is captured before clearing so the removal range covers all former rows. Unlike
     * removeAt, this does not notify the empty-list listener.
     */
    public void clearAll() {
        int prevSize = dataList.size();
        dataList.clear();
        notifyItemRangeRemoved(0, prevSize);
    }

    @Override
    public void getWishStatus(boolean result, String msg, int errorCode, int position) {
        GC.monitorLog("wished: " + result);
        if (errorCode == -1) {
            if (!result) {
                removeAt(position);
                GC.makeToast(context, context.getString(R.string.product_delete_from_wish));
            }
        } else {
            GC.makeToast(context, msg);
        }
        mWishAsyncTask = null;
    }

    // WishList ViewHolder Class
    class WishViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private String id, title;
        private TypefacedTextView titleView, removeView, priceView, oldPriceView;
        private ImageView imageView;

        WishViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            imageView = (ImageView) itemView.findViewById(R.id.thumb_image);
            removeView = (TypefacedTextView) itemView.findViewById(R.id.remove);
            priceView = (TypefacedTextView) itemView.findViewById(R.id.price);
            oldPriceView = (TypefacedTextView) itemView.findViewById(R.id.old_price);

            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request array holds the wish URL, this row's id and its adapter position
                    // as text. That position is the one getWishStatus later receives.
                    if (mWishAsyncTask == null) {
                        mWishAsyncTask = new SetProductWish(WishListAdapter.this, context);
                        mWishAsyncTask.execute(new String[]{context.getString(R.string.wish_product_url), id, String.valueOf(getAdapterPosition())});
                    } else {
                        GC.monitorLog("mWishAsyncTask is not null so Dont Run Wish Product");
                    }

                }
            });
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * A row tap passes the id and title stored by onBindViewHolder.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ProductPage.class);
            intent.putExtra("uniqueId", id);
            intent.putExtra("productTitle", title);
            context.startActivity(intent);
        }
    }

    /**
     * Implemented by the owner to react when removeAt empties the list.
     */
    public interface ifListEmpty {
        void onWishListEmpty();
    }

}
