/*
 * Shows a horizontal strip of product thumbnails, each with a title and price, in one of several
 * layouts chosen by a theme string. onCreateViewHolder inflates the theme's layout and may widen
 * the thumb box to fit the screen. The ViewHolder caches its views, and bind fills them for each
 * item, resetting every theme-dependent visibility, color, gravity and padding because holders are
 * recycled. A click on a thumb hands the item's id, title and image view to the
 * OnThumbClickInterface given to the constructor. The adapter keeps the caller's list, and
 * addItems appends to that same list.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.ImageHelper;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.ProductHorizontalItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProductHorizontalAdapter extends RecyclerView.Adapter {
	Context context;
	String theme;
	/**
	 * Horizontal padding of the old-price view as found in the inflated layout. Each new
	 * ViewHolder overwrites these values, and bind restores them when an old price is shown after
	 * zeroing them.
	 */
	int leftPadding=0;
	int rightPadding=0;
	private ArrayList<ProductHorizontalItem> mDataSet;
	/**
	 * Highest adapter position that has played the slide-in animation. Later items animate only
	 * beyond it, so scrolling back does not replay the animation.
	 */
	int lastPosition = 0;
	public ProductHorizontalAdapter.OnThumbClickInterface onThumbClickInterface;

	/**
	 * When true, thumb transition names are cleared on Lollipop and later, so these thumbs take no
	 * part in name-matched shared-element transitions.
	 */
	boolean ifRelated =false;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


		View view=null;
		// Picks the layout for each theme. Special and long share one layout, and any unlisted
		// theme falls back to the normal layout.
		switch (theme){
			case "normal":
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products1, parent, false);
				break;
			case "model2":
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products2, parent, false);
				break;
			case "classic":
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products3, parent, false);
				break;
			case "box":
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products4, parent, false);
				break;
			case "lite":
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products5, parent, false);
				break;
			case "lite_box":
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products8, parent, false);
				break;
			case "special":
			case "long":
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products7, parent, false);
				break;
			default:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products1, parent, false);
				break;
		}


		// Resizes the thumb box only when fit_screen_thumbs is on and the screen width exceeds the
		// thumb width dimension plus 10. GC computes the new width from that dimension, a 5dp gap
		// and the screen width.
		if(GC.getBoolConfig(context,"global_config","fit_screen_thumbs")){
			if (((AppStarter) context.getApplicationContext()).screenWidthInDIP > ((int) context.getResources().getDimension(R.dimen.product_thumb_width))+10) {
				View thumbBox = view.findViewById(R.id.thumb_box);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ifRelated){
					thumbBox.setTransitionName(null);
				}

				ViewGroup.LayoutParams param= thumbBox.getLayoutParams();
				param.width=Math.round(GC.getDynamicThumbWidthInPx((int) context.getResources().getDimension(R.dimen.product_thumb_width),false,GC.dpToPx(5),GC.getScreenWidth(context)));
				thumbBox.setLayoutParams(param);
			}
		}


		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolder vh = (ViewHolder) holder;

		if (mDataSet != null && position >= 0 && position < mDataSet.size()) {
			vh.bind(mDataSet.get(position));
		}
	}

	@Override
	public int getItemCount() {
		return mDataSet.size();
	}

	/* constructor */
	public ProductHorizontalAdapter(ArrayList<ProductHorizontalItem> mDataSet,Context context, String theme, OnThumbClickInterface thumbClickInterface,boolean ifRelated) {
		this.context = context;
		this.mDataSet = mDataSet;
		this.theme=theme;
		this.onThumbClickInterface= thumbClickInterface;
		this.ifRelated = ifRelated;
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


		private String id;
		private String title;


		private ImageView imageView;
		private ImageView placeHolder;
		private TypefacedTextView titleView;
		private TypefacedTextView priceView;
		private TypefacedTextView oldPriceView;
		private TypefacedTextView offTextView;





		public ViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);

			titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
			priceView = (TypefacedTextView) itemView.findViewById(R.id.price);
			oldPriceView = (TypefacedTextView) itemView.findViewById(R.id.old_price);
			imageView = (ImageView) itemView.findViewById(R.id.thumb_image);
			placeHolder = (ImageView) itemView.findViewById(R.id.place_holder);

			offTextView = (TypefacedTextView) itemView.findViewById(R.id.off_text);


			// Saves the layout's original padding before bind zeroes it, so it can be put back on
			// items that show an old price.
			leftPadding = oldPriceView.getPaddingLeft();
			rightPadding = oldPriceView.getPaddingRight();



			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ifRelated){
				imageView.setTransitionName(null);
			}
		}

		@Override
		public void onClick(View view) {
			// The image view is passed along so the receiver can use it as the shared view of a
			// transition.
			onThumbClickInterface.onThumbClickListener(id,title,imageView);
		}

		/* setters */
		public void setId(String id) {
			this.id = id;
		}

		public void setTitle(String title) {
			this.title = title;
		}




		public void bind(ProductHorizontalItem item) {

			// Sizes the image from the application's thumbImage values: index 0 is the width and
			// index 2 is a height-to-width ratio, so a width of 200 with a ratio of 1.5 gives a
			// height of 300.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
			params.width = Math.round((((AppStarter) context.getApplicationContext()).thumbImage[0]));
			params.height = Math.round((((AppStarter) context.getApplicationContext()).thumbImage[0])*(((AppStarter) context.getApplicationContext()).thumbImage[2]));
			imageView.setLayoutParams(params);



			// animation
			if(GC.getBoolConfig(context,"global_config","animation_tnumb_scroll")) {
				// Animates only items past position 10 that are further along than any item
				// already animated, so positions 0 to 10 never animate.
				if (getAdapterPosition() > lastPosition && getAdapterPosition() > 10) {
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.thumb_from_left);
					itemView.startAnimation(animation);
					lastPosition = getAdapterPosition();
				}
			}


			setId(item.getUniqueId());
			setTitle(item.getTitle());

			titleView.setText(item.getTitle());




			// Hides the discount label by default. Special and long keep its space with INVISIBLE,
			// and other themes collapse it with GONE. It is shown again below only for a
			// discounted item that is for sale.
			if(theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")){
				offTextView.setVisibility(View.INVISIBLE);
			}else {
				offTextView.setVisibility(View.GONE);
			}

			// set color
			if(theme.equalsIgnoreCase("box") || theme.equalsIgnoreCase("lite") || theme.equalsIgnoreCase("lite_box") ){
				oldPriceView.setTextColor(Color.parseColor("#4a4a4a"));
				priceView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
			}

			// The same reset for the old price: model2, special and long keep its space.
			if(theme.equalsIgnoreCase("model2") || theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")){
				oldPriceView.setVisibility(View.INVISIBLE);
			}else {
				oldPriceView.setVisibility(View.GONE);
			}

			if(theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")){
				priceView.setGravity(Gravity.RIGHT);
			}else {
				priceView.setGravity(Gravity.CENTER_HORIZONTAL);
			}




			// Zero padding keeps a hidden or collapsed old price from taking extra room. The
			// padding is restored below only when an old price is shown.
			oldPriceView.setPadding(0,0,0,0);





			// Status 1 means the product is for sale and shows its price in toman. Statuses 0, 2,
			// 3 and 4 each replace the price with a centered message string instead.
			if(item.getProductStatus() == 1){
				priceView.setText(GC.toPersianMoney(item.getPrice()) + " " + context.getString(R.string.toman));
				// An old price of "0" means no discount, and box, lite and lite_box then show the
				// price in green instead of the primary color set above.
				if(item.getOldPrice().equalsIgnoreCase("0")) {
					if (theme.equalsIgnoreCase("box") || theme.equalsIgnoreCase("lite") || theme.equalsIgnoreCase("lite_box") ) {
						priceView.setTextColor(Color.parseColor("#01aa15"));
					}
				}else {

					if (theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")) {
						priceView.setGravity(Gravity.RIGHT);
					}else {
						priceView.setGravity(Gravity.LEFT);
					}

					// Restores the saved padding so the visible old price keeps its layout
					// spacing.
					oldPriceView.setPadding(leftPadding,0,rightPadding,0);
					oldPriceView.setText(GC.toPersianMoney(item.getOldPrice()));
					oldPriceView.setVisibility(View.VISIBLE);
					// Strike-through is added for every theme except fade.
					if(!theme.equalsIgnoreCase("fade")) {
						oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}




					// Both prices must parse as integers here. The discount percent is (old - new)
					// / old * 100, so an old price of 120000 and a new price of 90000 give 25.0,
					// shown with one decimal in Persian digits.
					int newprice =Integer.parseInt(item.getPrice());
					if(newprice> 0 && GC.getBoolConfig(context,"global_config","has_offTag")) {
						int oldPrice = Integer.parseInt(item.getOldPrice());
						float off = (float) (oldPrice - newprice) / oldPrice * 100;
						// A view tagged notag gets the localized word for off after the percent
						// sign, while other layouts show the percent alone.
						if(offTextView.getTag().equals("notag")) {
							offTextView.setText(GC.toPersianNumber(String.format("%.1f", off)) + "% " + context.getString(R.string.off));
						}else {
							offTextView.setText(GC.toPersianNumber(String.format("%.1f", off)) + "%");
						}
						offTextView.setVisibility(View.VISIBLE);

					}
				}

			}else {

				priceView.setGravity(Gravity.CENTER_HORIZONTAL);

				if(item.getProductStatus() == 2){
					priceView.setText(context.getString(R.string.coming_soon));
				}else if(item.getProductStatus() == 0){
					priceView.setText(context.getString(R.string.dont_exist));
				}else if(item.getProductStatus() == 3){
					priceView.setText(context.getString(R.string.madking_finished));
				}else if(item.getProductStatus() == 4){
					priceView.setText(context.getString(R.string.contact_for_info));
				}
			}



			// Clears any bitmap left from a recycled item and shows the placeholder until the new
			// image loads.
			imageView.setImageBitmap(null);
			placeHolder.setVisibility(View.VISIBLE);
			// An empty URL leaves the placeholder in place. Otherwise Picasso loads the image and,
			// on success, hides the placeholder and swaps in a copy of the bitmap with corners
			// rounded at radius 5 by ImageHelper. On error nothing changes.
			if (!item.getImageUrl().isEmpty()) {


				// load the thumbnail and round its corners
				Picasso.with(context).load(item.getImageUrl()).into(imageView, new Callback() {
					@Override
					public void onSuccess() {
						placeHolder.setVisibility(View.GONE);
						Bitmap loadedBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
						Bitmap roundedBitmap = ImageHelper.getRoundedCornerBitmap(loadedBitmap,5);
						imageView.setImageBitmap(roundedBitmap);
					}

					@Override
					public void onError() {

					}
				});
			}


			itemView.post(new Runnable() {
				@Override
				public void run() {
				}
			});




		}
	}

	/**
	 * Appends to the same list the caller passed to the constructor and redraws every row.
	 */
	public void addItems(List<ProductHorizontalItem> list) {
		mDataSet.addAll(list);
		notifyDataSetChanged();
	}

	/*interface*/

	public interface OnThumbClickInterface {
		/**
		 * uniqId and title come from the clicked holder's last bind, and sharedView is its
		 * thumbnail.
		 */
		public void onThumbClickListener(String uniqId,String title, ImageView sharedView);
	}
}
