/*
 * Lists a product's attributes under sticky section headers. Each row comes from attributeTitles,
 * and the row's headerId both groups rows through getHeaderId and indexes attributeHeaders for the
 * header label. A negative headerId shows a properties header built from the product title. List
 * values become bullet lines and yes/no values are coloured by matching the tick strings. Newly
 * inflated rows and headers slide in once, in order, with a growing delay.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.StickyDetailsHeader;
import com.brareza.pishgammobile.items.StickyDetailsItem;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DetailsStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    String productTitle;

    ArrayList<StickyDetailsHeader> attributeHeaders;
    ArrayList<StickyDetailsItem> attributeTitles;

    String yesTick;
    String NoTick;

    /**
     * Highest row position that has played the entry animation; with maxHeaderPosition it makes
     * each position slide in once, in order, when its view is first inflated.
     */
    Integer maxItemPosition = -1;
    Integer maxHeaderPosition = -1;

    Context context;


    public DetailsStickyAdapter(Context context, ArrayList<StickyDetailsHeader> attributeHeaders,ArrayList<StickyDetailsItem> attributeTitles,String productTitle) {
        inflater = LayoutInflater.from(context);
        this.attributeHeaders=attributeHeaders;
        this.attributeTitles=attributeTitles;
        this.yesTick=context.getString(R.string.yes_tick);
        this.NoTick=context.getString(R.string.no_tick);
        this.context = context;
        this.productTitle=productTitle;
    }

    @Override
    public int getCount() {
        return attributeTitles.size();
    }

    @Override
    public Object getItem(int i) {
        StickyDetailsItem item = attributeTitles.get(i);

        // Returns a display string, the label and value joined by two spaces, rather than the item
        // itself.
        return (item.getLabel()+"  "+item.getValue());
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.details_sticky_items, parent, false);
            holder.label = (TypefacedTextView) convertView.findViewById(R.id.label);
            holder.value = (TypefacedTextView) convertView.findViewById(R.id.value);
            holder.splitter = convertView.findViewById(R.id.splitter);

            convertView.setTag(holder);

            // Only a freshly inflated view at the next unanimated position is animated, never a
            // recycled one; position 0 starts after 250 ms and position 4 after 350 ms, which
            // staggers the list.
            if(position == maxItemPosition+1) {
                Animation an = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
                an.setFillAfter(true);

                int startOffset = 250 + (25 * position);
                an.setStartOffset(startOffset);
                convertView.startAnimation(an);
                maxItemPosition = position;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StickyDetailsItem item = attributeTitles.get(position);
        holder.label.setText(item.getLabel());
        holder.value.setText(item.getValue());
        // Reset to gray on every bind, so a recycled yesno row does not keep its tick colour.
        holder.value.setTextColor(Color.GRAY);

        if (item.getType().equalsIgnoreCase("list")){
            String value = "";
            // The pipe is escaped because split takes a regex; "Red|Blue" becomes "• Red" and "•
            // Blue" on two lines.
            String[] list = item.getValue().split("\\|");
            for (int i= 0; i<list.length; i++) {
                if(i>0)
                    value +="\n";

                value += "• " + list[i];
            }
            holder.value.setText(value);
        }

        if (item.getType().equalsIgnoreCase("yesno")){
            // Only an exact match with yes_tick or no_tick is coloured; any other value stays
            // gray.
            if (yesTick.equals(item.getValue()))
                holder.value.setTextColor(context.getResources().getColor(R.color.tickColor));
            else if (NoTick.equals(item.getValue()))
                holder.value.setTextColor(context.getResources().getColor(R.color.notickColor));
        }

        return convertView;
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();

            convertView = inflater.inflate(R.layout.sticky_header, parent, false);
            holder.text = (TypefacedTextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);

            if(position == maxHeaderPosition+1) {
                Animation an = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
                an.setFillAfter(true);
                int startOffset = 250 + (25 * position);
                an.setStartOffset(startOffset);
                holder.text.startAnimation(an);
                maxHeaderPosition = position;
            }
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        StickyDetailsItem item = attributeTitles.get(position);

        StickyDetailsHeader header;

        // A header id of zero or more is used directly as an index into attributeHeaders; a
        // negative id shows the properties string followed by the product title.
        if(Integer.parseInt(item.getHeaderId())>=0) {
            header = attributeHeaders.get(Integer.parseInt(item.getHeaderId()));

            holder.text.setText(header.getLabel());
        }else{
            holder.text.setText(context.getString(R.string.properties)+" "+productTitle);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        StickyDetailsItem item = attributeTitles.get(position);
        // Consecutive rows with the same id share one header; the same string is parsed as an int
        // in getHeaderView to pick the header label.
        return Long.parseLong(item.getHeaderId());
    }

    class HeaderViewHolder {
        TypefacedTextView text;
    }

    /**
     * Keeps the views found once per inflated row, so a recycled row is bound without another
     * findViewById.
     */
    class ViewHolder {
        TypefacedTextView label;
        TypefacedTextView value;
        View splitter;
    }
}
