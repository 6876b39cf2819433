/*
 * Fills an ArrayAdapter-backed list with product search results, each row showing a title and a
 * thumbnail loaded by Picasso. getView reuses convertView when one is given and inflates
 * live_search_products_item otherwise. It then looks up the row's views and fills them from the
 * list passed to the constructor.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.items.SearchResultItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LiveSearchProductsAdapter extends ArrayAdapter<SearchResultItem> {

    /**
     * The same list that is handed to the superclass; getView reads titles and image URLs from it
     * by position, so it must stay in step with getItem.
     */
    List<SearchResultItem> items;
    Context context;



    public LiveSearchProductsAdapter(Context context, int resource, List<SearchResultItem> objects) {
        super(context, resource, objects);
        items = objects;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflated with no parent, so layout params declared on the row's root are not
            // applied.
            v = vi.inflate(R.layout.live_search_products_item, null);

        }

        final SearchResultItem product = getItem(position);

        // A null item skips the filling step, so a recycled row keeps whatever it showed last.
        if (product != null) {
            TextView label = (TextView) v.findViewById(R.id.label);
            ImageView thumbImage = (ImageView) v.findViewById(R.id.thumb_image);
            label.setText(items.get(position).getTitle());


            String imageUrl = items.get(position).getImage();
            // Clearing first, and cancelling a load still pending for the previous product, keeps a
            // recycled row from showing that product's picture when this product has no image URL.
            thumbImage.setImageBitmap(null);
            // getImage must not return null, since isEmpty is called on it.
            if (!imageUrl.isEmpty()) {
                Picasso
                        .with(context)
                        .load(imageUrl)
                        .into(thumbImage);
            } else {
                Picasso.with(context).cancelRequest(thumbImage);
            }
        }
        return v;
    }
}
