/*
 * Supplies the pages of an image slider, one inflated layout per list entry, and routes taps on
 * each image to a page-info request, a web address, an activity or a category list. Each page's
 * image URL is built from the shared imagesURL plus the entry's path and loaded with Picasso
 * inside a main-thread post that also adds the page to the container. When a load succeeds, the
 * container and the image view are given the screen width scaled by the image's aspect ratio as
 * their height, and the OnImageLoad listener receives that height. typeSliding picks both the tap
 * behaviour and whether a fixed height factor is applied.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.CategoryList;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.brareza.pishgammobile.items.SliderImageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;


public class SlidingImageAdapter extends PagerAdapter implements GetPageInfo.GetInfo {

    /**
     * Selects click routing and sizing: 0 and 1 open links, 2 opens a category list, and 1 also
     * sets the image height from the container width.
     */
    int typeSliding = 0;
    ArrayList<SliderImageItem> sliderImagesList;
    String imagesURL;
    boolean bannerSlider = false;
    /**
     * Stays true until the first successful image load of this adapter, whichever page that is; it
     * is passed to the listener as changeParentSize, so only that first load reports true.
     */
    boolean loadFirstImage = true;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Set by setPrimaryItem to the page the pager currently shows.
     */
    private View mCurrentView;
    private final OnImageLoad imageLoad;

    public SlidingImageAdapter(Context context, ArrayList<SliderImageItem> sliderImagesList, String imagesURL, int typeSliding, boolean bannerSlider, OnImageLoad imageLoad) {
        this.context = context;
        this.sliderImagesList = sliderImagesList;
        this.imagesURL = imagesURL;
        this.typeSliding = typeSliding;
        this.bannerSlider = bannerSlider;
        inflater = LayoutInflater.from(this.context);
        this.imageLoad = imageLoad;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the root view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sliderImagesList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View imageLayout = inflater.inflate(R.layout.sliding_images_layout, container, false);

        final ImageView imageView = (ImageView) imageLayout
                .findViewById(R.id.image);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            imageView.setForeground(GC.getSelectedItemDrawable(context));
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GC.monitorLog("This page was clicked: " + sliderImagesList.get(position).getLink());

                // For types 0 and 1 an empty link makes the tap do nothing. A link under the site
                // address but outside its static folder is fetched as page info, any other link
                // starting with http opens as a web address, and anything else is taken as an
                // activity class name relative to the app package.
                if (typeSliding == 0 || typeSliding == 1) {
                    if (!sliderImagesList.get(position).getLink().isEmpty()) {
                        if (sliderImagesList.get(position).getLink().startsWith(context.getString(R.string.site_address))
                                && !sliderImagesList.get(position).getLink().startsWith(context.getString(R.string.site_static_folder))) {
                            new GetPageInfo(context).execute(sliderImagesList.get(position).getLink(), sliderImagesList.get(position).getTilte());
                        } else if (sliderImagesList.get(position).getLink().startsWith("http")) {
                            GC.gotoWebAddress(sliderImagesList.get(position).getLink(), context);
                        } else {
                            Intent openCustomPage = null;
                            try {
                                // Example: the link About becomes the class name of the package
                                // followed by .About; a missing class or a failed start is logged
                                // and shown as a link-not-found toast.
                                openCustomPage = new Intent(context, Class.forName(context.getPackageName() + "." + sliderImagesList.get(position).getLink()));
                                context.startActivity(openCustomPage);
                            } catch (Exception e) {
                                GC.monitorLog(e.toString());
                                GC.makeToast(context, context.getString(R.string.link_not_found));
                            }
                        }
                    }
                } else if (typeSliding == 2) {
                    // Type 2 treats the link as a parent category id and passes the title as both
                    // the parent title and the menu title.
                    Intent categoryPages = new Intent(context, CategoryList.class);
                    categoryPages.putExtra("isFullCategory", false);
                    categoryPages.putExtra("parentId", sliderImagesList.get(position).getLink());
                    categoryPages.putExtra("parentTitle", sliderImagesList.get(position).getTilte());
                    categoryPages.putExtra("parentMenuTitle", sliderImagesList.get(position).getTilte());
                    context.startActivity(categoryPages);
                }
            }
        });

        // The full URL is imagesURL followed by the entry's image path, then adjusted by GC for
        // the device width.
        final String imageUrl = GC.makeImageUrlByDeviceWidth(context, imagesURL + sliderImagesList.get(position).getImageUrl(), 1);
        GC.monitorLog("makeImageUrlByDeviceWidth imageUrl: " + imageUrl);

        // An entry titled siteInfo with an empty link records its image URL on the application
        // object.
        if (sliderImagesList.get(position).getTilte().equals("siteInfo") && sliderImagesList.get(position).getLink().isEmpty()) {
            ((AppStarter) context.getApplicationContext()).siteInfoImageUrl = imageUrl;
        }

        //check height of just inflated viewGroup and resize its parent (the pager) if needed
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on a later main-loop turn, after instantiateItem has already returned the
                // page, so both the image request and the addView happen then.
                Picasso.with(context).load(imageUrl).into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Drawable img = imageView.getDrawable();
                        int imgWidth = img.getIntrinsicWidth();
                        int imgHeight = img.getIntrinsicHeight();
                        // Height for a full-screen-width image keeping its aspect ratio, in
                        // integer arithmetic: a 1080 screen and an 800x400 image give 1080*400/800
                        // = 540.
                        int imgHeightMax = GC.getScreenWidth(context) * imgHeight / imgWidth;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeightMax);
                        if (container.getHeight() <= imgHeightMax) {
                            container.setLayoutParams(params);
                        }
                        container.setLayoutParams(params);
                        imageView.setLayoutParams(params);

                        // Reports the new height, with true only for the adapter's first
                        // successful load.
                        imageLoad.onImageLoad(imgHeightMax, loadFirstImage);
                        loadFirstImage = false;
                    }

                    @Override
                    public void onError() {

                    }
                });

                // Type 1 sets the image height to the container width times normalImage[2]; width
                // 1080 and factor 0.5 give 540.
                if (typeSliding == 1) {
                    ViewGroup.LayoutParams imgLayoutParam = imageView.getLayoutParams();
                    imgLayoutParam.height = Math.round(container.getWidth() * ((AppStarter) context.getApplicationContext()).normalImage[2]);
                    imageView.setLayoutParams(imgLayoutParam);
                }
                container.addView(imageLayout);
            }
        });

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own root view, because instantiateItem returns that view.
        return view.equals(object);

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentView = (View) object;
    }

    /**
     * Returns the view last recorded by setPrimaryItem; the position argument is not consulted.
     */
    public View getViewAtPosition(int position) {
        return mCurrentView;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * No pager state is kept, so restoreState has nothing to read.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void getPageInfoFinished(PageInfoItem pageItem) {
        // Opens the page described by a fetched page info item through GC.
        GC.gotoPageByInfo(context, pageItem);
    }

    /**
     * Called after each successful image load with the computed height in pixels and whether it is
     * the adapter's first load.
     */
    public interface OnImageLoad {
        void onImageLoad(int newHeight, boolean changeParentSize);
    }
}
