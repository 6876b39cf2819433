/*
 * Shows the user's basket orders in a sticky-header list, loaded page by page from the orders URL.
 * initOrdersList starts the first LoadBasketOrders task and installs a scroll listener that asks
 * for the next page when the bottom of the list is reached. Each task parses baskets and their
 * products into its own lists off the UI thread. On success it appends them to the activity's
 * shared listBaskets and listPoducts and rebuilds the adapter from those lists. loadingMore allows
 * one scroll-triggered load at a time, and lastScrollingPage records the highest page requested.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.StickyOrders;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.BasketOrderItem;
import com.brareza.pishgammobile.items.BasketOrderProduct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FollowOrders extends AppCompatActivity {

    /**
     * progressView covers the first load and scrollProgressView covers later pages; every finished
     * task hides both.
     */
    CircularProgressView progressView, scrollProgressView;
    StickyListHeadersListView stickyList;
    String ordersUrl = "";

    /**
     * These lists grow with each loaded page, and each new StickyOrders adapter receives them
     * whole.
     */
    ArrayList<BasketOrderItem> listBaskets;
    ArrayList<BasketOrderProduct> listPoducts;

    /**
     * Set by the scroll trigger and cleared only in onPostExecute, so scroll events in between
     * start no second request.
     */
    boolean loadingMore = false;
    /**
     * The highest page requested so far; page 1 is the first load, which is sent without a page
     * parameter.
     */
    int lastScrollingPage = 1;
    /**
     * Stays true until the first successful load and decides whether a failure is reported to the
     * user.
     */
    boolean firstLoadingOrders = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_orders);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.appbar_title, null);
        TextView header_title= (TextView) customNav.findViewById(R.id.title);
        header_title.setText(getTitle());
        actionBar.setCustomView(customNav);

        initOrdersList();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    private void initOrdersList() {
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));
        scrollProgressView = (CircularProgressView) findViewById(R.id.scroll_progress);
        scrollProgressView.setColor(getResources().getColor(R.color.colorPrimary));
        ordersUrl = getString(R.string.basket_order_url);
        listBaskets = new ArrayList<>();
        listPoducts = new ArrayList<>();
        stickyList = (StickyListHeadersListView) findViewById(R.id.stickyList);

        progressView.startAnimation();
        // The first page is fetched from the bare URL with no page parameter.
        new LoadBasketOrders().execute(ordersUrl);  // Get orders

        stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (loadingMore) return;
                // More is loaded only when the list is longer than the screen and its last item is
                // visible, so a list that fits on one screen never asks for more.
                if (visibleItemCount < totalItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {// just load more if item visible!=total item
                    loadingMore = true;
                    int itemPerPage = GC.getIntConfig(FollowOrders.this, "global_config", "number_item_page");
                    // Example with 10 items per page: 10 loaded items give (10+10)/10 = 2, and 20
                    // give 3. A short page such as 19 items gives 2 again, which the check below
                    // rejects.
                    int page = (totalItemCount + itemPerPage) / itemPerPage;  // It is correct if responded items has one item different
                    // Only a page above the last one requested is fetched, so repeated scroll
                    // events at the same bottom position do not fetch the same page twice.
                    if (page > lastScrollingPage) {
                        lastScrollingPage = page;
                        scrollProgressView.setVisibility(View.VISIBLE);
                        scrollProgressView.startAnimation();
                        // The page number is appended to the orders URL as a query parameter.
                        new LoadBasketOrders().execute(ordersUrl + "?page=" + page); //loading
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of orders and, once the whole page is read, appends its baskets and
     * products to the shared lists, so each page adds to earlier ones.
     */
    class LoadBasketOrders extends AsyncTask<String, String, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        // This page's rows, filled on the worker thread; onPostExecute appends them on success.
        private ArrayList<BasketOrderItem> pageBaskets = new ArrayList<>();
        private ArrayList<BasketOrderProduct> pageProducts = new ArrayList<>();

        LoadBasketOrders() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean loadOrders = false;
            String url = strings[0];
            // The relative URL is expanded by GC.makeFullAddress before it is logged and
            // requested.
            url = GC.makeFullAddress(url, "", getApplicationContext());
            GC.monitorLog(url);

            WebRequest1 request = new WebRequest1();
            JSONObject result = request.makeWebServiceCall(getApplicationContext(), url, "GET");
            if (result == null)
                loadOrders = false;  // Timeout
            else {
                try {
                    // Same convention as elsewhere: a reply with error_code and error is a
                    // failure, and a reply without them falls into the catch and is parsed as
                    // orders.
                    errorCode = result.getInt("error_code");
                    errorString = result.getString("error");
                    loadOrders = false;
                } catch (Exception ex) {
                    loadOrders = true;

                    try {
                        JSONArray arrayBaskets = result.getJSONArray("baskets");
                        GC.monitorLog(arrayBaskets.toString());

                        for (int i = 0; i < arrayBaskets.length(); i++) {
                            JSONObject basket = arrayBaskets.getJSONObject(i);
                            BasketOrderItem basketOrderItem = new BasketOrderItem();

                            basketOrderItem.setBasketId(basket.getString("id"));
                            basketOrderItem.setFamily(basket.getString("family"));
                            basketOrderItem.setAddress(basket.getString("address"));
                            basketOrderItem.setDate(basket.getString("date"));
                            basketOrderItem.setStatusTitle(basket.getString("status_title"));
                            // The counter is the basket's index within this page, and it starts
                            // again at 0 for every page.
                            basketOrderItem.setCounter(i);
                            basketOrderItem.setBasketPrice(basket.getString("sum_price"));
                            basketOrderItem.setOrderCode(basket.getString("session"));

                            pageBaskets.add(basketOrderItem);

                            JSONArray arrayProducts = basket.getJSONArray("items");
                            for (int j = 0; j < arrayProducts.length(); j++) {
                                JSONObject product = arrayProducts.getJSONObject(j);
                                BasketOrderProduct basketOrderProduct = new BasketOrderProduct();

                                // Each product row carries its basket's id and total price next to
                                // its own fields.
                                basketOrderProduct.setBasketId(basketOrderItem.getBasketId());
                                basketOrderProduct.setProductId(product.getString("id"));
                                basketOrderProduct.setThumb(product.getString("thumb"));
                                basketOrderProduct.setCount(product.getString("count"));
                                basketOrderProduct.setPrice(product.getString("price"));
                                basketOrderProduct.setSumPrice(product.getString("sum_price"));
                                basketOrderProduct.setTitle(product.getString("title"));
                                basketOrderProduct.setVariantTitle(product.getString("variant_title"));
                                basketOrderProduct.setBasketPrice(basketOrderItem.getBasketPrice());

                                // The first and last flags mark the product's place inside its
                                // basket; a basket with a single product has both set.
                                if (j == 0)
                                    basketOrderProduct.setFirstItem(true);
                                else
                                    basketOrderProduct.setFirstItem(false);

                                if (j == arrayProducts.length() -1 )
                                    basketOrderProduct.setLastItem(true);
                                else
                                    basketOrderProduct.setLastItem(false);

                                pageProducts.add(basketOrderProduct);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Baskets parsed before the malformed entry are dropped with this page's
                        // lists, so a retry does not add them twice.
                        loadOrders = false;
                    }
                }
            }

            return loadOrders;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Both spinners are hidden whatever the outcome, before the result is handled.
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            scrollProgressView.setVisibility(View.GONE);
            scrollProgressView.stopAnimation();
            FollowOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        listBaskets.addAll(pageBaskets);
                        listPoducts.addAll(pageProducts);
                        firstLoadingOrders = false;
                        if (listPoducts.size() > 0) {
                            // The scroll position is read before the adapter is replaced, and
                            // setSelection restores it so that appending a page does not jump the
                            // list back to the top.
                            int last_position = stickyList.getLastVisiblePosition();
                            StickyOrders adapterOrders = new StickyOrders(FollowOrders.this, listBaskets, listPoducts);

                            stickyList.setAdapter(adapterOrders);
                            stickyList.setSelection(last_position);
                        } else {
                            // The empty-list text is shown only when no products have been loaded
                            // across all pages so far.
                            TypefacedTextView empty_list_text = (TypefacedTextView) findViewById(R.id.empty_text);
                            empty_list_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Only a failure on the first load is reported. With a server error code
                        // its message is toasted and the screen stays open; otherwise NoInternet
                        // opens, tagged "FollowOrders", and this screen finishes. Later page
                        // failures are silent.
                        if (firstLoadingOrders)
                            if (errorCode != -1)
                                GC.makeToast(getApplicationContext(), errorString);
                            else {
                                Intent noInternet = new Intent(FollowOrders.this, NoInternet.class);
                                noInternet.putExtra("whichActivity", "FollowOrders");
                                startActivity(noInternet);
                                finish();
                            }
                        // Stepping back one page lets the next scroll to the bottom request the
                        // same page again.
                        if (lastScrollingPage > 1)
                            lastScrollingPage--;
                    }

                    // Clearing the flag lets the scroll listener trigger the next load.
                    loadingMore = false;
                }
            });

        }
    }

}
