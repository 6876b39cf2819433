/*
 * Runs the product search screen. Pressing the keyboard's search key opens CategoryProducts with
 * the typed query and records it in a comma-joined recent-search list kept in SharedPreferences,
 * which is shown as tappable chips on the next visit. When the "live_search" config flag is on,
 * each edit restarts a one-second timer; when it fires, a LiveSearch task fetches products, pages
 * and brands, and its results replace the contents of three lists that the adapters display. Voice
 * input and history taps only put text into the field, and that text change is what starts a live
 * lookup.
 */
package com.brareza.pishgammobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brareza.pishgammobile.adapters.HistorySearchAdapter;
import com.brareza.pishgammobile.adapters.LivePageSearchAdapter;
import com.brareza.pishgammobile.adapters.LiveSearchProductsAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.SearchResultItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    /**
     * Matched again in onActivityResult to recognise the speech recogniser's reply.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;

    EditText searchInSite;

    /**
     * These three lists are handed to the adapters once and never reassigned, so results must be
     * swapped in with clear/addAll on the UI thread rather than by replacing the references.
     */
    List<SearchResultItem> searchProductsList;
    List<SearchResultItem> searchPagesList;
    List<SearchResultItem> searchBrandsList;

    /**
     * Both adapters are the same class; the last constructor argument ("page" or "brand") and the
     * click listener are what set them apart.
     */
    LivePageSearchAdapter livePageSearchAdapter, liveBrandSearchAdapter;

    ListView productsListView;
    LiveSearchProductsAdapter productsAdapter;

    /**
     * Holds the live lookup in flight; it is cancelled when a newer one starts and reset to null
     * in its onPostExecute.
     */
    LiveSearch mSearchTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);

        searchInSite = (EditText) findViewById(R.id.search_in_site);
        searchInSite.setTypeface(((AppStarter) getApplicationContext()).getFontLite());

        searchProductsList = new ArrayList<SearchResultItem>();
        searchPagesList = new ArrayList<SearchResultItem>();
        searchBrandsList = new ArrayList<SearchResultItem>();

        searchInSite.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a full search; returning false lets the editor
                // still do its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPerform();
                }
                return false;
            }
        });

        searchInSite.requestFocus();

        // The live panels, their adapters and the text watcher are all created only inside this
        // branch, so with the flag off they stay null and typing never triggers a lookup.
        if (GC.getBoolConfig(this, "global_config", "live_search")) {
            //----------------------- Products List ------------------------------------------
            productsListView = (ListView) findViewById(R.id.live_products_list);
            productsAdapter = new LiveSearchProductsAdapter(this, R.layout.live_search_products_item, searchProductsList);
            productsListView.setAdapter(productsAdapter);

            productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The click position indexes searchProductsList directly; the products list
                    // carries no header row, so positions line up one to one.
                    SearchResultItem item = searchProductsList.get(i);
                    Intent goToPageIntent = new Intent(SearchActivity.this, ProductPage.class);
                    goToPageIntent.putExtra("uniqueId", item.getUniqueId());
                    goToPageIntent.putExtra("productTitle", item.getTitle());
                    SearchActivity.this.startActivity(goToPageIntent);
                    // Finishing here means Back from the product page returns past the search
                    // screen.
                    SearchActivity.this.finish();
                }
            });
            //---------------------------------- Live Pages List -----------------------------------
            View liveResultLayout = findViewById(R.id.live_result_layout);
            liveResultLayout.setVisibility(View.VISIBLE);
            RecyclerView livePagesRv = (RecyclerView) findViewById(R.id.live_pages_rv);
            WrapContentLinearLayoutManager pagesRvManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            livePagesRv.setLayoutManager(pagesRvManager);
            livePageSearchAdapter = new LivePageSearchAdapter(searchPagesList, SearchActivity.this, new LivePageSearchAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(String title, String id) {
                    // Page chips open a category page by id and title.
                    GC.showCategoryPage(SearchActivity.this, id, title);

                }
            }, "page");
            livePagesRv.setAdapter(livePageSearchAdapter);
            //---------------------------------------------------------------------------------------------------

            //---------------------------------- Live Brands List -----------------------------------
            RecyclerView liveBrandsRv = (RecyclerView) findViewById(R.id.live_brands_rv);
            WrapContentLinearLayoutManager brandsRvManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            liveBrandsRv.setLayoutManager(brandsRvManager);
            liveBrandSearchAdapter = new LivePageSearchAdapter(searchBrandsList, SearchActivity.this, new LivePageSearchAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(String title, String id) {
                    // Brand chips open CategoryProducts filtered by brand_id, with the brand title
                    // appended to a fixed label; unlike a product tap, this screen stays open
                    // underneath.
                    Intent intent = new Intent(SearchActivity.this, CategoryProducts.class);

                    HashMap<String, String> itemSettingMap = new HashMap<String, String>();
                    itemSettingMap.put("brand_id", id);
                    intent.putExtra("itemSetting", itemSettingMap);
                    intent.putExtra("pageTitle", getString(R.string.brand_products_list) + " " + title);

                    SearchActivity.this.startActivity(intent);
                }
            }, "brand");
            liveBrandsRv.setAdapter(liveBrandSearchAdapter);
            //---------------------------------------------------------------------------------------------------
            searchInSite.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Debounce: every edit cancels the pending timer and starts a fresh one. A
                    // Timer cannot be reused after cancel(), so a new one is needed each time. For
                    // example, typing "abc" within a second schedules three runs, but only the one
                    // set 1000 ms after the last key actually fires.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's background thread, not the UI thread.
                            String searchKey = searchInSite.getText().toString();
                            try {
                                // URLEncoder turns a space into "+", so "red bag" becomes
                                // "red+bag". If encoding throws, the raw text is used instead.
                                searchKey = URLEncoder.encode(searchKey, "utf-8");
                            } catch (Exception ex) {
                            }
                            if (mSearchTask != null) {
                                // A cancelled AsyncTask gets onCancelled instead of onPostExecute,
                                // so an older lookup can never overwrite newer results.
                                mSearchTask.cancel(true);
                            }
                            mSearchTask = new LiveSearch();
                            final String finalSearchKey = searchKey;
                            // AsyncTask.execute and the adapter notifications both have to happen
                            // on the UI thread, so that work is posted there.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Encoding yields an empty string only when the field is
                                    // empty. In that case all three lists are cleared locally and
                                    // no request is sent.
                                    if (finalSearchKey.isEmpty()) {
                                        searchProductsList.clear();
                                        searchBrandsList.clear();
                                        searchPagesList.clear();
                                        livePageSearchAdapter.notifyDataSetChanged();
                                        liveBrandSearchAdapter.notifyDataSetChanged();
                                        productsAdapter.notifyDataSetChanged();
                                    } else {
                                        mSearchTask.execute(finalSearchKey);
                                    }
                                }
                            });
                        }
                    }, DELAY);
                }

                // Each watcher instance owns one timer; that timer is replaced on every edit.
                private Timer timer = new Timer();
                // Delay in milliseconds between the last edit and the live lookup.
                private final long DELAY = 1000; // سرعت جستجوی زنده
            });
        }

        // Asks for the soft keyboard to show when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        //-----------------------------------<جستجوهای پیشین>------------------------------------

        List<String> recentSearchedStrings = new ArrayList<String>();
        // Element 0 is a header label rather than a past query, which is why the check below
        // requires more than one element.
        recentSearchedStrings.add(getString(R.string.recent_search));
        SharedPreferences pref = this.getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
        String saveRequestRecentlySearch = pref.getString("recently_search_texts", "");
        if (!saveRequestRecentlySearch.isEmpty()) {
            // The stored string ends with a comma, e.g. "shoes,bag,". String.split drops trailing
            // empty strings, so this gives ["shoes", "bag"].
            String[] items = saveRequestRecentlySearch.split(",");
            for (int i = 0; i < items.length; i++) {
                recentSearchedStrings.add(items[i]);
            }
        }

        // A size of 1 means only the header is present, so the history row is not made visible.
        if (recentSearchedStrings.size() > 1) {
            // show
            RecyclerView historySearchRecyclerView = (RecyclerView) findViewById(R.id.history_search_rv);
            WrapContentLinearLayoutManager mLayoutManagerForRecycleView = new WrapContentLinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false);
            final HistorySearchAdapter historySearchAdapter = new HistorySearchAdapter(recentSearchedStrings, SearchActivity.this,
                    new HistorySearchAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(String text) {
                            // Setting the text fires the text watcher, which schedules a live
                            // lookup when that feature is on. It does not open the results screen.
                            searchInSite.setText(text);
                            // Puts the cursor after the inserted text.
                            searchInSite.setSelection(searchInSite.getText().length());
                        }
                    });
            historySearchRecyclerView.setVisibility(View.VISIBLE);
            historySearchRecyclerView.setLayoutManager(mLayoutManagerForRecycleView);
            historySearchRecyclerView.setAdapter(historySearchAdapter);
        }
        //----------------------------------------------------------------------------------------
    }

    /**
     * Dispatches on the clicked view's id; any other id does nothing.
     */
    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.voice_button:
                promptSpeechInput();
                break;
        }
    }

    private void searchPerform() {
        // Trimmed, so a query of only spaces counts as empty.
        String searchKey = searchInSite.getText().toString().trim();
        // Purely numeric queries are still searched but are not written to the history.
        if (!searchKey.isEmpty() && !GC.isNum(searchKey)) {
            newRecentSearch(searchKey);
        }
        // The URL-encoded query goes into the request; the plain key is kept for the page title.
        String searchKeyEncoded = searchKey;
        try {
            searchKeyEncoded = URLEncoder.encode(searchKey, "utf-8");
        } catch (Exception ex) {
        }
        // With an empty key, nothing happens and the screen stays open.
        if (!searchKey.isEmpty()) {
            Intent caregoryProductsIntent = new Intent(this.getApplicationContext(), CategoryProducts.class);
            caregoryProductsIntent.putExtra("pageTitle", searchKey);
            HashMap<String, String> itemSettingMap = new HashMap<String, String>();
            // The server query gets the encoded key, while the page title gets the plain one.
            itemSettingMap.put("q", searchKeyEncoded);
            caregoryProductsIntent.putExtra("itemSetting", itemSettingMap);
            startActivity(caregoryProductsIntent);
            finish();
        }
    }

    /**
     * Prepends newKey to the stored list, keeping at most the first 19 old entries, so the list
     * never exceeds 20. For example, stored "a,b," plus "c" becomes "c,a,b,". If newKey matches
     * (ignoring case) any of those first 19 entries, nothing is written and the existing order
     * stays as it is.
     */
    public void newRecentSearch(String newKey) {
        boolean isNewKey = true;
        String keysString = "";
        SharedPreferences pref = this.getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
        String saveRequestRecentlySearch = pref.getString("recently_search_texts", "");
        if (!saveRequestRecentlySearch.isEmpty()) {
            String[] items = saveRequestRecentlySearch.split(",");
            if (items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    // Index 19 is the 20th old entry; the loop stops there so that it and
                    // everything after it are dropped.
                    if (i != 19) {
                        keysString += items[i] + ",";
                        if (newKey.equalsIgnoreCase(items[i])) {
                            isNewKey = false;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        if (isNewKey) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("recently_search_texts", newKey + "," + keysString);
            // commit() writes synchronously before returning.
            editor.commit();
        }
    }


    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        // Intent extras are keyed, so this put replaces the "en-US" just above; the recogniser
        // receives "fa".
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            // Thrown when no installed app handles ACTION_RECOGNIZE_SPEECH.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {

                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first entry of the recogniser's results list is used. Setting the
                    // text triggers the live-search watcher just like typing.
                    searchInSite.setText(result.get(0));
                }
                break;
            }

        }
    }

    /**
     * Orders pages by title with String.compareTo, which is case-sensitive and compares UTF-16
     * code units. It must run before the header is inserted, or the header would be sorted in
     * among the pages.
     */
    private void sortLivePages() {
        Collections.sort(searchPagesList, new Comparator<SearchResultItem>() {
            @Override
            public int compare(SearchResultItem topCat, SearchResultItem bottomCat) {
                return topCat.getTitle().compareTo(bottomCat.getTitle());
            }
        });
    }

    /**
     * The header item carries only a title and goes in at index 0. This is why the visibility
     * checks in onPostExecute test for more than one element.
     */
    private void addPageStaticTitle() {
        SearchResultItem staticTitle = new SearchResultItem();
        staticTitle.setTitle(getString(R.string.pages));
        searchPagesList.add(0, staticTitle);
    }

    private void addBrandStaticTitle() {
        SearchResultItem staticTitle = new SearchResultItem();
        staticTitle.setTitle(getString(R.string.brands));
        searchBrandsList.add(0, staticTitle);
    }

    //---------------------------------- دریافت زنده ی پیشنهادات جستجوی زنده -----------------------

    class LiveSearch extends AsyncTask<String, Void, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        /**
         * Parsed results go into these task-owned lists, so the background thread never touches
         * the lists the adapters are drawing.
         */
        private List<SearchResultItem> foundProducts = new ArrayList<SearchResultItem>();
        private List<SearchResultItem> foundPages = new ArrayList<SearchResultItem>();
        private List<SearchResultItem> foundBrands = new ArrayList<SearchResultItem>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns false on a null response, on a server "error" field, or on any JSON parse
            // failure.
            Boolean resultBoolean = false;
            String searchKey = params[0];
            // searchKey arrives already URL-encoded by the text watcher.
            String url = GC.makeFullAddress(getResources().getString(R.string.search_url) + "?q=" + searchKey, "", getApplicationContext());
            GC.monitorLog(url);
            WebRequest1 webRequest1 = new WebRequest1();
            JSONObject jsonObjectResponseStream = webRequest1.makeWebServiceCall(getApplicationContext(), url, "GET");
            if (jsonObjectResponseStream == null) {
                return resultBoolean;
            }
            try {
                try {
                    // getString throws when "error" is absent, and the catch below treats that as
                    // success and goes on to parse. If "error" is present but "error_code" is
                    // missing, getInt throws, and control also lands in that parse branch.
                    errorString = jsonObjectResponseStream.getString("error");
                    errorCode = jsonObjectResponseStream.getInt("error_code");
                    return resultBoolean;
                } catch (Exception ex) {

                    //-------------------------- لیست محصولات جستجوی زنده --------------------------
                    JSONArray resultArray = jsonObjectResponseStream.getJSONArray("products");

                    // The results are parsed into this task's own lists; onPostExecute puts
                    // them into the shown lists on the UI thread, and only when all three parsed.

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject liveSearchProductObj = resultArray.getJSONObject(i);
                        SearchResultItem liveSearchProductItem = new SearchResultItem();
                        liveSearchProductItem.setUniqueId(liveSearchProductObj.getString("id"));
                        liveSearchProductItem.setTitle(liveSearchProductObj.getString("title"));
                        liveSearchProductItem.setImage(liveSearchProductObj.getString("image"));
                        foundProducts.add(liveSearchProductItem);
                    }
                    //-------------------------- لیست صفحات جستجوی زنده --------------------------
                    resultArray = jsonObjectResponseStream.getJSONArray("pages");

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject liveSearchPageObj = resultArray.getJSONObject(i);
                        SearchResultItem liveSearchPageItem = new SearchResultItem();
                        liveSearchPageItem.setUniqueId(liveSearchPageObj.getString("id"));
                        liveSearchPageItem.setTitle(liveSearchPageObj.getString("title"));
                        foundPages.add(liveSearchPageItem);
                    }
                    //-------------------------- لیست برندهای جستجوی زنده --------------------------
                    resultArray = jsonObjectResponseStream.getJSONArray("brands");

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject liveSearchBrandObj = resultArray.getJSONObject(i);
                        SearchResultItem liveSearchBrandItem = new SearchResultItem();
                        liveSearchBrandItem.setUniqueId(liveSearchBrandObj.getString("id"));
                        liveSearchBrandItem.setTitle(liveSearchBrandObj.getString("title"));
                        liveSearchBrandItem.setImage(liveSearchBrandObj.getString("image"));
                        foundBrands.add(liveSearchBrandItem);
                    }
                }
                //-------------------------------------------------------------------------------

            } catch (JSONException e) {
                e.printStackTrace();
                return resultBoolean;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {


            // onPostExecute already runs on the UI thread, so runOnUiThread executes this
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (result) {
                        searchProductsList.clear();
                        searchProductsList.addAll(foundProducts);
                        searchPagesList.clear();
                        searchPagesList.addAll(foundPages);
                        searchBrandsList.clear();
                        searchBrandsList.addAll(foundBrands);

                        // Brands keep the server's order; only the header is added in front.
                        addBrandStaticTitle();
                        liveBrandSearchAdapter.notifyDataSetChanged();
                        RecyclerView liveBrandsRv = (RecyclerView) findViewById(R.id.live_brands_rv);
                        // Counts the header too. For example, zero brands gives size 1, so the row
                        // is hidden.
                        if (searchBrandsList.size() > 1) {
                            liveBrandsRv.setVisibility(View.VISIBLE);
                        } else {
                            liveBrandsRv.setVisibility(View.GONE);
                        }

                        // Sort first, then add the header, so the header stays at index 0.
                        sortLivePages();
                        addPageStaticTitle();
                        livePageSearchAdapter.notifyDataSetChanged();

                        // Products have no header and no visibility toggle; an empty result simply
                        // shows an empty list.
                        productsAdapter.notifyDataSetChanged();
                        RecyclerView livePagesRv = (RecyclerView) findViewById(R.id.live_pages_rv);
                        if (searchPagesList.size() > 1) {
                            livePagesRv.setVisibility(View.VISIBLE);
                        } else {
                            livePagesRv.setVisibility(View.GONE);
                        }
                    }
                    // Set to null whether the lookup succeeded or failed, unless a newer lookup
                    // has already taken the field.
                    if (mSearchTask == LiveSearch.this)
                        mSearchTask = null;
                }
            });
        }
    }
    //-----------------------------------------------------------------------------------------------
}
