/*
 * Pages through a product's images in a ViewPager. Each page's URL is built from a base URL plus a
 * per-image name, adjusted by GC for the device width, and loaded with Picasso. A tap on any page
 * reports the image view, the full list, the base URL, the page position and the title to
 * OnGalleryImageClickInterface, so a gallery can open at that image. No pager state is saved or
 * restored.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductImageAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private View mCurrentView;
	/**
	 * When this is 1, each page's image height is set from the container width times the
	 * application's normalImage[2] ratio.
	 */
	int typeSliding=0;
	ArrayList<String> listImages;
	String imagesURL ;
	String title;


	public interface OnGalleryImageClickInterface {
		public void onGalleryItemClick(ImageView imageView,ArrayList<String> listImages, String imagesURL,int position,String title);
	}


	public OnGalleryImageClickInterface onGalleryImageClickInterface;

	// constructor
	public ProductImageAdapter(Context context,ArrayList<String> listImages , String imagesURL, String title,int typeSliding, OnGalleryImageClickInterface onGalleryImageClickInterface) {
		this.context = context;
		this.listImages = listImages;
		this.imagesURL = imagesURL;
		this.typeSliding = typeSliding;
		this.title = title;
		inflater = LayoutInflater.from(context);
		this.onGalleryImageClickInterface = onGalleryImageClickInterface;
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Remove the page view from the ViewPager
		(container).removeView((View) object);

	}


	@Override
	public int getCount() {
		return listImages.size();
	}


	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		View viewLayout = inflater.inflate(R.layout.sliding_images_layout, container,
				false);

		final ImageView imageView = (ImageView) viewLayout.findViewById(R.id.image);

		// Open the gallery at this position when the image is clicked

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onGalleryImageClickInterface.onGalleryItemClick(imageView,listImages,imagesURL,position,title);

			}
		});



        // Each list entry is a name relative to imagesURL.
        String finalImage = imagesURL + listImages.get(position);


		String imageUrl = GC.makeImageUrlByDeviceWidth(context,finalImage,1);
		GC.monitorLog("Product Page Image URL: " + imageUrl);
		Picasso.with(context)
				.load(imageUrl)
				.into(imageView);


		if (typeSliding == 1){
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			// For example, a container 1080 pixels wide with a ratio of 0.75 makes the image 810
			// pixels tall.
			params.height = Math.round( container.getWidth() * (((AppStarter) context.getApplicationContext()).normalImage[2] ));
			imageView.setLayoutParams(params);
		}


		container.addView(viewLayout);
		return viewLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so a plain equality check
		// matches it.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	/**
	 * Records the page the pager currently treats as primary, which getViewAtPosition then
	 * returns.
	 */
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mCurrentView = (View)object;

	}

	public View getViewAtPosition(int position) {
		return mCurrentView;
	}



}
