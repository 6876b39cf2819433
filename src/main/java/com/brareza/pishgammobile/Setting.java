/*
 * Shows a settings screen with two switches, each mirroring a boolean in the app's private shared
 * preferences, and writes every toggle straight back to that store. onCreate first builds the app
 * bar with a custom title view. It then opens the preferences, reads both values and sets the
 * switches from them, and only after that attaches the listeners, so the initial setChecked calls
 * write nothing back.
 */
package com.brareza.pishgammobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class Setting extends AppCompatActivity {

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
//Appbar Starts
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which returns the bar installed here.
        setSupportActionBar(tb);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        // The built-in title is hidden so the custom title view set below is the only title shown.
        ab.setDisplayShowTitleEnabled(false);

    /* add page title to app bar */
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView titleTV = (TextView) v.findViewById(R.id.title);
        titleTV.setText(getString(R.string.activity_setting));
        ab.setCustomView(v);
//Appbar Ends


        pref = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE); // 0 - for private mode
        // One editor is kept for the activity and shared by both switch listeners.
        editor = pref.edit();
        //GET NOTIFICATION
        boolean getNotification = pref.getBoolean("getNotification", true);
        Switch get_notificationView = (Switch)findViewById(R.id.get_notification);
        get_notificationView.setTypeface(((AppStarter) getApplication()).getFontLite());
        get_notificationView.setChecked(getNotification);
        //INTERNAL BROWSER
        boolean internalBrowser = pref.getBoolean("internalBrowserStatus", true);
        Switch internalBrowserView = (Switch)findViewById(R.id.internal_browser);
        internalBrowserView.setTypeface(((AppStarter) getApplication()).getFontLite());
        internalBrowserView.setChecked(internalBrowser);

        //******** set actions********//
        get_notificationView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("getNotification", isChecked);
                // commit writes synchronously and returns only after the value is stored.
                editor.commit();
            }
        });

        internalBrowserView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("internalBrowserStatus", isChecked);
                editor.commit();
            }
        });

    }

    // toolbar click handler
    public void manageClicks(View clickedView) {
        // Only back_button is handled; clicks from any other view are ignored.
        int buttonId = clickedView.getId();
        if(buttonId == R.id.back_button)
            finish();
    }

}
