/*
 * Lists purchased files as rows showing the product title, a size label and a formatted date.
 * onBindViewHolder copies each item's product id, title, file link and file name into the holder,
 * and the holder's two click listeners read those fields when tapped. A row tap opens ProductPage
 * for that product, while the download button sends the link, with the application's private key
 * added, to the clickDownloadLink callback. addItems appends more entries and refreshes every row.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.PurchaseFilesItem;

import java.util.ArrayList;
import java.util.List;

public class PurchaseFilesAdapter extends RecyclerView.Adapter<PurchaseFilesAdapter.PurchaseViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, so addItems adds to that
     * same list object.
     */
    private List<PurchaseFilesItem> dataList = new ArrayList<>();
    Context context;
    public clickDownloadLink onClickDownloadLink;

    public PurchaseFilesAdapter(List<PurchaseFilesItem> dataList, Context context, clickDownloadLink onClickDownloadLink) {
        this.dataList = dataList;
        this.context = context;
        this.onClickDownloadLink = onClickDownloadLink;
    }

    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PurchaseViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_file_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PurchaseViewHolder holder, int position) {

        PurchaseFilesItem item = dataList.get(position);

        // The holder gets the product id, and the product title twice: once as title for the row
        // tap and once as productTitle for the download callback.
        holder.setId(item.getProduct_id());
        holder.setTitle(item.getProduct_title());
        holder.setDownloadLink(item.getFile_link());
        holder.setFileName(item.getFile_title());
        holder.setProductTitle(item.getProduct_title());

        // GC.numberToDate turns the item's date value into display text, here called with 0 as its
        // third argument.
        holder.dateTxt.setText(GC.numberToDate(item.getDate(), context, 0));

        holder.titleView.setText(item.getProduct_title());
        holder.sizeTitleTxt.setText(item.getSize_title());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TypefacedTextView titleView;
        private String title;
        private String id;
        private String downloadLink;
        private String fileName;
        private String productTitle;
        private TypefacedTextView sizeTitleTxt;
        private TypefacedTextView downloadBtn;
        private TypefacedTextView dateTxt;

        PurchaseViewHolder(View itemView) {
            super(itemView);


            itemView.setOnClickListener(this);
            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            sizeTitleTxt = (TypefacedTextView) itemView.findViewById(R.id.size_title_txt);
            downloadBtn = (TypefacedTextView) itemView.findViewById(R.id.download_btn);
            dateTxt = (TypefacedTextView) itemView.findViewById(R.id.date);

            // The listener is created once per holder and reads the holder fields only when
            // tapped, so it always uses the item most recently bound to this row.
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is added with "&", so the stored file link is expected to already
                    // contain a query part.
                    onClickDownloadLink.onDownloadClick(downloadLink +
                                    "&private_key=" + ((AppStarter) context.getApplicationContext()).privateKey,
                            fileName,
                            productTitle);
                }
            });
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDownloadLink(String downloadLink) {
            this.downloadLink = downloadLink;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setProductTitle(String productTitle) {
            this.productTitle = productTitle;
        }

        @Override
        public void onClick(View v) {
            // The activity is started from the adapter's context, with the product_id stored in
            // setId as the uniqueId extra.
            Intent intent = new Intent(context, ProductPage.class);
            intent.putExtra("uniqueId", this.id);
            intent.putExtra("productTitle", this.title);
            context.startActivity(intent);
        }

    }

    /**
     * notifyDataSetChanged rebinds every visible row, not just the appended range.
     */
    public void addItems(List<PurchaseFilesItem> items) {
        dataList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Receives the download URL with the key already added, the file name and the product title.
     */
    public interface clickDownloadLink {
        void onDownloadClick(String downloadLink, String fileName, String productTitle);
    }

}
