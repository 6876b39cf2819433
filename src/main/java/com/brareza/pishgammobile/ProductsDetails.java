/*
 * Shows a product's attributes grouped under sticky headers, with the product title in a custom
 * toolbar view. The flat list of DetailsItem arrives serialized in the intent. One pass splits it
 * into header entries and attribute entries, linking each attribute to the latest header by index.
 * Both lists then go to DetailsStickyAdapter together with the title.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brareza.pishgammobile.adapters.DetailsStickyAdapter;
import com.brareza.pishgammobile.items.DetailsItem;
import com.brareza.pishgammobile.items.StickyDetailsHeader;
import com.brareza.pishgammobile.items.StickyDetailsItem;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProductsDetails extends AppCompatActivity{

    StickyListHeadersListView stickyList;
    ArrayList<DetailsItem> detailsList;
    ArrayList<StickyDetailsHeader> attributeHeaders;
    ArrayList<StickyDetailsItem> attributeTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_details);

        Intent intent=getIntent();
        String productTitle=intent.getStringExtra("product_title");

        Toolbar mToolBar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView titleTextView= (TextView) v.findViewById(R.id.title);
        titleTextView.setText(productTitle);
        ab.setCustomView(v);

        // The launching intent must carry a "detailsList" extra; getExtras() and the cast assume
        // it is present and holds an ArrayList of DetailsItem.
        detailsList= (ArrayList<DetailsItem>) intent.getExtras().getSerializable("detailsList");
        attributeHeaders=new ArrayList<>();
        attributeTitles =new ArrayList<>();
        // Counts the headers seen so far, so headerCount-1 is the index of the current header in
        // attributeHeaders.
        int headerCount=0;
        for(int i=0;i<detailsList.size();i++){
            DetailsItem currentItem= detailsList.get(i);
            // Type matching ignores case, so "Title" and "TITLE" also start a new header.
            if(currentItem.getType().equalsIgnoreCase("title")){
                StickyDetailsHeader mStickyDetailsHeader=new StickyDetailsHeader();
                headerCount++;
                mStickyDetailsHeader.setLabel(currentItem.getLabel());
                attributeHeaders.add(mStickyDetailsHeader);
            }else{
                StickyDetailsItem mAttributeTitle=new StickyDetailsItem();
                mAttributeTitle.setLabel(currentItem.getLabel());
                // Yes/no attributes are shown as a tick string rather than their raw value. "true"
                // or "1", in any case, map to yes_tick, and anything else, including "false" or
                // "0", maps to no_tick.
                if(currentItem.getType().equalsIgnoreCase("yesno")){
                    if(currentItem.getValue().equalsIgnoreCase("true") ||
                            currentItem.getValue().equalsIgnoreCase("1")){
                        mAttributeTitle.setValue(getString(R.string.yes_tick));
                    }else{
                        mAttributeTitle.setValue(getString(R.string.no_tick));
                    }
                }else{
                    mAttributeTitle.setValue(currentItem.getValue());
                }
                // For the sequence title, A, B, title, C, the headers get indexes 0 and 1, A and B
                // get header id "0", and C gets "1". An attribute that comes before any title gets
                // "-1".
                mAttributeTitle.setHeaderId(""+(headerCount-1));
                mAttributeTitle.setType(currentItem.getType());
                attributeTitles.add(mAttributeTitle);
            }
        }

        stickyList= (StickyListHeadersListView) findViewById(R.id.details_sticky_list);
        DetailsStickyAdapter mDetailsStickyAdapter=new DetailsStickyAdapter(this,attributeHeaders,
                attributeTitles,productTitle);
        stickyList.setAdapter(mDetailsStickyAdapter);

        stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void manageClicks(View v){
        // Only the back button is handled, and it closes this screen; clicks from other views do
        // nothing.
        switch (v.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }
}
