/*
 * Pages through a gallery of images in a ViewPager, building each page from gallery_layout and
 * loading its picture with Picasso into a TouchImageView. Each image address is the shared base
 * string followed by the list entry. The page view itself is the key object the pager tracks, and
 * the page the pager last made primary is kept for callers.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GalleryImageAdapter extends PagerAdapter {

    private Context context;
    ArrayList<String> listImages;
    String imagesURL, title;
    private LayoutInflater inflater;
    private View mCurrentView;

    public GalleryImageAdapter(Context context, ArrayList<String> listImages, String imagesURL, String title) {
        this.context = context;
        this.listImages = listImages;
        this.imagesURL = imagesURL;
        this.title = title;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return listImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View myImageLayout = inflater.inflate(R.layout.gallery_layout, container, false);
        TouchImageView image = myImageLayout.findViewById(R.id.image);

        // Base and name are joined with no separator, then passed through
        // GC.makeImageUrlByDeviceWidth with factor 1 before loading.
        String imageUrl = imagesURL + listImages.get(position);
        imageUrl = GC.makeImageUrlByDeviceWidth(context, imageUrl, 1);
        GC.monitorLog("Gallery Image URL: " + imageUrl);

        Picasso.with(context).load(imageUrl).into(image);
        // The page must be added to the container here, and the same view is returned so that
        // isViewFromObject can match it.
        container.addView(myImageLayout);

        return myImageLayout;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentView = (View)object;
    }

    /**
     * pos is ignored: this returns whatever page setPrimaryItem last reported, or null before the
     * pager has reported one.
     */
    public View getViewAtPosition(int pos) {
        return mCurrentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * With null here and an empty restoreState, the adapter keeps no state of its own across a
     * pager state restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
