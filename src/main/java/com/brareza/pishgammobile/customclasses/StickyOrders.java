/*
 * Feeds a StickyListHeaders list in which each row is one ordered product and each header shows
 * the basket that product belongs to. Row data comes straight from the product list. Header data
 * is found in the basket list by comparing the product's basket id string, parsed as an int, with
 * each basket's id. getHeaderId gives every product of one basket the same id, so the library
 * groups those rows under one header, and getHeaderView fills that header from the matched basket.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.BasketOrderItem;
import com.brareza.pishgammobile.items.BasketOrderProduct;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyOrders extends BaseAdapter implements StickyListHeadersAdapter
{
	Context context;

	private LayoutInflater inflater;
	ArrayList<BasketOrderItem> listBaskets;
	ArrayList<BasketOrderProduct> listPoducts;

	public StickyOrders(Context context,ArrayList<BasketOrderItem> listBaskets,ArrayList<BasketOrderProduct> listPoducts)
	{
		 inflater = LayoutInflater.from(context);
		 this.listBaskets = listBaskets;
		 this.listPoducts= listPoducts;
		 this.context=context;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.orders_sticky_header, parent, false);
			holder.date = (TypefacedTextView) convertView.findViewById(R.id.date);
			holder.family = (TypefacedTextView) convertView.findViewById(R.id.family);
			holder.status = (TypefacedTextView) convertView.findViewById(R.id.status);
			holder.ordercode = (TypefacedTextView) convertView.findViewById(R.id.order_code);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// The position indexes the product list, so the header is reached through that row's
		// basket id. A non-numeric id throws NumberFormatException.
		int basketId = Integer.parseInt(listPoducts.get(position).getBasketId());

		BasketOrderItem bi= new BasketOrderItem();
		int basketIndex = 0;
		// The first basket with a matching id wins; if none matches, basketIndex stays 0 and the first
		// basket fills the header, and an empty basket list throws on get(0).
		for(int i=0;i<listBaskets.size();i++)
		{
			bi = listBaskets.get(i);
			if(basketId == Integer.parseInt(bi.getBasketId())) {
				basketIndex=i;
				break;
			}
		}

		BasketOrderItem basketItem = listBaskets.get(basketIndex);

		LinearLayout list_item = (LinearLayout) convertView.findViewById(R.id.header_row);
		// Adds 5dp of bottom padding under the header, converted to pixels.
		list_item.setPadding(0,0,0, GC.dpToPx(5));

		// getDate holds Unix time in seconds as a decimal string, shown as date, hour and minute.
		holder.date.setText(GC.numberToDate(basketItem.getDate(), context, 0));
		holder.family.setText(basketItem.getFamily());
		holder.status.setText(basketItem.getStatusTitle());
		holder.ordercode.setText(basketItem.getOrderCode());

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Uses the same lookup as getHeaderView. For example, a product with basket id "42" and a
		// basket with id "42" give header id 42, so all products of that basket fall under one
		// header.
		int basketId = Integer.parseInt(listPoducts.get(position).getBasketId());
		for(int i=0;i<listBaskets.size();i++)
		{
			BasketOrderItem bi = listBaskets.get(i);

			if(basketId == Integer.parseInt(bi.getBasketId())) {
				return Long.parseLong(bi.getBasketId());
			}
		}
		// Products whose basket id matches no basket all get header id 0, so they share one header
		// group.
		return 0;
	}

	/**
	 * Caches the header's text views so findViewById runs only when a header view is first
	 * inflated.
	 */
	class HeaderViewHolder {
		TypefacedTextView family;
		TypefacedTextView date;
		TypefacedTextView status;
		TypefacedTextView ordercode;
	}

	@Override
	public int getCount()
	{
		// There is one row per product, and headers add nothing to the count.
		return listPoducts.size();
	}

	@Override
	public Object getItem(int index)
	{
		BasketOrderProduct currentData = listPoducts.get(index);

		return currentData;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids follow list order rather than the product.
		return position;
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		ViewHolder holder;

		// Fetched before the inflate so that getLastItem is available when the layout is chosen.
		BasketOrderProduct itemdata = listPoducts.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			if(itemdata.getLastItem()) {
				convertView = inflater.inflate(R.layout.orders_sticky_lastitems, parent, false);
			}
			else { convertView = inflater.inflate(R.layout.orders_sticky_lastitems, parent, false); }
			holder.fullPrice = (TypefacedTextView) convertView.findViewById(R.id.full_price);
			holder.thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
			holder.title = (TypefacedTextView) convertView.findViewById(R.id.title);
			holder.variantTitle = (TypefacedTextView) convertView.findViewById(R.id.variant_title);
			holder.variant = (TypefacedTextView) convertView.findViewById(R.id.variant);
			holder.count = (TypefacedTextView) convertView.findViewById(R.id.count);
			holder.price = (TypefacedTextView) convertView.findViewById(R.id.price);
			holder.sumPrice = (TypefacedTextView) convertView.findViewById(R.id.sum_price);
			holder.fullPriceBox = (RelativeLayout) convertView.findViewById(R.id.full_price_box);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Picasso loads an image only when the thumb string is non-empty.
		if(!itemdata.getThumb().isEmpty()) {
			Picasso.with(context).load(itemdata.getThumb()).into(holder.thumbImage);
		}

		holder.title.setText(itemdata.getTitle());

		// The label and the value are hidden together when the product has no variant title.
		if (itemdata.getVariantTitle().isEmpty())
		{
			holder.variant.setVisibility(View.GONE);
			holder.variantTitle.setVisibility(View.GONE);
		}
		else
		{
			// shown again, as a recycled row may have hidden them
			holder.variant.setVisibility(View.VISIBLE);
			holder.variantTitle.setVisibility(View.VISIBLE);
			holder.variant.setText(itemdata.getVariantTitle());
		}

		holder.count.setText(GC.toPersianNumber(itemdata.getCount()));
		holder.price.setText(GC.toPersianMoney(itemdata.getPrice())+" "+this.context.getString(R.string.toman));
		holder.sumPrice.setText(GC.toPersianMoney(itemdata.getSumPrice())+" "+this.context.getString(R.string.toman));

		// Reset to hidden on every bind because a recycled view may have shown a basket total.
		// INVISIBLE keeps the box's space in the layout.
		holder.fullPriceBox.setVisibility(View.INVISIBLE);

		// Only the row flagged as its basket's last item shows the basket total.
		if(itemdata.getLastItem()) {
			holder.fullPrice.setText(GC.toPersianMoney(itemdata.getBasketPrice()) + " " + this.context.getString(R.string.toman));
			holder.fullPriceBox.setVisibility(View.VISIBLE);
		}

		RelativeLayout list_item = (RelativeLayout) convertView.findViewById(R.id.list_item);
		if(itemdata.getLastItem()) {
			// An extra 25dp under a basket's last row separates it from the next header. Other
			// rows are set back to zero because views are recycled.
			list_item.setPadding(0,0,0, GC.dpToPx(25));
		}
		else {
			list_item.setPadding(0,0,0,0);
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	class ViewHolder {
		ImageView thumbImage;
		TypefacedTextView title;
		TypefacedTextView variantTitle;
		TypefacedTextView variant;
		TypefacedTextView count;
		TypefacedTextView price;
		TypefacedTextView sumPrice;
		TypefacedTextView fullPrice;
		RelativeLayout fullPriceBox;
	}
}
