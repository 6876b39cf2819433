/*
 * Shows shopping-basket rows with product image, title, optional variant, quantity with unit, unit
 * price and line total, and opens the product page when a row's top panel is tapped. The theme
 * string picks the row layout, and "advanced" also pads the last row. An HTML basket banner from
 * the application object appears only on the first row when the "basket_text" config flag is on
 * and the text is non-empty. The banner's expand/collapse state is one adapter-wide flag shared by
 * all holders. removeAt drops a row and rebinds the rows after it, and getSumPrices totals the
 * line prices.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.BasketProductItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BasketItemAdapter extends RecyclerView.Adapter<BasketItemAdapter.MyViewHolder> {

    Context activityContext;
    private ArrayList<BasketProductItem> basketList;
    /**
     * Set once from the list size in the constructor; removeAt does not update it, and binding
     * reads basketList.size() directly.
     */
    int numberItems;
    String theme;
    /**
     * Recomputed in every holder constructor, so it holds the result of the most recently created
     * holder's check.
     */
    boolean showBasketText=false;
    /**
     * Banner expansion state for the whole adapter rather than per holder; it starts collapsed.
     */
    boolean basketTextExpand = false;


    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TypefacedTextView titleView,variantView,variantTitleView;
        private TypefacedTextView countView,priceView,sumPriceView;
        private ImageView imageView;
        private ImageButton btnRemove;
        RelativeLayout basketTopPanel,basketItem;
        private RelativeLayout continueBox,basketTextLayout;
        private TypefacedTextView countTitle,sumPriceTitle,basketText;
        private TypefacedTextView continueText;
        private LinearLayout fadeBg,continueLayout;
        private ImageView expandText;
        private CardView basketTextCV;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.thumbImage);
            titleView = (TypefacedTextView) view.findViewById(R.id.title);
            variantTitleView = (TypefacedTextView) view.findViewById(R.id.variant_title);
            variantView = (TypefacedTextView) view.findViewById(R.id.variant);
            countView = (TypefacedTextView) view.findViewById(R.id.count);
            priceView = (TypefacedTextView) view.findViewById(R.id.price);
            sumPriceView = (TypefacedTextView) view.findViewById(R.id.sum_price);
            btnRemove = (ImageButton) view.findViewById(R.id.remove);
            basketTopPanel=(RelativeLayout)view.findViewById(R.id.basket_top_panel);
            basketItem=(RelativeLayout)view.findViewById(R.id.basket_item);
            countTitle=(TypefacedTextView)view.findViewById(R.id.count_title);
            sumPriceTitle=(TypefacedTextView)view.findViewById(R.id.sum_price_title);
            basketText=(TypefacedTextView)view.findViewById(R.id.basket_text);
            basketTextCV = (CardView) view.findViewById(R.id.basket_text_cv);
            continueBox=(RelativeLayout)view.findViewById(R.id.continue_box);
            basketTextLayout=(RelativeLayout)view.findViewById(R.id.basket_text_layout);
            continueText=(TypefacedTextView)view.findViewById(R.id.continue_text);
            fadeBg=(LinearLayout)view.findViewById(R.id.fade_bg);
            continueLayout=(LinearLayout)view.findViewById(R.id.continue_layout);
            expandText=(ImageView)view.findViewById(R.id.expand_text);
            // True only when the config flag is set and the application's basketText is non-null
            // and non-empty.
            showBasketText= GC.getBoolConfig(activityContext,"global_config","basket_text")
                    && ((AppStarter) activityContext.getApplicationContext()).basketText!=null && !((AppStarter) activityContext.getApplicationContext()).basketText.isEmpty();

            // Toggles the banner. Expanding hides the fade, relabels the button "close", lets the
            // text area grow to MATCH_PARENT and swaps the arrow. Collapsing restores the fixed
            // height from R.dimen.basket_text_layout, the fade and the gradient background.
            continueBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    basketTextExpand=!basketTextExpand;
                    if(basketTextExpand){
                        fadeBg.setVisibility(View.GONE);
                        continueText.setText(activityContext.getString(R.string.close));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        basketTextLayout.setLayoutParams(params);
                        expandText.setImageResource(R.drawable.ic_collapse_arrow);
                        continueLayout.setBackgroundColor(Color.parseColor("#00000000"));
                    }else {
                        fadeBg.setVisibility(View.VISIBLE);
                        continueText.setText(activityContext.getString(R.string.continue_text));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)activityContext.getResources().getDimension(R.dimen.basket_text_layout));
                        basketTextLayout.setLayoutParams(params);
                        expandText.setImageResource(R.drawable.ic_expand_arrow);
                        continueLayout.setBackgroundResource(R.drawable.vertical_text_gradient);

                    }
                }
            });



        }
    }


    public BasketItemAdapter(ArrayList<BasketProductItem> basketList, Context activityContext, String theme) {
        this.activityContext = activityContext;
        this.basketList = basketList;
        // basketList must not be null here. The last row is found from the list's current size.
        this.numberItems = this.basketList.size();
        this.theme=theme;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // Only "normal" (any letter case) picks basket_list_item; every other theme value,
        // "advanced" included, inflates basket_list_item2.
        if(theme.equalsIgnoreCase("normal"))
            itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.basket_list_item, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.basket_list_item2, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final  int position) {
        final BasketProductItem basketItem = basketList.get(position);

        // The banner card is visible only on position 0; the HTML is still set on every row while
        // the feature is on.
        if(showBasketText){
            if(position>0){
                holder.basketTextCV.setVisibility(View.GONE);
            }else{
                holder.basketTextCV.setVisibility(View.VISIBLE);
            }
            holder.basketText.setTextViewHTML(((AppStarter) activityContext.getApplicationContext()).basketText);
        }else{
            holder.basketTextCV.setVisibility(View.GONE);
        }

        // Adds 75dp of bottom padding to the last row in the "advanced" theme; other rows get the
        // layout's 5dp back, so a recycled holder does not keep it.
        if(theme.equalsIgnoreCase("advanced") &&  position==basketList.size()-1) {
            holder.basketItem.setPadding(GC.dpToPx(10), GC.dpToPx(5), GC.dpToPx(10), GC.dpToPx(75));
        }else {
            holder.basketItem.setPadding(GC.dpToPx(10), GC.dpToPx(5), GC.dpToPx(10), GC.dpToPx(5));
        }

        final String productId=basketItem.getProductId();
        final String productTitle=basketItem.getTitle();
        // With no unit, the count reads as the count in Persian digits plus the generic "number"
        // string, e.g. count "3" shows 3 followed by that string. With a unit such as "kg", the
        // unit replaces it and the count title switches to the "howmany" string.
        if(basketItem.getProductUnit().isEmpty()){
            holder.countTitle.setText(activityContext.getString(R.string.count));
            holder.countView.setText(GC.toPersianNumber(basketItem.getCount())+" "+activityContext.getString(R.string.number));
            holder.sumPriceTitle.setText(activityContext.getString(R.string.full_price)+"("+GC.toPersianMoney(basketItem.getCount())+" "+activityContext.getString(R.string.number)+"):");
        }else {
            holder.countTitle.setText(activityContext.getString(R.string.howmany));
            holder.sumPriceTitle.setText(activityContext.getString(R.string.full_price)+"("+GC.toPersianMoney(basketItem.getCount())+" "+basketItem.getProductUnit()+"):");
            holder.countView.setText(GC.toPersianNumber(basketItem.getCount())+" "+basketItem.getProductUnit());
        }
        // Tag joins bind-time position, product id and variant id, e.g. position 2, product "57",
        // variant "4" gives "2_57_4". The view id becomes the product id as an int, and a
        // non-numeric id throws NumberFormatException here.
        holder.btnRemove.setTag(position+"_"+basketItem.getProductId()+"_"+basketItem.getVariantId());
        holder.btnRemove.setId(Integer.parseInt(basketItem.getProductId()));
        holder.titleView.setText(basketItem.getTitle());
        // Variant views are hidden for an item without a variant and shown again for one with a
        // variant, so a reused holder does not keep them hidden.
        if(basketItem.getVariantTitle().isEmpty()){
            holder.variantView.setVisibility(View.GONE);
            holder.variantTitleView.setVisibility(View.GONE);
        }else {
            holder.variantView.setText(basketItem.getVariantTitle());
            holder.variantView.setVisibility(View.VISIBLE);
            holder.variantTitleView.setVisibility(View.VISIBLE);
        }
        holder.priceView.setText(GC.toPersianMoney(basketItem.getPrice())+" "+activityContext.getString(R.string.toman));
        holder.sumPriceView.setText(GC.toPersianMoney(basketItem.getSumPrice().toString())+" "+activityContext.getString(R.string.toman));
        // Empty image URL shows the placeholder drawable; otherwise Picasso loads the URL into the
        // same ImageView.
        if(!basketItem.getImageUrl().isEmpty()){
            Picasso.with(activityContext).load(basketItem.getImageUrl()).into(holder.imageView);
        }else {
            holder.imageView.setImageResource(R.drawable.placeholder);
        }


        // Opens ProductPage with the product id under "uniqueId" and the title under
        // "productTitle", captured when the row was bound.
        holder.basketTopPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent= new Intent(activityContext,ProductPage.class);
                intent.putExtra("uniqueId",productId);
                intent.putExtra("productTitle",productTitle);
                activityContext.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return basketList.size();
    }

    /**
     * Removes the row, animates its removal, then rebinds from that position so later rows refresh
     * their position-based tags, padding and banner visibility. E.g. removing position 1 of 4
     * leaves 3 items and calls notifyItemRangeChanged(1, 3). Any exception, such as an
     * out-of-range index, is logged and swallowed.
     */
    public void removeAt(int position) {
try {
    basketList.remove(position);
    notifyItemRemoved(position);
    notifyItemRangeChanged(position, basketList.size());
}catch (Exception ex){
    GC.monitorLog("Basket Item Remove: Catch error: " + ex.toString());
}
    }
    /**
     * Adds up each item's getSumPrice(); it returns 0 for an empty basket and would throw if
     * any price were null.
     */
    public Long getSumPrices() {
        Long sPrice = Long.valueOf(0);
        for (BasketProductItem basketProductItem : basketList) {
            sPrice = sPrice + basketProductItem.getSumPrice();
        }
        return sPrice;
    }
}
