/*
 * Lists stored messages and opens the target of a tapped message. onStart reloads the list from
 * the application's DBHelper each time the screen becomes visible, showing a placeholder text when
 * it is empty. A tapped site address is resolved through GetPageInfo, whose result comes back to
 * getPageInfoFinished for navigation; other addresses open through GC.gotoWebAddress. A non-empty
 * notification id also triggers a status report.
 */
package com.brareza.pishgammobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brareza.pishgammobile.adapters.MessageListAdapter;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customclasses.SendNotificationStatus;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.MessageItem;
import com.brareza.pishgammobile.items.PageInfoItem;

import java.util.List;

public class MessageCenter extends AppCompatActivity implements GetPageInfo.GetInfo {
    RecyclerView messageListRV;
    List<MessageItem> messageListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.appbar_title, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(getString(R.string.message_center));
        mActionBar.setCustomView(mCustomView);


    }

    @Override
    public void onStart() {
        // Runs on every return to the screen, so a fresh adapter is built each time and changes to
        // stored messages show up without restarting the activity.
        super.onStart();

        DBHelper db = ((AppStarter) getApplication()).appDB;
        // The database result must not be null.
        messageListItems=db.getMessages();
        GC.monitorLog("messageListItems: " + messageListItems.size());

        // With no messages the RecyclerView is never set up and only nothing_text is made visible.
        if(messageListItems.size()>0) {
            messageListRV = (RecyclerView) findViewById(R.id.message_rv);
            messageListRV.setLayoutManager(new LinearLayoutManager(MessageCenter.this, LinearLayoutManager.VERTICAL, false));
            MessageListAdapter messageListAdapter = new MessageListAdapter(messageListItems, this, new MessageListAdapter.onClickMessage() {
                @Override
                public void onClickMessage(String url, String notificationId, String notificationPageId) {
                    // Addresses under site_address, except those under site_static_folder, are
                    // treated as app pages and resolved in the background; everything else,
                    // including static files, goes to gotoWebAddress.
                    if (url.startsWith(getString(R.string.site_address)) && !url.startsWith(getString(R.string.site_static_folder))) {
                        new GetPageInfo(MessageCenter.this).execute(GC.repeairQKey(url), notificationPageId);
                    } else {
                        GC.gotoWebAddress(url,MessageCenter.this);
                    }
                    if (!notificationId.isEmpty()) {
                        SendNotificationStatus sendNotificationStatus = new SendNotificationStatus(MessageCenter.this, getResources().getString(R.string.notification_url), notificationId);
                        // Runs on the thread pool rather than the default serial executor, so the
                        // report does not wait behind GetPageInfo or other queued tasks.
                        sendNotificationStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
            messageListRV.setAdapter(messageListAdapter);
        } else {
            (( TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);
        }
    }

    public void getPageInfoFinished(PageInfoItem pageInfoItem) {
        // A page of type "home" in any letter case leads to no navigation; every other type,
        // including a null type, goes to GC.gotoPageByInfo.
        if(pageInfoItem.getPageType()!=null && pageInfoItem.getPageType().equalsIgnoreCase("home")) {

        }
        else {
            GC.gotoPageByInfo(MessageCenter.this,pageInfoItem);
        }
    }
    
    public void manageClicks(View v){
        if (v.getId()==R.id.back_button)
            finish();
    }
}
