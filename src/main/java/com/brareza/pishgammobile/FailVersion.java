/*
 * Shows a screen titled with the fail_version string. Its update button opens this app's store
 * listing by package name, first through the market link from resources and, if starting that
 * throws, through the Play Store web page; the back button only closes the screen.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class FailVersion extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fail_version);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.appbar_title, null);
        TextView header_title= (TextView) customNav.findViewById(R.id.title);
        header_title.setText(getString(R.string.fail_version));
        actionBar.setCustomView(customNav);
    }

    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.update:
                // startActivity throws when no installed app handles the market link, and the
                // catch below handles that case.
                try {
                    // The link is the default_market string followed by the package name, so it
                    // always points at this app's own listing.
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.default_market) + getPackageName()));
                    // NO_HISTORY keeps the store screen out of the history once the user leaves
                    // it, and NEW_TASK with MULTIPLE_TASK starts it in a task of its own.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(launchIntent);
                } catch (Exception ex) {
                    // uri not work: no app takes the market link, so the same details page
                    // opens by its web address in the browser
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(launchIntent);
                }
                break;
        }
    }
}
