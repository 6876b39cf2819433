/*
 * Shows search results in a RecyclerView whose first row acts as a heading: it is drawn bold and
 * borderless, has no thumbnail and ignores clicks, while the other rows get a bordered style with
 * a lighter font. When type is "brand", the non-heading rows also show a thumbnail loaded by
 * Picasso. bind reads the holder's adapter position to choose the style, and its click handler
 * reports the result's title and unique id. addItems appends to the list passed in and redraws
 * every row.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.SearchResultItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LivePageSearchAdapter extends RecyclerView.Adapter<LivePageSearchAdapter.ModelViewHolder> {


    private List<SearchResultItem> dataList = new ArrayList<>();
    private final OnItemClickListener itemClickListener;
    Context context;
    /**
     * Selects the row style; only "brand", in any letter case, turns on thumbnails. The default
     * "page" is replaced by whatever the constructor receives, so a null here would throw in bind
     * for every row past the first.
     */
    String type = "page";

    public LivePageSearchAdapter(List<SearchResultItem> dataList, Context context, OnItemClickListener itemClickListener, String type) {
        // The caller's list is kept, and addItems appends to it, so it must be a mutable list.
        this.dataList = dataList;
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.type = type;

    }


    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_search_holder, parent, false);

        return new ModelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {


        // Positions outside the list are skipped, and the holder keeps whatever it showed before.
        if (dataList != null && position >= 0 && position < dataList.size()) {
            holder.bind(dataList.get(position), itemClickListener);

        }
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<SearchResultItem> list) {
        dataList.addAll(list);

        // Redraws all rows, including the heading at position 0, not just the appended range.
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder {

        private TypefacedTextView searchText;
        private LinearLayout searchItem;
        private ImageView thumbImage;

        ModelViewHolder(View itemView) {

            super(itemView);


            searchText = (TypefacedTextView) itemView.findViewById(R.id.search_text);
            searchItem = (LinearLayout) itemView.findViewById(R.id.search_item_layout);
            thumbImage = (ImageView) itemView.findViewById(R.id.thumb_image);



        }

        public void bind(final SearchResultItem data, final OnItemClickListener listener) {


            searchText.setText(data.getTitle());


            // Position 0 is the heading row. Because holders are recycled, both branches set the
            // background, text size, typeface and padding, so a holder that moves between heading
            // and result rows drops the other style.
            if (getAdapterPosition() == 0) {
                thumbImage.setVisibility(View.GONE);
                searchItem.setBackgroundColor(Color.TRANSPARENT);
                // Sizes are in sp, so they follow the user's font scale: 13 for the heading and 12
                // for results.
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                // The fonts come from the application object, so the app's Application class must
                // be AppStarter or this cast throws.
                searchText.setTypeface(((AppStarter) context.getApplicationContext()).getFontBold());
                searchItem.setPadding(GC.dpToPx(0), GC.dpToPx(5), GC.dpToPx(5), GC.dpToPx(5));
            } else {

                searchItem.setBackgroundResource(R.drawable.search_text_border_around);
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                searchText.setTypeface(((AppStarter) context.getApplicationContext()).getFontLite());
                searchItem.setPadding(GC.dpToPx(10), GC.dpToPx(5), GC.dpToPx(10), GC.dpToPx(5));
                if (type.equalsIgnoreCase("brand")) {
                    thumbImage.setVisibility(View.VISIBLE);
                    // The old bitmap is cleared before loading, and with an empty URL a load still
                    // pending for the previous item is cancelled, so a recycled row never shows
                    // another item's image while its own loads or when its URL is empty.
                    thumbImage.setImageBitmap(null);
                    // getImage must not return null here, because isEmpty is called on its result.
                    if (!data.getImage().isEmpty()) {
                        Picasso
                                .with(context)
                                .load(data.getImage())
                                .into(thumbImage);
                    } else {
                        Picasso.with(context).cancelRequest(thumbImage);
                    }
                }

            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on the heading at position 0 are ignored, and so are clicks while the
                    // row has no adapter position (-1).
                    if (getAdapterPosition() > 0) {
                        listener.onItemClick(data.getTitle(), data.getUniqueId());
                    }
                }

            });
        }

    }


    /**
     * Receives the clicked result's title and unique id.
     */
    public interface OnItemClickListener {
        void onItemClick(String title, String uniqueId);
    }


}
