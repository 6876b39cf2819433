/*
 * Lists brands as logo plus name, building each logo URL by appending the brand's image name to
 * the base imageUrl. Tapping a row opens CategoryProducts with a map holding the brand's
 * "brand_id" and a page title made from a string resource and the brand name. Each holder keeps
 * the position it was last bound to, set through setPostion during binding, and its click
 * listener, attached once in the constructor, reads the brand at that position. addItems appends
 * to the caller's list and redraws everything.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brareza.pishgammobile.CategoryProducts;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.BrandItem;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrandsVerticalAdapter extends RecyclerView.Adapter<BrandsVerticalAdapter.BrandViewHolder> {

    private List<BrandItem> dataList = new ArrayList<>();
    Context context;
    String imageUrl;
    public BrandsVerticalAdapter(List<BrandItem> dataList , Context context, String imageUrl) {
        this.dataList = dataList;
        this.context = context;
        this.imageUrl=imageUrl;
    }

    @Override
    public BrandsVerticalAdapter.BrandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BrandViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vertical_brand_item, parent, false));
    }


    @Override
    public void onBindViewHolder(final BrandsVerticalAdapter.BrandViewHolder holder, final int position) {


        final BrandItem item = dataList.get(position);
        // Must run on every bind: the click listener created in the constructor looks the brand up
        // by this stored position, so a recycled holder would otherwise open the wrong brand.
        holder.setPostion(position);
        final String image_url=imageUrl+item.getImageName();
        // The concatenation is empty only when both the base URL and the image name are empty, the
        // one case that clears the logo.
        if(!image_url.isEmpty()){
            Picasso.with(context).load(image_url).into(holder.brandLogo);

        }else {
            holder.brandLogo.setImageBitmap(null);
        }
        holder.brandName.setText(item.getName());

    }



    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class BrandViewHolder extends RecyclerView.ViewHolder {
        ImageView brandLogo;
        TypefacedTextView brandName;
        /**
         * Position from the latest bind; until the first bind it is 0.
         */
        private int position;

        BrandViewHolder(View itemView) {
            super(itemView);
            brandLogo=(ImageView)itemView.findViewById(R.id.brand_logo);
            brandName=(TypefacedTextView)itemView.findViewById(R.id.brand_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GC.monitorLog("Brand Clicked!!!: "+dataList.get(position).getId());
                    Intent intent= new Intent(context,CategoryProducts.class);
                    Map<String,String> item_setting = new HashMap<>();
                    item_setting.put("brand_id",dataList.get(position).getId());
                    // The HashMap is passed as a Serializable extra under "itemSetting" together
                    // with the built title.
                    intent.putExtra("itemSetting",(Serializable)item_setting);
                    intent.putExtra("pageTitle",context.getString(R.string.brand_products_list)+" "+dataList.get(position).getName());
                    context.startActivity(intent);
                }
            });

        }

        public void setPostion(int position) {
            this.position=position;
        }
    }

    /**
     * Appends to the list given in the constructor and refreshes every row.
     */
    public void addItems(List<BrandItem> items){
        dataList.addAll(items);
        notifyDataSetChanged();
    }


}
