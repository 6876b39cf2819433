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
import com.brareza.pishgammobile.tools.JalaliCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists purchased downloadable files with purchase time, size and a download button.
 */
public class PurchaseFilesAdapter extends RecyclerView.Adapter<PurchaseFilesAdapter.PurchaseViewHolder> {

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

        holder.setId(item.getProduct_id());
        holder.setTitle(item.getProduct_title());
        holder.setDownloadLink(item.getFile_link());
        holder.setFileName(item.getFile_title());
        holder.setProductTitle(item.getProduct_title());

        // getDate() must be a decimal string of epoch seconds; any other text throws
        // NumberFormatException while binding.
        long nowSecond = Long.parseLong(item.getDate());
        // timeZone hours are subtracted before converting to milliseconds, e.g. 3.5 gives 12600
        // seconds. The (int) cast drops any fraction of a second.
        Date date = new Date(
                (nowSecond - (int) (((AppStarter) context.getApplicationContext()).timeZone * 3600)) * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar.MONTH counts from 0 and is passed unchanged to gregorianToJalali. Minutes are
        // zero-padded, so 9:05 shows as "9:05".
        String dateTxt = JalaliCalendar.gregorianToJalali(new JalaliCalendar.YearMonthDate(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))) + ", " +
                cal.get(Calendar.HOUR_OF_DAY) + ":" +
                (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);

        // Digits are turned into Persian numerals only after the whole string is built.
        holder.dateTxt.setText(GC.toPersianNumber(dateTxt));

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


            // Tapping anywhere else on the row opens the product page; the download button has its
            // own listener.
            itemView.setOnClickListener(this);
            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            sizeTitleTxt = (TypefacedTextView) itemView.findViewById(R.id.size_title_txt);
            downloadBtn = (TypefacedTextView) itemView.findViewById(R.id.download_btn);
            dateTxt = (TypefacedTextView) itemView.findViewById(R.id.date);

            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The private key is always joined with "&", so the link must already contain
                    // a query string.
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
            Intent intent = new Intent(context, ProductPage.class);
            intent.putExtra("uniqueId", this.id);
            intent.putExtra("productTitle", this.title);
            context.startActivity(intent);
        }

    }

    /**
     * dataList is the caller's list held by reference, so appending here also changes the caller's
     * list.
     */
    public void addItems(List<PurchaseFilesItem> items) {
        dataList.addAll(items);
        notifyDataSetChanged();
    }

    public interface clickDownloadLink {
        void onDownloadClick(String downloadLink, String fileName, String productTitle);
    }

}
