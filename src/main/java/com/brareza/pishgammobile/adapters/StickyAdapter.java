/*
 * Feeds a sticky-header list in which each row is a child page and each header shows the menu
 * title of that child's parent page. Both getHeaderId and getHeaderView find the parent by a
 * linear scan of listParentPages comparing numeric ids, so page and parent ids must parse as
 * integers or a NumberFormatException is thrown. Rows and headers are recycled through holder
 * objects stored as view tags.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.StickyPageItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

//THIS CLASS IMPLEMENT BOTH STICKY HEADER AND HOLDER
public class StickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    Context context;
    ArrayList<StickyPageItem> listParentPages;   //for sticky headers
    /**
     * Rows of the list in display order; positions index this list for rows as well as for
     * headers.
     */
    ArrayList<StickyPageItem> listChildPages;
    private LayoutInflater inflater;

    public StickyAdapter(Context context, ArrayList<StickyPageItem> listParentPages, ArrayList<StickyPageItem> listChildPages) {
        inflater = LayoutInflater.from(context);
        this.listParentPages = listParentPages;
        this.listChildPages = listChildPages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listChildPages.size();
    }

    @Override
    public Object getItem(int position) {
        // The item returned is the child page's title, not the page object.
        return listChildPages.get(position).getPageTitle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // First use inflates the row and caches its views in a holder tag; a recycled row reuses
        // that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.category_page_sticky_items, parent, false);
            holder.title = (TypefacedTextView) convertView.findViewById(R.id.text);
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
            holder.stickyItemLayout = (LinearLayout) convertView.findViewById(R.id.sticky_item_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StickyPageItem pageInfo = listChildPages.get(position);
        holder.title.setText(pageInfo.getPageTitle());
        if (!pageInfo.getPageImage().isEmpty()) {
            // When the app flag is set, Picasso's cached copy of this image is dropped first, so
            // it is fetched again.
            if (((AppStarter) context.getApplicationContext()).clearPicassoPageImages) {
                Picasso.with(context).invalidate(pageInfo.getPageImage());
            }
            Picasso.with(context).load(pageInfo.getPageImage()).into(holder.thumbImage);
        } else {
            // A recycled row drops the previous page's thumbnail and any load still pending for it.
            Picasso.with(context).cancelRequest(holder.thumbImage);
            holder.thumbImage.setImageDrawable(null);
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.sticky_header, parent, false);
            holder.header = (TypefacedTextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        StickyPageItem pageInfo = listChildPages.get(position);
        int parentPage = Integer.parseInt(pageInfo.getPageParent());

        // Finds the index of the matching entry in listParentPages; a child whose parent is not
        // listed gets an empty header, as getHeaderId gives it the id 0.
        int parentIndex = -1;
        for (int i = 0; i < listParentPages.size(); i++) {
            if (parentPage == Integer.parseInt(listParentPages.get(i).getPageId())) {
                parentIndex = i;  //index of the matching parent page
                break;
            }
        }

        pageInfo = new StickyPageItem();
        if (parentIndex != -1)
            pageInfo = listParentPages.get(parentIndex);
        holder.header.setText(pageInfo.getMenuTitle());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        //the id of the parent page is used as header id
        StickyPageItem pageInfo = listChildPages.get(position);
        int parentPage = Integer.parseInt(pageInfo.getPageParent());

        // Example: a child whose parent is 12, with a listed parent whose id is 12, gets header id
        // 12, so every child of that parent shares one header; a child with an unlisted parent
        // gets 0.
        for (int i = 0; i < listParentPages.size(); i++) {
            pageInfo = listParentPages.get(i);
            if (parentPage == Integer.parseInt(pageInfo.getPageId())) {
                return Long.parseLong(pageInfo.getPageId());
            }
        }
        return 0;
    }

    /**
     * Row views looked up once per inflated row.
     */
    class ViewHolder {
        TypefacedTextView title;
        ImageView thumbImage;
        LinearLayout stickyItemLayout;
    }

    class HeaderViewHolder {
        TypefacedTextView header;
    }
}
