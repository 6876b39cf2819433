/*
 * Activity that fetches a wish list from the server and shows it in a vertical RecyclerView, with
 * a menu action that clears the whole list after the user confirms. onCreate starts LoadWishList
 * before it builds the adapter, and both use the same wishListItems list. The task's onPostExecute
 * runs on the UI thread after onCreate has returned, so the adapter already exists when the task
 * refills that list and notifies it. In both tasks, a server reply that holds an "error_code" and
 * an "error" is treated as a failure, and a reply without them is read as data. ClearWishList is
 * tracked in mClearWishListAsyncTask so that only one clear request runs at a time.
 */
package com.brareza.pishgammobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.WishListAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.WishListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishProductList extends AppCompatActivity {
    /**
     * Shared with the adapter by reference, so LoadWishList refills it in place instead of
     * assigning a new list.
     */
    List<WishListItem> wishListItems;
    RecyclerView wishListRV;
    CircularProgressView progressView;
    WishListAdapter wishListAdapter;
    /**
     * Non-null while a clear request is running; onOptionsItemSelected checks it before starting
     * another, and ClearWishList.onPostExecute sets it back to null.
     */
    ClearWishList mClearWishListAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView titleTextView = (TextView) v.findViewById(R.id.title);
        titleTextView.setText(getString(R.string.wish_list));
        actionBar.setCustomView(v);


        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        // The spinner keeps running until a task's onPostExecute stops it and hides it.
        progressView.startAnimation();
        wishListItems = new ArrayList<>();
        // The task's onPostExecute fills wishListItems, the same list the adapter is built on
        // below, and notifies the adapter.
        new LoadWishList().execute(getString(R.string.wishlist_url));

        wishListRV = (RecyclerView) findViewById(R.id.wishlist_rv);
        wishListRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The callback shows the empty-list text whenever the adapter calls onWishListEmpty.
        wishListAdapter = new WishListAdapter(wishListItems, this,
                new WishListAdapter.ifListEmpty() {
                    @Override
                    public void onWishListEmpty() {
                        TypefacedTextView nothingText = (TypefacedTextView) findViewById(R.id.nothing_text);
                        nothingText.setVisibility(View.VISIBLE);
                    }
                });

        wishListRV.setAdapter(wishListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wishlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_all_items) {

            // The dialog opens only when no clear request is running and the adapter has at least
            // one item; otherwise the tap does nothing.
            if (mClearWishListAsyncTask == null && wishListAdapter.getItemCount() > 0) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button shares this listener, so "no" falls through and only
                        // closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mClearWishListAsyncTask = new ClearWishList();
                            // The clear request is the wish product URL with the query parameter
                            // clear=1 appended.
                            mClearWishListAsyncTask.execute(getString(R.string.wish_product_url) + "?clear=1");
                        }
                    }
                };

                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setMessage(getString(R.string.are_you_sure_delete_items))
                        .setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            }
        }
        // The superclass result is returned for every item, including delete_all_items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler that receives the clicked view; back_button is the only id handled, and it
     * closes the activity.
     */
    public void manageClicks(View v) {

        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }

    }

    class LoadWishList extends AsyncTask<String, Void, Boolean> {
        /**
         * Stays -1 unless the reply carries an integer error_code, so onPostExecute can tell a
         * null reply from a server error.
         */
        private int errorCode = -1;
        private String errorString = "";
        // Filled on the worker thread; onPostExecute puts it into wishListItems.
        private ArrayList<WishListItem> loadedItems = new ArrayList<WishListItem>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;

            // The first execute() argument is passed through GC.makeFullAddress to build the
            // request URL.
            String requestUrl = GC.makeFullAddress(params[0], "", getApplicationContext());
            GC.monitorLog(requestUrl);

            WebRequest1 webRequest1 = new WebRequest1();
            JSONObject json = webRequest1.makeWebServiceCall(getApplicationContext(), requestUrl, "GET");
            // A null reply returns false with errorCode still -1, which onPostExecute sends to the
            // NoInternet screen.
            if (json == null)
                return result;

            JSONArray items;
            // The outer catch handles JSON errors from the item parsing. If any field is missing,
            // the task returns false and the items parsed so far are not shown.
            try {
                // If both error fields are read, control falls past the inner catch and false is
                // returned. If either one is missing, the exception is taken to mean a data reply
                // and the items are parsed. For example, {"error_code":2,"error":"msg"} gives
                // false with errorCode 2, and {"items":[]} gives true with no items.
                try {
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                } catch (Exception e1) {
                    items = json.getJSONArray("items");
                    // Each item needs all six fields, and product_status must be an integer;
                    // otherwise a JSONException goes to the outer catch.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        WishListItem wishListItem = new WishListItem();
                        wishListItem.setImageUrl(item.getString("thumb"));
                        wishListItem.setTitle(item.getString("title"));
                        wishListItem.setPrice(item.getString("price"));
                        wishListItem.setOldPrice(item.getString("old_price"));
                        wishListItem.setUniqueId(item.getString("id"));
                        wishListItem.setProductStatus(item.getInt("product_status"));

                        loadedItems.add(wishListItem);
                    }
                    // True even for an empty array; onPostExecute then shows nothing_text instead
                    // of notifying the adapter.
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
            if (success) {
                // Clearing and refilling, instead of assigning a new list, keeps the instance the
                // adapter holds.
                wishListItems.clear();
                wishListItems.addAll(loadedItems);
                if (wishListItems.size() > 0)
                    wishListAdapter.notifyDataSetChanged();
                else {
                    TypefacedTextView nothingText = (TypefacedTextView) findViewById(R.id.nothing_text);
                    nothingText.setVisibility(View.VISIBLE);
                }
            }
            else if(errorCode == 2){
                GC.makeToast(WishProductList.this, errorString);
                onBackPressed();
            }
            else{
                Intent noInternetIntent = new Intent(WishProductList.this, NoInternet.class);
                noInternetIntent.putExtra("whichActivity", "WishProductList");
                // NoInternet receives the raw code, which is -1 when the server gave none.
                noInternetIntent.putExtra("errorCode", errorCode);
                startActivity(noInternetIntent);
                finish();
            }

        }

    }

    class ClearWishList extends AsyncTask<String, Void, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        /**
         * Set from the reply's "clear" boolean; a successful reply with false leaves the list
         * untouched.
         */
        private boolean clear = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;

            String requestUrl = GC.makeFullAddress(params[0], "", getApplicationContext());
            GC.monitorLog(requestUrl);

            WebRequest1 webRequest1 = new WebRequest1();
            JSONObject json = webRequest1.makeWebServiceCall(getApplicationContext(), requestUrl, "GET");
            // A null reply returns false while errorString is still empty, and that empty string
            // is what onPostExecute toasts.
            if (json == null)
                return result;
            try {
                // The error check works as in LoadWishList. A data reply must contain a boolean
                // "clear"; without it, the outer catch makes the task return false.
                try {
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                } catch (Exception e1) {
                    clear = json.getBoolean("clear");
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
            if (success) {
                // Only a confirmed clear empties the adapter and shows the empty-list text.
                if (clear) {
                    wishListAdapter.clearAll();
                    TypefacedTextView nothingText = (TypefacedTextView) findViewById(R.id.nothing_text);
                    nothingText.setVisibility(View.VISIBLE);
                }
            } else {
                GC.makeToast(WishProductList.this, errorString);
            }
            // Reset on success and on failure, so the menu action can start a new clear.
            mClearWishListAsyncTask = null;
        }

    }

}
