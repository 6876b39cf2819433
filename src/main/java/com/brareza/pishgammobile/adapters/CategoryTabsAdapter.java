/*
 * Builds list rows for StickyPageItem entries, each with a page title and, when the page image is
 * a URL with a protocol, a thumbnail loaded by Picasso. Rows are recycled through convertView, so
 * each bind first clears the old image. After a successful load the ImageView is resized to the
 * downloaded bitmap, capped at 55 by 55 before GC.dpToPx.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.items.StickyPageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CategoryTabsAdapter extends ArrayAdapter<StickyPageItem> {
    Context context;
    /**
     * The same list is handed to the ArrayAdapter superclass, so items.get(position) and
     * getItem(position) refer to the same entry.
     */
    List<StickyPageItem> items;
    public CategoryTabsAdapter(Context context, int resource, List<StickyPageItem> pages) {
        super(context,resource,pages);
        this.items=pages;
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with a null parent, so the layout params of the XML root are not applied
            // until the view is attached.
            view = inflater.inflate(R.layout.category_page_sticky_items, null);
        }

        StickyPageItem pageItem = getItem(position);

        if (pageItem != null) {
            TextView titleText = (TextView) view.findViewById(R.id.text);
            final ImageView imageView = (ImageView) view.findViewById(R.id.thumbImage);

            titleText.setText(items.get(position).getPageTitle());

            String pageimage=items.get(position).getPageImage();

            // Clears any thumbnail left from the row this view showed before, ahead of deciding
            // this row's image.
            imageView.setImageResource(0);
            if(!GC.StringIsNullOrEmpty(pageimage)) {
                if(GC.urlHasProtocol(pageimage)) {
                    Picasso.with(context).load(pageimage).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Relies on Picasso having put a BitmapDrawable into the view by the
                            // time onSuccess runs.
                            Bitmap bmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            int bmWidth = bmap.getWidth();

                            int bmHeight = bmap.getHeight();

                            final ViewGroup.LayoutParams params = imageView.getLayoutParams();
                            // Both sides must be under 55 to keep the bitmap's own size: 40 by 30
                            // gives GC.dpToPx(40) by GC.dpToPx(30), while 60 by 20 gives 55 by 55.
                            if(bmWidth<55 && bmHeight<55) {
                                params.width = GC.dpToPx(bmWidth);
                                params.height = GC.dpToPx(bmHeight);
                            }else{
                                params.width = GC.dpToPx(55);
                                params.height = GC.dpToPx(55);
                            }

                            imageView.setLayoutParams(params);
                        }

                        @Override
                        public void onError() {

                        }
                    });
                }else{
                    // Image values without a protocol show no thumbnail.
                    imageView.setImageResource(0);
                }
            }

        }

        return view;
    }
}
