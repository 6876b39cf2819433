/*
 * Array adapter that draws every row and every dropdown row as a TextView in the app's light font.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brareza.pishgammobile.AppStarter;

import java.util.List;

public class TypefacedArrayAdapter<T> extends ArrayAdapter {

    Context context;

    public TypefacedArrayAdapter(Context context, @LayoutRes int resource, @NonNull List objects) {
        // A text view id of 0 makes ArrayAdapter treat the whole inflated layout as the TextView,
        // so the layout's root must be one.
        super(context, resource, 0, objects);
        this.context = context;
    }

    @Override
    public TextView getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTypeface(((AppStarter) context.getApplicationContext()).getFontLite());

        return v;
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows also come from super.getView, so they use the same layout as the closed
        // view.
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTypeface(((AppStarter) context.getApplicationContext()).getFontLite());
        return v;
    }

}
