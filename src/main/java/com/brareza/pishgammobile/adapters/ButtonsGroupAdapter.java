/*
 * Shows a list of buttons, each labelled with a StickyPageItem's menu title, and forwards taps to
 * the OnItemClickListener supplied in the constructor. Every bind attaches a fresh click listener
 * that captures the item being shown, so a recycled holder always reports its current item. The
 * constructor logs the list size, which throws at once if the list is null.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.StickyPageItem;

import java.util.ArrayList;

public class ButtonsGroupAdapter extends RecyclerView.Adapter<ButtonsGroupAdapter.MyViewHolder> {

    Context context;
    private ArrayList<StickyPageItem> horizontalList;
    private final OnItemClickListener listener;
    String theme;

    public interface OnItemClickListener {
        void onItemClick(StickyPageItem item);
    }
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TypefacedTextView titleView;
        private LinearLayout item_layout;

        public MyViewHolder(View view) {
            super(view);
            titleView = (TypefacedTextView) view.findViewById(R.id.title);
            item_layout=(LinearLayout)view.findViewById(R.id.item_layout);
        }

        /**
         * Replaces any earlier listener on itemView, so taps report the item from the latest bind
         * rather than one the holder showed before recycling.
         */
        public void bind( final StickyPageItem item, final ButtonsGroupAdapter.OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }

    }
    public ButtonsGroupAdapter(Context context, ArrayList<StickyPageItem> horizontalList, String theme, OnItemClickListener listener) {
        this.context = context;
        this.listener=listener;
        this.theme=theme;
        this.horizontalList = horizontalList;
        GC.monitorLog("horizontalList.Size(): "+horizontalList.size());

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.buttons_group_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Looks the item up by position; bind receives the same element from a second lookup.
        final StickyPageItem item = horizontalList.get(position);
        holder.bind(horizontalList.get(position),listener);
        holder.titleView.setText(item.getMenuTitle());
    }

    /**
     * Counts the constructor's list, so items added to it later appear only after a notify call.
     */
    @Override
    public int getItemCount() {
        return horizontalList.size();
    }


}
