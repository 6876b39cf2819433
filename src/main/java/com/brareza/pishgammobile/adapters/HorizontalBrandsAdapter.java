/*
 * Lists brands in a RecyclerView using brands_holder rows that show only a thumbnail loaded with
 * Picasso. Each row's image address is the adapter's base string followed by the brand's image
 * name. A tap reports the brand's name and id to the listener given at construction. addItems
 * appends to the list passed in and rebinds all rows.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.items.BrandItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HorizontalBrandsAdapter extends RecyclerView.Adapter<HorizontalBrandsAdapter.ModelViewHolder> {

    private List<BrandItem> dataList = new ArrayList<>();
    private final OnItemClickListener itemClickListener;
    Context context;
    String imageUrl;

    public HorizontalBrandsAdapter(List<BrandItem> dataList, Context context, OnItemClickListener itemClickListener, String imageUrl) {
        // The given list is kept without copying, so addItems also grows the caller's list.
        this.dataList = dataList;
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.imageUrl = imageUrl;
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.brands_holder, viewGroup, false);

        return new ModelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {
        if (dataList == null || position < 0 || position >= dataList.size())
            return;

        holder.bind(dataList.get(position), itemClickListener);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<BrandItem> items) {
        dataList.addAll(items);
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbImage;

        ModelViewHolder(View itemView) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.thumb_image);
        }

        public void bind(final BrandItem data, final OnItemClickListener listener) {
            //Loaded with Picasso
            GC.monitorLog("data.getImageName(): " + data.getImageName());
            // getImageName must not return null, because isEmpty is called on it here and below.
            if (!data.getImageName().isEmpty())
                Picasso.with(context).load(data.getImageName()).into(thumbImage);

            // No separator is added, so the base string must end where the name begins. Clearing
            // the bitmap for an empty name matters because holders are recycled: without it, a
            // brand with no image would show the picture of the brand bound before it.
            String imageName = imageUrl + data.getImageName();

            // With no name there is no image to load, only the base address.
            if (!data.getImageName().isEmpty())
                Picasso.with(context).load(imageName).into(thumbImage);
            else
                thumbImage.setImageBitmap(null);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // data is captured as final on each bind, so a recycled row reports the brand
                    // it was last bound to.
                    listener.onItemClick(data.getName(), data.getId());
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String item, String id);
    }
}
