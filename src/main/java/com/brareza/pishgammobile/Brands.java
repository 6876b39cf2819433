/*
 * Lists the brands in a grid under a toolbar with a custom title view. The list is loaded by
 * LoadBrands, which reports back through the GetBrands callback this activity implements. A server
 * error shows a toast and closes the screen; a failure with no error code opens NoInternet
 * instead.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.BrandsVerticalAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.LoadBrands;
import com.brareza.pishgammobile.customviews.ScrollingGridLayoutManager;
import com.brareza.pishgammobile.items.BrandItem;

import java.util.HashMap;
import java.util.List;

public class Brands extends AppCompatActivity implements LoadBrands.GetBrands {

    RecyclerView brandsRV;
    BrandsVerticalAdapter brandsVerticalAdapter;
    ScrollingGridLayoutManager gridLayoutManagaer;
    CircularProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brands);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater=LayoutInflater.from(this);
        View view=inflater.inflate(R.layout.appbar_title, null);
        TextView appTitle=(TextView)view.findViewById(R.id.title);
        appTitle.setText(getString(R.string.brands_list));
        actionBar.setCustomView(view);

        brandsRV=(RecyclerView)findViewById(R.id.brands_rv);
        gridLayoutManagaer=new ScrollingGridLayoutManager(this, 2, 0);

        brandsRV.setLayoutManager(gridLayoutManagaer);

        progressView=(CircularProgressView)findViewById(R.id.progress_view);
        // Loading starts as soon as the screen is created, and the result arrives in GetBrands.
        new LoadBrands(Brands.this,null,0).execute(getString(R.string.brands_url));
    }

    /**
     * Only status, errorCode, errorMessage, brands and imageUrl are used here; homeItem and
     * widgetPlace are ignored.
     */
    @Override
    public void GetBrands(boolean status, int errorCode, String errorMessage, List<BrandItem> brands, String imageUrl, HashMap<String, String> homeItem, int widgetPlace) {

        if(status)
        {
            // An empty list leaves the RecyclerView without an adapter, so nothing is shown.
            if(brands.size()>0)
            {
                brandsVerticalAdapter = new BrandsVerticalAdapter(brands, Brands.this, imageUrl);
                brandsRV.setAdapter(brandsVerticalAdapter);
            }
        }
        else
        {
            // An errorCode of -1 means the server gave no error, so the failure is treated as a
            // lost connection.
            if(errorCode!=-1)
            {
                GC.makeToast(
                        getApplicationContext(),
                        errorMessage
                );
                finish();
            }
            else
            {
                Intent i=new Intent(Brands.this, NoInternet.class);
                // whichActivity tells NoInternet that this screen was the one that failed.
                i.putExtra("whichActivity", "Brands");
                startActivity(i);
                finish();
            }
        }

    }

    //Manage clicks
    public void manageClicks(View v) {
        switch (v.getId()) {
            // The toolbar back button just closes this screen.
            case R.id.back_button:
                finish();
                break;
        }
    }
}
