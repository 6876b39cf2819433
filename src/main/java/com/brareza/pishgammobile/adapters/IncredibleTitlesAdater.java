/*
 * Lists the titles of IncredibleProductsItem objects in a RecyclerView and keeps one row
 * highlighted as the selection, whose position is held in lastSelected. onBindViewHolder resets
 * each row to the plain white look and then re-applies the highlight to the selected position. The
 * click handler installed by bind reports the item to OnItemClickListener, highlights the clicked
 * row directly and asks the adapter to rebind the previously selected row. The adapter keeps the
 * caller's list itself rather than a copy.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.IncredibleProductsItem;

import java.util.ArrayList;

public class IncredibleTitlesAdater extends RecyclerView.Adapter<IncredibleTitlesAdater.MyViewHolder> {


    /**
     * The caller's list, used directly; getItemCount reads its size, so it must not be null.
     */
    private ArrayList<IncredibleProductsItem> titles;
    private final OnItemClickListener listener;
    Context context;
    /**
     * Adapter position of the highlighted row, or -1 before any row has been bound or clicked;
     * written both by onBindViewHolder and by the click handlers.
     */
    private int lastSelected = -1;


    public IncredibleTitlesAdater(Context context, ArrayList<IncredibleProductsItem> products, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.titles = products;

    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.incredible_title_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        IncredibleProductsItem item = titles.get(position);

        // The click handler is installed again on every bind so that it captures the item this
        // recycled holder now shows.
        holder.bind(titles.get(position), listener);

        holder.titleView.setText(item.getTitle());
        // Every row is first reset to a white background and the app text color, because a
        // recycled holder may still carry the highlight of the row it showed before.
        holder.item_layout.setBackgroundColor(Color.parseColor("#ffffff"));
        holder.titleView.setTextColor(context.getResources().getColor(R.color.appTextColor));
        // The first row bound while nothing is selected becomes selected, so the initial highlight
        // goes to whichever row binds first, normally position 0; the selected row gets its look
        // back whenever it is bound again.
        if (lastSelected == -1 || lastSelected == position) {
            lastSelected = position;
            //highlight the selected row
            holder.item_layout.setBackgroundResource(R.drawable.button_selector_no_radius);
            holder.titleView.setTextColor(Color.parseColor("#ffffff"));
        }

    }

    @Override
    public int getItemCount() {
        return titles.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {


        private TypefacedTextView titleView;
        private LinearLayout item_layout;

        public MyViewHolder(View itemView) {

            super(itemView);

            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            item_layout = (LinearLayout) itemView.findViewById(R.id.item_layout);
        }

        public void bind(final IncredibleProductsItem item, final OnItemClickListener listener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, getAdapterPosition());
                    //make selcted item
                    v.setBackgroundResource(R.drawable.button_selector_no_radius);
                    // The clicked row is styled here directly instead of through a rebind, so the
                    // highlight appears at once.
                    titleView.setTextColor(Color.parseColor("#ffffff"));
                    // Rebinding the old row clears its highlight through the reset above; since
                    // lastSelected then holds the new row, the highlight branch does not
                    // re-highlight it.
                    if (lastSelected != -1 && lastSelected != getAdapterPosition()) {
                        notifyItemChanged(lastSelected);
                    }
                    // Example: row 2 is selected and row 5 is clicked; row 2 is queued for a
                    // rebind, lastSelected becomes 5 before that rebind runs, so row 2 comes back
                    // plain.
                    lastSelected = getAdapterPosition();
                }
            });

        }
    }


    /**
     * Callback handed the clicked item and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(IncredibleProductsItem item, int position);
    }


}
