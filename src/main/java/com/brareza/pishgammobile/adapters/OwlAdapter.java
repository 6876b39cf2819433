/*
 * Shows SliderImageItem pictures in a RecyclerView using the brands_holder layout, loading each
 * picture with Picasso and reporting taps with the item's title and link. On API 23 and above,
 * each holder's item layout gets a foreground drawable from GC.getSelectedItemDrawable when the
 * holder is created. onBindViewHolder calls bind only for positions inside the list, and addItems
 * appends to the list given at construction and then redraws all rows.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.items.SliderImageItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OwlAdapter extends RecyclerView.Adapter<OwlAdapter.ModelViewHolder> {


    /**
     * Replaced by the caller's list in the constructor; addItems appends to it, so it must be
     * mutable.
     */
    private List<SliderImageItem> dataList = new ArrayList<>();
    private final OnItemClickListener itemClickListener;
    Context context;


    public OwlAdapter(List<SliderImageItem> dataList, Context context, OnItemClickListener itemClickListener) {
        this.dataList = dataList;
        this.context = context;

        this.itemClickListener = itemClickListener;

    }


    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.brands_holder, parent, false);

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

    public void addItems(List<SliderImageItem> list) {
        dataList.addAll(list);

        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder {


        private LinearLayout itemLyout;
        private ImageView thumbImage;


        ModelViewHolder(View itemView) {
            super(itemView);

            itemLyout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            thumbImage = (ImageView) itemView.findViewById(R.id.thumb_image);

            // View.setForeground is only available from API 23 (M), so older devices get no
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Reads the adapter's context, which the constructor sets before any holder can be
                // created.
                itemLyout.setForeground(GC.getSelectedItemDrawable(context));
            }


        }

        public void bind(final SliderImageItem data, final OnItemClickListener listener) {

            if(!data.getImageUrl().isEmpty()){

                Picasso.with(context)
                        .load(data.getImageUrl())
                        .into(thumbImage);
            }

            String imageUrl = data.getImageUrl();
            if (!imageUrl.isEmpty()) {
                Picasso
                        .with(context)
                        .load(imageUrl)

                        .into(thumbImage);
            } else {
                // With an empty URL the old bitmap is cleared, so a recycled holder does not keep
                // the previous item's picture.
                thumbImage.setImageBitmap(null);
            }



            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reports the title and link of the item that was captured when this holder
                    // was last bound.
                    listener.onItemClick(data.getTilte(), data.getLink());

                }

            });
        }

    }


    /**
     * Receives the tapped item's title and link.
     */
    public interface OnItemClickListener {
        void onItemClick(String title, String link);
    }


}
