/*
 * Shows an about screen whose action bar carries a custom title view instead of the default title.
 * It also fills a text view with the app's name, a version label and the version string that the
 * application object read at startup. A back button click closes the activity.
 */
package com.brareza.pishgammobile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The default title is switched off and custom view display switched on, so the inflated
        // appbar_title layout stands in as the bar's title.
        actionBar.setDisplayShowCustomEnabled(true);    //enable it to display a custom view in the action bar.
        actionBar.setDisplayShowTitleEnabled(false);    //disable title

        LayoutInflater mInflater = LayoutInflater.from(this);
        View actionBar_view = mInflater.inflate(R.layout.appbar_title, null);
        TextView tv_title = (TextView) actionBar_view.findViewById(R.id.title);
        tv_title.setText(getString(R.string.about));

        actionBar.setCustomView(actionBar_view);
        TextView tv = (TextView)findViewById(R.id.version_text);
        // appVersion holds the package versionName, or "1.0" if AppStarter could not read it.
        tv.setText(getString(R.string.app_farsi_name)+" - "+getString(R.string.version)+" "+((AppStarter)getApplication()).appVersion);
    }

    /**
     * Handles clicks by view id; only the back button id is acted on, and any other id does
     * nothing.
     */
    public void manageClicks(View view) {
        int itemId = view.getId();
        if (itemId == R.id.back_button){
            finish();
        }
    }
}
