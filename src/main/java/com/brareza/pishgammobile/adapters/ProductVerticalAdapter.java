/*
 * Binds product items into RecyclerView rows, inflating one of two row layouts depending on
 * whether the application-wide categoryViewStatus is "single" or "double". Each bind sizes the
 * thumbnail from the application's thumbImage values, sets the title and a price text chosen by
 * product status, and loads the image with Picasso, hiding the placeholder once the image arrives.
 * The holder keeps the bound item's id and title, so a row tap hands the current item to
 * OnThumbClickInterface along with the image view. The constructor's context must have an
 * AppStarter application context, because it is cast to AppStarter on every create and bind.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.ImageHelper;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.ProductVerticalItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductVerticalAdapter extends RecyclerView.Adapter<ProductVerticalAdapter.MyViewHolder> {

    Context context;
    public showRecycler delegate = null;
    public OnThumbClickInterface onThumbClickInterface;

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;
        // The layout is fixed when a holder is created, so recycled holders keep the layout they
        // were inflated with.
        if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_product_item1, parent, false);
        } else if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("double")) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_product_item2, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // The cast needs the thumbnail's parent to be a RelativeLayout in both row layouts. Width
        // is thumbImage[0] and height is thumbImage[0] times the ratio in thumbImage[2], so 300
        // and 1.5 give a 300 by 450 image.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        layoutParams.width = Math.round(((AppStarter) context.getApplicationContext()).thumbImage[0]);
        layoutParams.height = Math.round(((AppStarter) context.getApplicationContext()).thumbImage[0] * ((AppStarter) context.getApplicationContext()).thumbImage[2]);

        holder.imageView.setLayoutParams(layoutParams);

        final ProductVerticalItem item = verticalList.get(position);

        // Id and title are stored on the holder so that onClick reports whichever item this
        // recycled row shows now.
        holder.setId(item.getUniqueId());
        holder.setTitle(item.getTitle());
        holder.titleView.setText(item.getTitle());

        // Both resets run on every bind because holders are reused, and a struck-through old price
        // from an earlier item would otherwise stay visible.
        holder.oldPriceView.setVisibility(View.GONE);
        holder.priceView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Status 1 shows a price and statuses 0, 2, 3 and 4 each show a fixed string resource in
        // place of the price.
        if (item.getProductStatus() == 1) {
            holder.priceView.setText(GC.toPersianMoney(item.getPrice()) + " " + context.getString(R.string.toman));
            // An old price of "0" means there is no earlier price. Any other value is shown struck
            // through, with the toman suffix only in "single" mode, and the current price then
            // moves to the left.
            if (item.getOldPrice().equalsIgnoreCase("0") == false) {
                if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
                    holder.oldPriceView.setText(GC.toPersianMoney(item.getOldPrice()) + " " + context.getString(R.string.toman));
                } else {
                    holder.oldPriceView.setText(GC.toPersianMoney(item.getOldPrice()));
                }
                // OR-ing keeps the view's existing paint flags and only adds the strike-through.
                holder.oldPriceView.setPaintFlags(holder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.priceView.setGravity(Gravity.LEFT);
                holder.oldPriceView.setVisibility(View.VISIBLE);
            }
        } else if (item.getProductStatus() == 2) {
            holder.priceView.setText(context.getString(R.string.coming_soon));
        } else if (item.getProductStatus() == 0) {
            holder.priceView.setText(context.getString(R.string.dont_exist));
        } else if (item.getProductStatus() == 3) {
            holder.priceView.setText(context.getString(R.string.madking_finished));
        } else if (item.getProductStatus() == 4) {
            holder.priceView.setText(context.getString(R.string.contact_for_info));
        }

        // Clearing the bitmap stops a recycled row from briefly showing the previous item's image
        // while the new one loads.
        holder.imageView.setImageBitmap(null);

        holder.placeHolder.setVisibility(View.VISIBLE);

        // With an empty URL no load starts, a load still pending for the row's previous item is
        // cancelled, and the row keeps the cleared image and the visible placeholder.
        if (item.getImageUrl().isEmpty() == false) {

            Picasso.with(context).load(item.getImageUrl())
                    .into(holder.imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.placeHolder.setVisibility(View.GONE);

                            // In "double" mode the loaded bitmap is swapped for a copy with corner
                            // radius 5 from ImageHelper. The cast assumes Picasso has set a
                            // BitmapDrawable.
                            if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("double")) {
                                Bitmap roundedBitmap = ImageHelper.getRoundedCornerBitmap(((BitmapDrawable) holder.imageView.getDrawable()).getBitmap(), 5);
                                holder.imageView.setImageBitmap(roundedBitmap);
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            Picasso.with(context).cancelRequest(holder.imageView);
        }


        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public int getItemCount() {
        return verticalList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TypefacedTextView titleView;
        private String title;
        private TypefacedTextView priceView;
        private TypefacedTextView oldPriceView;
        private String id;
        private ImageView imageView;
        private ImageView placeHolder;
        RelativeLayout productThumb;

        public MyViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            priceView = (TypefacedTextView) itemView.findViewById(R.id.price);
            oldPriceView = (TypefacedTextView) itemView.findViewById(R.id.old_price);
            imageView = (ImageView) itemView.findViewById(R.id.thumbImage);
            placeHolder = (ImageView) itemView.findViewById(R.id.place_holder);
            productThumb = (RelativeLayout) itemView.findViewById(R.id.thumb_box);
        }

        @Override
        public void onClick(View v) {

            // Uses the id and title from the most recent onBindViewHolder for this holder.
            onThumbClickInterface.onThumbClickListener(id, title, imageView);

        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }

    private ArrayList<ProductVerticalItem> verticalList;

    /**
     * The list is kept by reference, so changes the caller makes to it show up in getItemCount and
     * later binds.
     */
    public ProductVerticalAdapter(ArrayList<ProductVerticalItem> verticalList, Context context, showRecycler callBackFromAdapter, OnThumbClickInterface onThumbClickInterface) {
        this.context = context;
        this.verticalList = verticalList;
        delegate = callBackFromAdapter;
        this.onThumbClickInterface = onThumbClickInterface;
    }

    public interface showRecycler {
        public void showRecycleView();
    }

    /**
     * Implemented by the screen that owns the adapter and called on every row tap.
     */
    public interface OnThumbClickInterface {
        void onThumbClickListener(String id, String title, ImageView imageView);
    }

}
