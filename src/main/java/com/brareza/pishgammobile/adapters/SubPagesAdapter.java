/*
 * Shows sub-page titles in a RecyclerView, where the first row acts as a heading and the rest as
 * tappable items. Binding styles each row by its adapter position, and taps on rows after the
 * first report the item's title and unique id to the listener. addItems appends to the list passed
 * in at construction and redraws every row.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.ResultItem;

import java.util.ArrayList;
import java.util.List;

public class SubPagesAdapter extends RecyclerView.Adapter<SubPagesAdapter.ModelViewHolder> {

    Context context;
    /**
     * The constructor replaces this with the caller's list, so addItems changes that same list.
     */
    private List<ResultItem> dataList = new ArrayList<>();
    private final OnItemClickListener itemClickListener;

    public SubPagesAdapter(List<ResultItem> modelList, Context context, OnItemClickListener itemClickListener) {
        this.dataList = modelList;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_pages_holder, parent, false);
        return new ModelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {
        // Positions outside the list are skipped rather than bound.
        if (dataList != null && position >= 0 && position < dataList.size()) {
            holder.bind(dataList.get(position), itemClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<ResultItem> modelList) {
        dataList.addAll(modelList);
        // Rebinds all rows rather than only the appended range.
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(String title, String uniqueId);
    }


    class ModelViewHolder extends RecyclerView.ViewHolder {
        private TypefacedTextView itemText;
        private LinearLayout itemLayout;

        ModelViewHolder(View itemView) {
            super(itemView);

            itemText = (TypefacedTextView) itemView.findViewById(R.id.item_text);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.sub_items_layout);
        }

        public void bind(final ResultItem data, final OnItemClickListener listener) {
            itemText.setText(data.getTitle());

            // Both branches set the background, text size, font and padding, so a recycled holder
            // never keeps the other row's style.
            if (getAdapterPosition() == 0) {
                itemLayout.setBackgroundColor(Color.TRANSPARENT);
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.00f);
                itemText.setTypeface(((AppStarter) SubPagesAdapter.this.context.getApplicationContext()).getFontBold());
                itemLayout.setPadding(GC.dpToPx(0), GC.dpToPx(5), GC.dpToPx(5), GC.dpToPx(5));
            } else {
                itemLayout.setBackgroundResource(R.drawable.sub_page_items_bg);
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.00f);
                itemText.setTypeface(((AppStarter) SubPagesAdapter.this.context.getApplicationContext()).getFontLite());
                itemLayout.setPadding(GC.dpToPx(10), GC.dpToPx(5), GC.dpToPx(10), GC.dpToPx(5));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time; the heading at position 0 ignores taps,
                    // and so does a holder no longer in the adapter, whose position is -1.
                    if (getAdapterPosition() > 0) {
                        listener.onItemClick(data.getTitle(), data.getUniqueId());
                    }
                }
            });
        }

    }
}
