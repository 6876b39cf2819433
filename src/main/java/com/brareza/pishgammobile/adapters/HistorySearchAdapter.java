/*
 * Shows search history strings in a RecyclerView, where the first row acts as a heading and the
 * rest as tappable chips. Binding styles each row by its adapter position. Clicks on any row but
 * the first pass its text to the listener given at construction. addItems appends to the same list
 * the adapter was built with and rebinds every row.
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

import java.util.ArrayList;
import java.util.List;

public class HistorySearchAdapter extends RecyclerView.Adapter<HistorySearchAdapter.ModelViewHolder> {

    private List<String> dataList = new ArrayList<>();
    private final OnItemClickListener itemClickListener;
    Context context;

    public HistorySearchAdapter(List<String> dataList, Context context, OnItemClickListener itemClickListener) {
        // The passed list replaces the empty default and is used directly, so addItems and the
        // caller share one list. A null list passes onBindViewHolder's guard but makes
        // getItemCount throw.
        this.dataList = dataList;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.top_search_holder, viewGroup, false);
        return new ModelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {
        if (dataList == null || position < 0 || position >= dataList.size())
            return;

        holder.bind(dataList.get(position), itemClickListener);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<String> items) {
        dataList.addAll(items);
        // notifyDataSetChanged rebinds all rows, not only the new ones, which keeps the
        // position-based styling consistent.
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder {
        private TypefacedTextView searchText;
        private LinearLayout searchItem;

        ModelViewHolder(View itemView) {
            super(itemView);
            searchText = itemView.findViewById(R.id.search_text);
            searchItem = itemView.findViewById(R.id.search_item_layout);
        }

        public void bind(final String data, final OnItemClickListener listener) {
            searchText.setText(data);

            // Both branches set every style because holders are recycled, so a chip view can come
            // back at position 0 and the reverse. Position 0 gets no background, 13 sp bold text
            // and no left padding; the others get the bordered background, 12 sp lite text and 15
            // padding on both sides.
            if (getAdapterPosition() == 0) {
                searchItem.setBackgroundColor(Color.TRANSPARENT);
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                searchText.setTypeface(((AppStarter) context.getApplicationContext()).getFontBold());
                searchItem.setPadding(GC.dpToPx(0), GC.dpToPx(5), GC.dpToPx(5),GC.dpToPx(5));
            } else {
                searchItem.setBackgroundResource(R.drawable.search_text_border_around);
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                searchText.setTypeface(((AppStarter) context.getApplicationContext()).getFontLite());
                searchItem.setPadding(GC.dpToPx(15), GC.dpToPx(5), GC.dpToPx(15),GC.dpToPx(5));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position is read again at click time. The heading at position 0 never
                    // reports a click, and neither does a row being removed, whose position is
                    // RecyclerView.NO_POSITION (-1).
                    if (getAdapterPosition() > 0)
                        listener.onItemClick(data);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String text);
    }
}
