/*
 * RecyclerView adapter that lists payment banks by name and logo and keeps exactly one row
 * highlighted as the current choice. The lastSelected field holds the adapter position of the
 * highlighted row and links binding and clicks. bind highlights row 0 while nothing is chosen. A
 * tap reports the item to the OnItemClickListener, paints the tapped row, rebinds the previously
 * highlighted row so it falls back to the plain border, and then records the new position. Logos
 * are chosen by matching the item id against fixed strings, and addItems appends rows and redraws
 * the whole list.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.BankListItem;

import java.util.ArrayList;
import java.util.List;

public class BanksListAdapter extends RecyclerView.Adapter<BanksListAdapter.ModelViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's own list reference, so addItems
     * appends to that same list.
     */
    private List<BankListItem> dataList = new ArrayList<>();
    Context context;
    private final OnItemClickListener itemClickListener;
    /**
     * Adapter position of the highlighted row; -1 means none yet, which bind treats as "highlight
     * the first row".
     */
    private int lastSelected=(-1);

    public interface OnItemClickListener {
        void onItemClick(BankListItem item);
    }

    public BanksListAdapter(List<BankListItem> dataList , Context context, OnItemClickListener itemClickListener) {
        this.dataList = dataList;
        this.context = context;
        this.itemClickListener = itemClickListener;

    }

    @Override
    public BanksListAdapter.ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bank_list_holder, parent, false);
        return new ModelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {
        // A null list or an out-of-range position skips binding, so the holder keeps whatever it
        // showed before.
        if (dataList != null && position >=0 && position< dataList.size()) {
            holder.bind( dataList.get(position), itemClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }



    public void addItems(List<BankListItem> items){
        dataList.addAll(items);
        // A full refresh rebinds every row, and each row's highlight is then worked out again from
        // lastSelected.
        notifyDataSetChanged();
    }



    class ModelViewHolder extends RecyclerView.ViewHolder {

        private TypefacedTextView bankNameTxt;
        private LinearLayout bankLayout;
        private ImageView bankLogoImg;
        ModelViewHolder(View itemView) {
            super(itemView);


            // This listener is in effect only until bind runs, because bind installs a new click
            // listener on the same itemView; this one ignores taps on the row that is already
            // selected.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        if(lastSelected!=getAdapterPosition()) {
                            itemClickListener.onItemClick(dataList.get(getAdapterPosition()));

                            view.setBackgroundResource(R.drawable.payment_item_selected);
                            // Rebinding the old row before lastSelected changes lets its bind see
                            // a different position and paint the plain border.
                            notifyItemChanged(lastSelected);
                            lastSelected = getAdapterPosition();
                        }
                }
            });

            bankLayout=(LinearLayout)itemView.findViewById(R.id.bank_layout);
            bankNameTxt = (TypefacedTextView) itemView.findViewById(R.id.bank_name_text);
            bankLogoImg= (ImageView)itemView.findViewById(R.id.bank_logo_img);




        }

        public void bind( final BankListItem data, final OnItemClickListener itemClickListener) {
            bankNameTxt.setText(data.getTitle());
            // Tags the layout with the bank id, e.g. id "8" gives "online_8".
            bankLayout.setTag("online_"+data.getId());

            // Clears the logo first so that a recycled holder whose id matches no case does not
            // keep the previous bank's logo.
            bankLogoImg.setBackgroundResource(0);
            switch (data.getId()){
                case "3": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_pasargad); // پاسارگاد
                    break;
                case "4": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_parisan); // پارسیان
                    break;
                case "5": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_arianpal); // آریان پال
                    break;
                case "6": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_zarinpal); // زارین پال
                    break;
                case "8": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_mellat); // ملت
                    break;
                case "9": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_saman); // سامان
                    break;
                case "10": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_keshavarzi); // کشاورزی
                    break;
                case "11": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_ghavamin); // قوامین
                    break;
                case "12": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_irankish); // ایران کیش
                    break;
                case "13": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_saderat); // صادرات
                    break;
                case "14": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_post); // پست بانک
                    break;
                case "15": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_pay); // پی
                    break;
                case "16": bankLogoImg.setBackgroundResource(R.drawable.logo_bank_melli);  // ملی
                    break;
            }


            // Default choice: while lastSelected is -1, binding position 0 highlights it and sets
            // lastSelected to 0, without calling the click listener.
            if (lastSelected==-1&&getAdapterPosition() == 0) {//selecting first item
                bankLayout.setBackgroundResource(R.drawable.payment_item_selected);
                lastSelected=getAdapterPosition();
            }else if (lastSelected==getAdapterPosition()) {
                bankLayout.setBackgroundResource(R.drawable.payment_item_selected);

            }else{
                bankLayout.setBackgroundResource(R.drawable.radius_border_around);

            }

            // Replaces the constructor's listener on every bind. Unlike that one, it reports the
            // item even when the tapped row is already selected. The order matters:
            // notifyItemChanged must use the old lastSelected before it is overwritten, or it
            // would rebind the new row instead of un-highlighting the old one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(data);
                    view.setBackgroundResource(R.drawable.payment_item_selected);
                    notifyItemChanged(lastSelected);
                    lastSelected=getAdapterPosition();
                }
            });
        }



    }




}
