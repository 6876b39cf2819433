/*
 * Shows a swipeable, looping gallery of images whose names arrive in the launching intent, and
 * reports the last viewed position back to the caller. onCreate reads the extras, builds a custom
 * title bar, then starts MakeGalleryImages, whose onPostExecute calls prepareImages on the UI
 * thread after onCreate has returned. prepareImages wires an InfiniteViewPager to a
 * GalleryImageAdapter, keeps currentPage in step with the pager and reloads transitionImageThumb
 * on every page change. onBackPressed returns currentPage as the "currentImage" result.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareza.pishgammobile.adapters.GalleryImageAdapter;
import com.brareza.pishgammobile.adapters.InfinitePagerAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.CircleIndicator;
import com.brareza.pishgammobile.customviews.InfiniteViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageGallery extends AppCompatActivity {
    ArrayList<String> listImages;
    String imagesURL;
    ImageView transitionImageThumb;
    /**
     * Starting page taken from the "imagePosition" extra; 0 when the extra is absent.
     */
    int imagePosition;
    /**
     * Stays -1 until prepareImages runs, so pressing back before the background task finishes
     * returns -1 as "currentImage".
     */
    private int currentPage = -1;
    /**
     * Set from the list size in prepareImages; it guards onPageSelected against an empty list and
     * decides whether the indicator is shown.
     */
    private int NUM_PAGES = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        final Intent inputIntent=getIntent();
        imagesURL=inputIntent.getStringExtra("imagesUrl");
        String pageTitle = inputIntent.getStringExtra("title");
        // Each entry is appended to the imagesURL prefix to build a full image address.
        listImages=inputIntent.getStringArrayListExtra("images");
        imagePosition=inputIntent.getIntExtra("imagePosition",0);
        transitionImageThumb=(ImageView)findViewById(R.id.transition_thumb_image);
        Toolbar toolbar =  (Toolbar) findViewById (R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.appbar_title, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(pageTitle);
        mActionBar.setCustomView(mCustomView);

        // The title goes through the task and comes back to prepareImages, which builds the pager
        // only once the task reports success.
        new MakeGalleryImages().execute(pageTitle);
    }

    private void prepareImages(String pageTitle){
        NUM_PAGES=listImages.size();
        final InfiniteViewPager mPager = (InfiniteViewPager) findViewById(R.id.pager);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(NUM_PAGES>0){
                    currentPage=mPager.getCurrentItem();
                    // The address is imagesURL followed by the selected entry, passed through
                    // GC.makeImageUrlByDeviceWidth with the activity and 1 before Picasso loads it
                    // into the thumbnail view.
                    String url=GC.makeImageUrlByDeviceWidth(ImageGallery.this,imagesURL + listImages.get(mPager.getCurrentItem()),1);
                    Picasso.with(ImageGallery.this).load(url).into(transitionImageThumb);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Pager adapter
        GalleryImageAdapter mAdapter = new GalleryImageAdapter(ImageGallery.this ,listImages ,imagesURL,pageTitle);
        mPager.setAdapter(new InfinitePagerAdapter(mAdapter));
        mPager.setCurrentItem(imagePosition);

        // With a single image there is nothing to page through, so the indicator box is only made
        // visible and bound for two or more images.
        if(NUM_PAGES>1){
            LinearLayout indicatorBoxMarginer=(LinearLayout)findViewById(R.id.indicatorBoxMarginer);
            indicatorBoxMarginer.setVisibility(View.VISIBLE);

            // Bind the indicator
            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(mPager);
        }

        // Records the starting page so back returns it even when the user never swipes.
        currentPage=mPager.getCurrentItem();
    }

    public void manageClicks(View v){
        if (v.getId()==R.id.back_button)
            onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent output=new Intent();
        output.putExtra("currentImage",currentPage);
        setResult(RESULT_OK , output);
        super.onBackPressed();
    }

    class MakeGalleryImages extends AsyncTask<String, Void, Boolean>{
        String title;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Keeps the title for onPostExecute; no other work is done here, so the task always
            // reports success.
            title=params[0];
            return true;
        }
        protected void onPostExecute(final Boolean success) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
            // straight away.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (success)
                        prepareImages(title);
                }
            });

        }
    }
}
