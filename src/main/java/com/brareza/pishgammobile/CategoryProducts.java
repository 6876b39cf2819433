/*
 * Shows a paged, sortable list of products for one set of query settings. The LoadProducts task
 * fetches each page from a web service and appends it to verticalProducts, the list the
 * RecyclerView adapter shows. onCreate builds itemSetting from the intent or from urlExtra,
 * derives the sort order and query string, and starts the first load. It also attaches a linear or
 * two-column grid layout, chosen by the application-wide categoryViewStatus. Scrolling to the end
 * requests the next page; changing the sort or the switch goes through initBeforeRunQuery, which
 * clears the list, rebuilds urlSetting and bumps queryNumber so older loads are dropped.
 */
package com.brareza.pishgammobile;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.ProductVerticalAdapter;
import com.brareza.pishgammobile.adapters.SubPagesAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.SortingPopup;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.ScrollingGridLayoutManager;
import com.brareza.pishgammobile.customviews.ScrollingLinearLayoutManager;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.ProductVerticalItem;
import com.brareza.pishgammobile.items.ResultItem;
import com.brareza.pishgammobile.items.StickyPageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryProducts extends AppBaseActivity {

    /**
     * Base address of the listing service, read from a string resource in onCreate; each load
     * appends urlSetting and, for later pages, a page parameter.
     */
    String CategoryProductsUrl;
    TextView sortText;

    /**
     * Query settings as key/value pairs that GC.makeQuery turns into urlSetting; keys written in
     * this class are status, sort, order and page_id. onCreate leaves it non-null.
     */
    HashMap<String, String> itemSetting;
    /**
     * Products shown by categoryAdapter; onPostExecute is the only place that adds to it and
     * initBeforeRunQuery the only place that clears it.
     */
    ArrayList<ProductVerticalItem> verticalProducts;
    RecyclerView categoryRecyclerView;
    ProductVerticalAdapter categoryAdapter;
    String pageTitle;
    /**
     * Set while a page load is under way; the scroll listener starts no further page request while
     * it is true, and onPostExecute clears it.
     */
    boolean loadingMore = false;
    /**
     * True from each reset until a load of that query succeeds; while true, a failed load without
     * a server error opens NoInternet instead of keeping the list.
     */
    boolean firstLoadingProducts = true;
    /**
     * Whether status=1 is put into itemSetting; it follows the switch_exist widget.
     */
    boolean switchExistStatus = false;
    ImageButton categoryView;
    /**
     * Both layout managers live as long as the screen, so switching views only reattaches one of
     * them.
     */
    ScrollingLinearLayoutManager linearLayoutManagaer;
    ScrollingGridLayoutManager gridLayoutManagaer;
    /**
     * Query string built from itemSetting; stays empty when the intent carried no settings.
     */
    String urlSetting = "";
    /**
     * Put in front of the page parameter on paged loads; nothing in this class sets it, so it
     * stays empty.
     */
    String whichIdQuery = "";
    String brandId;
    /**
     * Raw query from the intent; used only to build itemSetting when no setting map was passed.
     */
    String urlExtra = "";
    /**
     * Highest page number requested for the current query; the first load counts as page 1 and the
     * scroll listener only asks for a larger number.
     */
    int lastScrollingPage = 1;
    // Counts the queries that initBeforeRunQuery starts; a load of an earlier query adds nothing.
    int queryNumber = 0;
    /**
     * Running sum of vertical scroll distances counted while scrolling is unlocked; the
     * scroll-to-top button appears only when it is above 5000.
     */
    int dyValue = 0;
    /**
     * Current sort key, one of "new", "top", "ascPrice" or "descPrice"; initBeforeRunQuery maps it
     * to sort and order settings and prepareOrderType maps them back.
     */
    String order = "new";
    /**
     * Set while the list scrolls back to the top after a button press, so the scroll listener
     * skips its button and paging work; the next downward scroll clears it.
     */
    boolean onScrollLocked = false;
    /**
     * When set, the back button starts SplashActivity before closing this screen.
     */
    boolean backToHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_products);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
        actionbar.setDisplayShowTitleEnabled(false); //hide the title

        //scroll to top adjustments
        final FloatingActionButton topScroll = (FloatingActionButton) findViewById(R.id.top_scroll);
        // Button tinted with the primary colour at 75 percent alpha.
        topScroll.setBackgroundTintList(ColorStateList.valueOf(GC.getColorWithAlpha(getResources().getColor(R.color.colorPrimary), 0.75f)));
        topScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locks the scroll listener so the upward movement of this animation neither
                // counts toward dyValue nor toggles the button or paging.
                onScrollLocked = true;
                // Scrolls with whichever manager the current view status attached; for any other
                // status value nothing scrolls, but the button is still hidden.
                if (((AppStarter)getApplication()).categoryViewStatus.equalsIgnoreCase("single"))
                    linearLayoutManagaer.smoothScrollToPosition(categoryRecyclerView, null, 0);
                else if (((AppStarter)getApplication()).categoryViewStatus.equalsIgnoreCase("double"))
                    gridLayoutManagaer.smoothScrollToPosition(categoryRecyclerView, null, 0);
                topScroll.hide();
            }
        });

        final Intent intent = getIntent();

        // May be null; urlExtra or an empty map takes its place further down.
        itemSetting = (HashMap<String, String>) intent.getSerializableExtra("itemSetting");
        urlExtra = intent.getStringExtra("urlExtra");

        backToHome = intent.getBooleanExtra("backToHome", false);
        pageTitle = intent.getStringExtra("pageTitle");
        // Key into appDB for the sub pages of this level; a null or empty value means no sub-page
        // row.
        String LevelId = intent.getStringExtra("LevelId");

        if (LevelId != null && !LevelId.isEmpty()){
            List<StickyPageItem> subPagesList = ((AppStarter) getApplication()).appDB.getPages(LevelId);
            if (subPagesList.size() > 0){
                // The row begins with a title-only item holding the sub category label, then one
                // item per stored page with its id and title; three stored pages give a list of
                // four.
                List<ResultItem> subPages = new ArrayList<>();
                ResultItem subItem;
                StickyPageItem item;
                subItem = new ResultItem();
                subItem.setTitle(getString(R.string.sub_category));
                subPages.add(subItem);
                for (int i = 0; i < subPagesList.size(); i++) {
                    item = subPagesList.get(i);
                    GC.monitorLog("subItem.getPageId(): " + item.getPageId());
                    subItem = new ResultItem();
                    subItem.setUniqueId(item.getPageId());
                    subItem.setTitle(item.getPageTitle());
                    subPages.add(subItem);
                }
                //list of sub category
                RecyclerView rv = (RecyclerView) findViewById(R.id.sub_pages_rv);
                rv.setVisibility(View.VISIBLE);
                // Horizontal, so the sub pages form a single scrolling row above the products.
                LinearLayoutManager llm = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                rv.setLayoutManager(llm);


                rv.setAdapter(new SubPagesAdapter(subPages, this, new SubPagesAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(String pageTitle, String pageId) {
                        //open the products of the sub category
                        Intent intent = new Intent(CategoryProducts.this, CategoryProducts.class);
                        // The child intent carries no LevelId or backToHome, so the child shows no
                        // sub-page row and its back button only closes it. By the time of a click
                        // onCreate has made itemSetting non-null, which the copy below needs.
                        intent.putExtra("pageTitle", pageTitle);
                        // The child screen gets a copy of this screen's settings with its own
                        // page_id, so this screen's queries keep their page_id.
                        HashMap<String, String> childSetting = new HashMap<String, String>(itemSetting);
                        childSetting.put("page_id", pageId);
                        intent.putExtra("itemSetting", childSetting);
                        startActivity(intent);
                    }
                }));

            }

        }

        View v;


        LayoutInflater li = LayoutInflater.from(this);
        // Title view inflated without a parent and shown as the action bar's custom view in place
        // of the hidden title.
        v = li.inflate(R.layout.appbar_title, null);
        ((TextView)v.findViewById(R.id.title)).setText(pageTitle);

        actionbar.setCustomView(v);

        Switch switchExist = (Switch)findViewById(R.id.switch_exist);
        switchExist.setTypeface(((AppStarter) getApplicationContext()).getFontLite());

        //check switchExist Status
        String switchExistStatusString = intent.getStringExtra("switchExistStatus");
        // The failure path in onPostExecute hands this flag to NoInternet as the string "1" or
        // "0", so a string extra is read that way here. Otherwise the boolean extra is read,
        // defaulting to the category_products_show_all_products config; a string other than "1" or
        // "0" leaves the field false.
        if (switchExistStatusString == null) {
            switchExistStatus = intent.getBooleanExtra("switchExistStatus", GC.getBoolConfig(CategoryProducts.this, "global_config", "category_products_show_all_products"));
        }
        else {
            if (switchExistStatusString.equalsIgnoreCase("1"))
                switchExistStatus = true;
            else if (switchExistStatusString.equalsIgnoreCase("0"))
                switchExistStatus = false;
        }
        // Only sets the widget; the query gets its status key below.
        if (switchExistStatus)
            switchExist.setChecked(true);
        else
            switchExist.setChecked(false);
        sortText = (TextView) findViewById(R.id.sort_text);

        //build the setting from urlExtra when no setting was passed
        if (urlExtra!= null && itemSetting == null) {
            // GC.convertQueryToSetting turns the raw query into a settings map; a null result
            // falls through to the empty map below.
            itemSetting = GC.convertQueryToSetting(urlExtra);
        }

        if (itemSetting != null) {
            // status=1 goes in before urlSetting is built, so the very first load is already
            // filtered.
            if (switchExistStatus) {
                itemSetting.put("status", "1");
            }

            // Order is read back from the settings; for example sort=price with order=desc gives
            // "descPrice".
            order = prepareOrderType(itemSetting);
            urlSetting = GC.makeQuery(itemSetting);
        }
        else {
            // With no settings at all, urlSetting stays "" and later put calls and the sub-page
            // copy work on an empty map.
            itemSetting = new HashMap<String, String>();
        }


        // Label for the sort button; any unknown order shows the label of "new", matching what
        // prepareOrderType returns for unknown pairs.
        if (order.equalsIgnoreCase("new"))
            sortText.setText(getString(R.string.new_products));
        else if (order.equalsIgnoreCase("top"))
            sortText.setText(getString(R.string.top_view));
        else if (order.equalsIgnoreCase("ascPrice"))
            sortText.setText(getString(R.string.asc_price));
        else if (order.equalsIgnoreCase("descPrice"))
            sortText.setText(getString(R.string.desc_price));
        else
            sortText.setText(getString(R.string.new_products));

        CategoryProductsUrl = getString(R.string.category_products_url);
        GC.monitorLog("CategoryProductsUrl: " + CategoryProductsUrl);
        verticalProducts = new ArrayList<>();

        //RecyclerView initializing
        categoryRecyclerView = (RecyclerView) findViewById(R.id.category_recycler_view);

        // The first load starts before the layout manager and adapter are attached further down.
        // Its products are added to verticalProducts in onPostExecute, after the adapter is
        // attached.
        new LoadProducts("no_scroll").execute(CategoryProductsUrl + urlSetting, "");

        categoryView = (ImageButton) findViewById(R.id.category_view_button);

        final CardView commandButtonsCardView = (CardView)findViewById(R.id.command_buttons_cv);

        // Two managers over the same list: one vertical column and a grid of two columns.
        linearLayoutManagaer = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false, 1250);
        gridLayoutManagaer = new ScrollingGridLayoutManager(this, 2, 1250);

        // Each scroll event first manages the scroll-to-top button, then, on a downward scroll,
        // checks whether the end of the list is in view and if so requests the next page.
        categoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The lock ends on the first downward movement, and that event is then counted
                // like any other.
                if (onScrollLocked) {
                    if (dy > 0)
                        onScrollLocked = false;
                }

                if (!onScrollLocked) {
                    dyValue += dy;

                    // Example sequence: scrolling down hides the button; scrolling up with dyValue
                    // at 6000 shows it; scrolling up after dyValue fell to 4000 hides it again.
                    if (dy > 0 && topScroll.getVisibility() == View.VISIBLE)
                        topScroll.hide();
                    else if (dyValue > 5000 && dy < 0 && topScroll.getVisibility() != View.VISIBLE)
                        topScroll.show();
                    else if (dyValue <= 5000 && dy < 0 && topScroll.getVisibility() == View.VISIBLE)
                        topScroll.hide();



                    // First visible adapter position from the attached manager; stays 0 when the
                    // status is neither value.
                    int pastVisibleItems = 0;
                    if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single"))
                        pastVisibleItems = linearLayoutManagaer.findFirstVisibleItemPosition();
                    else if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("double"))
                        pastVisibleItems = gridLayoutManagaer.findFirstVisibleItemPosition();

                    if (dy > 0) {
                        int visibleItemCount = 0;
                        int totalItemCount = 0;
                        if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single")) {
                            visibleItemCount = linearLayoutManagaer.getChildCount();
                            totalItemCount = linearLayoutManagaer.getItemCount();
                        } else if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("double")) {
                            visibleItemCount = gridLayoutManagaer.getChildCount();
                            totalItemCount = gridLayoutManagaer.getItemCount();
                        }

                        if (!loadingMore) {
                            // Paging only starts once the list is taller than the screen, so a
                            // first page that fits on screen never triggers another request.
                            if (visibleItemCount < totalItemCount) {
                                // The end is in view when first visible plus children on screen
                                // equals the total; for example 14 + 6 == 20.
                                if ((pastVisibleItems + visibleItemCount) == totalItemCount) {
                                    // Set before the page check below, so a second scroll event
                                    // cannot start another request in between.
                                    loadingMore = true;
                                    //calculating pagination
                                    int numberItemPage = GC.getIntConfig(CategoryProducts.this, "global_config", "number_item_page");
                                    // Next page number, assuming full pages. With number_item_page
                                    // 10: 10 items give (10 + 10) / 10 = 2, 20 items give 3, and
                                    // 15 items give 2, which is not larger than a
                                    // lastScrollingPage of 2, so no request goes out.
                                    int numberCurrentPage = (totalItemCount + numberItemPage) / numberItemPage;

                                    if (numberCurrentPage > lastScrollingPage) {
                                        // Recorded before the load starts; onPostExecute lowers it
                                        // again on failure so the same page can be asked for once
                                        // more.
                                        lastScrollingPage = numberCurrentPage;
                                        // The second argument is appended after urlSetting, so
                                        // page N is requested as the same query plus "&page=N".
                                        new LoadProducts("scroll").execute(CategoryProductsUrl + urlSetting, whichIdQuery + "&page=" + numberCurrentPage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        //cards adaptation
        if (((AppStarter)getApplication()).categoryViewStatus.equalsIgnoreCase("single")) {
            // The icon shows the view a click will switch to: the grid icon while single, the list
            // icon while double.
            categoryView.setImageDrawable(getResources().getDrawable(R.drawable.ic_th_thumb));
            categoryRecyclerView.setLayoutManager(linearLayoutManagaer);
        }
        else if (((AppStarter)getApplication()).categoryViewStatus.equalsIgnoreCase("double")) {
            categoryView.setImageDrawable(getResources().getDrawable(R.drawable.ic_th_list));
            categoryRecyclerView.setLayoutManager(gridLayoutManagaer);
        }

        // showRecycleView makes an invisible list visible again; a thumbnail click opens
        // ProductPage with the product's id and title.
        categoryAdapter = new ProductVerticalAdapter(verticalProducts, CategoryProducts.this,
                new ProductVerticalAdapter.showRecycler() {
                    @Override
                    public void showRecycleView() {
                        if (categoryRecyclerView.getVisibility() == View.INVISIBLE)
                            categoryRecyclerView.setVisibility(View.VISIBLE);
                    }
                }, new ProductVerticalAdapter.OnThumbClickInterface() {
            @Override
            public void onThumbClickListener(String uniqueId, String title, ImageView productImage) {
                Intent productIntent = new Intent(CategoryProducts.this, ProductPage.class);
                productIntent.putExtra("uniqueId", uniqueId);
                productIntent.putExtra("productTitle", title);

                // Shared-element transition on the product image only from Lollipop on and when
                // the share_image_transition config is on; it uses the image's transition name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && GC.getBoolConfig(CategoryProducts.this, "global_config", "share_image_transition")) {
                    ActivityOptions options = ActivityOptions
                            .makeSceneTransitionAnimation(CategoryProducts.this, productImage, ViewCompat.getTransitionName(productImage));

                    startActivity(productIntent, options.toBundle());
                }
                else
                    startActivity(productIntent);
            }
        });
        categoryRecyclerView.setAdapter(categoryAdapter);
    }
    @Override
    public void onResume() {
        super.onResume();
        signOperation();
        // Rebuilding the menu makes onCreateOptionsMenu redraw the basket badge from the
        // application's current basketCount each time the screen returns.
        invalidateOptionsMenu();
    }

    /**
     * Handles clicks on the back, view, sort and switch views by id; any other id does nothing.
     */
    public void manageClicks(View target) {
        switch (target.getId()) {
            case R.id.back_button:
                if (backToHome)
                    startActivity(new Intent(CategoryProducts.this, SplashActivity.class));
                finish();
                break;
            //change category view
            case R.id.category_view_button:
                // Any status other than "single" switches to "single".
                if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single"))
                    changeCategoryView("double");
                else
                    changeCategoryView("single");
                break;
            //sort products
            case R.id.sort_button:
                // The popup receives the current order to mark as chosen; its callback stores the
                // new order, updates the label, then resets and reloads from page 1.
                SortingPopup sp = new SortingPopup(CategoryProducts.this, order, ((AppStarter) getApplicationContext()).getFontLite(), CategoryProducts.this, new SortingPopup.GetWhichOrder() {
                    @Override
                    public void onOrderClick(String newOrder) {
                        order = newOrder;

                        if (order.equalsIgnoreCase("new"))
                            sortText.setText(getString(R.string.new_products));
                        else if (order.equalsIgnoreCase("top"))
                            sortText.setText(getString(R.string.top_view));
                        else if (order.equalsIgnoreCase("ascPrice"))
                            sortText.setText(getString(R.string.asc_price));
                        else if (order.equalsIgnoreCase("descPrice"))
                            sortText.setText(getString(R.string.desc_price));
                        else
                            sortText.setText(getString(R.string.new_products));

                        // false means only the sort and order keys are rewritten from the new
                        // order.
                        initBeforeRunQuery(false);
                        new LoadProducts("no_scroll").execute(CategoryProductsUrl + urlSetting, "");
                    }
                });
                sp.show();
                break;
            //switch_exist event
            case R.id.switch_exist:
                // The Switch toggles its own checked state; this field is flipped to follow it
                // before the status key is added or removed.
                switchExistStatus = !switchExistStatus;
                initBeforeRunQuery(true);
                new LoadProducts("no_scroll").execute(CategoryProductsUrl + urlSetting, "");
                break;
        }
    }
    /**
     * Stores the new status on the application object, where it outlives this screen, swaps the
     * layout manager and keeps the first visible item in place.
     */
    private void changeCategoryView(String newView) {
        ((AppStarter)getApplication()).categoryViewStatus = newView;
        int topItem = 0;
        //change categoryView icon and set topItem that is visible first time in screen
        if (newView.equalsIgnoreCase("double")) {
            categoryView.setImageResource(R.drawable.ic_th_list);
            // The position is read from the manager still attached, before the swap; a list
            // showing item 7 first makes the grid scroll to item 7.
            topItem = linearLayoutManagaer.findFirstVisibleItemPosition();
        }
        else {
            categoryView.setImageResource(R.drawable.ic_th_thumb);
            topItem = gridLayoutManagaer.findFirstVisibleItemPosition();
        }


        categoryRecyclerView.setVisibility(View.VISIBLE);

        categoryRecyclerView.setAlpha(1f);
        // The list starts sliding down and fading out. The animation at the end of this method then
        // replaces it straight away, so on screen it mostly shows as a fade-in from alpha 0.
        categoryRecyclerView.animate().translationY(categoryRecyclerView.getHeight()).alpha(0.0f);

        if (newView.equalsIgnoreCase("single")) {
            categoryRecyclerView.setLayoutManager(linearLayoutManagaer);
            linearLayoutManagaer.scrollToPosition(topItem);
        }
        else if (newView.equalsIgnoreCase("double")) {
            categoryRecyclerView.setLayoutManager(gridLayoutManagaer);
            gridLayoutManagaer.scrollToPosition(topItem);
        }
        // A new adapter is created over the same verticalProducts list. This forces the items to
        // bind again with the card layout of the new view type.
        categoryAdapter = new ProductVerticalAdapter(verticalProducts, CategoryProducts.this,
                new ProductVerticalAdapter.showRecycler() {
                    @Override
                    public void showRecycleView() {
                        if (categoryRecyclerView.getVisibility() == View.INVISIBLE)
                            categoryRecyclerView.setVisibility(View.VISIBLE);
                    }
                }, new ProductVerticalAdapter.OnThumbClickInterface() {
            @Override
            public void onThumbClickListener(String uniqueId, String title, ImageView productImage) {
                Intent productIntent = new Intent(CategoryProducts.this, ProductPage.class);
                productIntent.putExtra("uniqueId", uniqueId);
                productIntent.putExtra("productTitle", title);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && GC.getBoolConfig(CategoryProducts.this, "global_config", "share_image_transition")) {
                    ActivityOptions options = ActivityOptions
                            .makeSceneTransitionAnimation(CategoryProducts.this, productImage, ViewCompat.getTransitionName(productImage));

                    startActivity(productIntent, options.toBundle());
                }
                else
                    startActivity(productIntent);
            }
        });
        categoryRecyclerView.setAdapter(categoryAdapter);

        categoryRecyclerView.setVisibility(View.VISIBLE);
        categoryRecyclerView.setAlpha(0f);
        categoryRecyclerView.animate().translationY(0f).alpha(1.0f);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem item = menu.findItem(R.id.basketAction);
        // GC.buildCounterDrawable draws the basket icon with the application's basketCount on it.
        item.setIcon(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart2));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Search and basket start their screens; every item is still passed to super, whose result
        // is returned.
        if (id == R.id.searchAction) {
            startActivity(new Intent(getApplicationContext(), SearchActivity.class));
        }
        else if (id == R.id.basketAction) {
            startActivity(new Intent(CategoryProducts.this, Cart.class));
        }

        return super.onOptionsItemSelected(item);
    }

    //initBeforeRunQuery method
    //this method resets products and recyclerView and then adds status or sort order to itemSetting to build search query
    //parameters: newSwitchExistStatus to determine if the method executed bcz of switch clicking or not
    private void initBeforeRunQuery(boolean newSwitchExistStatus) {
        // Emptying the list and telling the adapter at once keeps the adapter's item count in step
        // with verticalProducts.
        verticalProducts.clear();
        categoryAdapter.notifyDataSetChanged();
        // Any LoadProducts created before this line holds the old number, so onPostExecute drops
        // its result.
        queryNumber++;
        // Paging restarts, so the scroll listener's next request is for page 2.
        lastScrollingPage = 1;
        // A failure of this query's first page is then treated as a first-load failure.
        firstLoadingProducts = true;

        // Each call changes only one kind of key, but the map keeps the other, so filter and sort
        // combine; turning the switch on and then choosing "top" leaves status=1, sort=hit and
        // order=desc.
        if (newSwitchExistStatus) {
            if (switchExistStatus)
                itemSetting.put("status", "1");
            else
                itemSetting.remove("status");
        }
        else {
            // An order outside the four leaves sort and order as they were.
            if (order.equalsIgnoreCase("top")) {
                itemSetting.put("sort", "hit");
                itemSetting.put("order", "desc");
            }
            else if (order.equalsIgnoreCase("new")){
                itemSetting.put("sort", "date");
                itemSetting.put("order", "desc");
            }
            else if (order.equalsIgnoreCase("ascPrice")){
                itemSetting.put("sort", "price");
                itemSetting.put("order", "asc");
            }
            else if (order.equalsIgnoreCase("descPrice")){
                itemSetting.put("sort", "price");
                itemSetting.put("order", "desc");
            }
        }
        urlSetting = GC.makeQuery(itemSetting);
    }
    /**
     * Reverse of the mapping in initBeforeRunQuery, compared without case; missing keys or any
     * other pair give "new". For example sort=hit with order=desc gives "top".
     */
    private String prepareOrderType(HashMap<String, String> itemSetting) {
        String nowOrder;
        nowOrder = "new";
        if (itemSetting.get("order") != null && itemSetting.get("sort") != null && itemSetting.get("order").equalsIgnoreCase("desc") && itemSetting.get("sort").equalsIgnoreCase("date"))
            nowOrder = "new";
        else if (itemSetting.get("order") != null && itemSetting.get("sort") != null && itemSetting.get("order").equalsIgnoreCase("desc") && itemSetting.get("sort").equalsIgnoreCase("hit"))
            nowOrder = "top";
        else if (itemSetting.get("order") != null && itemSetting.get("sort") != null && itemSetting.get("order").equalsIgnoreCase("asc") && itemSetting.get("sort").equalsIgnoreCase("price"))
            nowOrder = "ascPrice";
        else if (itemSetting.get("order") != null && itemSetting.get("sort") != null && itemSetting.get("order").equalsIgnoreCase("desc") && itemSetting.get("sort").equalsIgnoreCase("price"))
            nowOrder = "descPrice";

        return nowOrder;
    }
    /**
     * One page load: onPreExecute shows a spinner, doInBackground fetches and parses JSON into
     * loadedProducts, and onPostExecute appends them unless a newer query has begun. The load type
     * "no_scroll" means a fresh first page with the large spinner; anything else means a later
     * page with the bottom spinner.
     */
    class LoadProducts extends AsyncTask<String, String, Boolean> {
        /**
         * errorCode stays -1 unless the response carries both error fields; onPostExecute uses it
         * to tell a server error from a network or parse failure.
         */
        private int errorCode = -1; private String errorString = ""; private String loadType = "no_scroll";

        CircularProgressView progressView, scrollProgressView;
        /**
         * Taken when the task object is created, right before execute, so it names the query this
         * load belongs to.
         */
        int forQuery = queryNumber;
        LoadProducts(String whichLoader) {
            loadType = whichLoader;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView = (CircularProgressView) findViewById(R.id.progress_view);
            progressView.setColor(getResources().getColor(R.color.colorPrimary));
            scrollProgressView = (CircularProgressView) findViewById(R.id.scroll_progress);
            scrollProgressView.setColor(getResources().getColor(R.color.colorPrimary));

            if (loadType.equalsIgnoreCase("no_scroll")) {
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation();
            }
            else {
                scrollProgressView.setVisibility(View.VISIBLE);
                scrollProgressView.startAnimation();
            }
        }
        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;
            // args[0] is the base address plus urlSetting; args[1] is the page suffix, "" for a
            // first page.
            String CategoryPageUrl = args[0];
            String pagination = args[1];
            loadingMore = true;
            // GC.makeFullAddress builds the request address from the two joined parts.
            String fullUrl = GC.makeFullAddress(CategoryPageUrl + pagination, "", getApplicationContext());
            GC.monitorLog(fullUrl);
            WebRequest1 webReq = new WebRequest1();
            JSONObject json = webReq.makeWebServiceCall(getApplicationContext(),fullUrl, "GET");
            try {
                // A null reply returns false with errorCode still -1, which onPostExecute handles
                // as a network failure.
                if (json == null) {
                    return false;
                }

                // When both error_code and error read without exception, products are not parsed
                // and the result stays false; products are parsed only in the catch branch, that
                // is when one of the two is missing.
                try {
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                }
                catch (Exception e) {
                    try {
                        // Thumbnail dimensions are read only once per application, while
                        // thumbImage[0] is still 0, from the first response that has a
                        // "dimension.normal" object. thumbImage[2] is the float ratio y / x, for
                        // example 300 / 200 = 1.5, and falls back to 1 when x is not positive. A
                        // response without dimensions is ignored here.
                        if (((AppStarter) getApplication()).thumbImage[0] == 0) {
                            JSONObject dimension = json.getJSONObject("dimension").getJSONObject("normal");
                            ((AppStarter) getApplication()).thumbImage[0] = dimension.getInt("x");
                            ((AppStarter) getApplication()).thumbImage[1] = dimension.getInt("y");
                            if (((AppStarter) getApplication()).thumbImage[0] > 0)
                                ((AppStarter) getApplication()).thumbImage[2] = ((AppStarter) getApplication()).thumbImage[1] / ((AppStarter) getApplication()).thumbImage[0];
                            else
                                ((AppStarter) getApplication()).thumbImage[2] = 1;

                        }

                    }catch (Exception e2){}

                    // Any missing key in "items" or in a product throws JSONException and the
                    // whole load counts as failed. Products are parsed into loadedProducts here and
                    // only added to verticalProducts by onPostExecute, on the UI thread, after a
                    // successful load.
                    JSONArray allProductsArray = json.getJSONArray("items");

                        // Each product must have thumb, title, price, old_price, id and
                        // product_status.
                        for (int i = 0; i < allProductsArray.length(); i++) {
                            JSONObject product = allProductsArray.getJSONObject(i);
                            ProductVerticalItem verticalItem = new ProductVerticalItem();
                            verticalItem.setImageUrl(product.getString("thumb"));
                            verticalItem.setTitle(product.getString("title"));
                            verticalItem.setPrice(product.getString("price"));
                            verticalItem.setOldPrice(product.getString("old_price"));
                            verticalItem.setUniqueId(product.getString("id"));
                            verticalItem.setProductStatus(product.getInt("product_status"));
                            loadedProducts.add(verticalItem);
                        }
                        // Reached only when every product parsed; an empty items array still
                        // counts as success.
                        result = true;
                }


            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        ArrayList<ProductVerticalItem> loadedProducts = new ArrayList<>();
        @Override
        protected void onPostExecute(final Boolean success) {
            // Both spinners are hidden whatever the load type.
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
            scrollProgressView.setVisibility(View.GONE);
            scrollProgressView.stopAnimation();
            CategoryProducts.this.runOnUiThread(new Runnable() {
                public void run() {
                    // A page still loading when the sort or stock switch changed is dropped.
                    if (forQuery != queryNumber)
                        return;
                    if (success) {
                        firstLoadingProducts = false;
                        // oldPlace marks where the new range starts; with 20 held and 10 loaded,
                        // rows 20 to 29 are reported as inserted.
                        int oldPlace = verticalProducts.size();
                        verticalProducts.addAll(loadedProducts);

                        // When the list is still empty after a successful load, the nothing text
                        // is shown.
                        if (verticalProducts.size() > 0){
                            ((TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.GONE);
                            if (!loadType.equalsIgnoreCase("no_scroll")) {
                                try {
                                    // After paging, only the newly appended range is reported as
                                    // inserted, and any exception from the adapter is swallowed. A
                                    // "no_scroll" load refreshes the whole list because
                                    // initBeforeRunQuery cleared it first.
                                    categoryAdapter.notifyItemRangeInserted(oldPlace, loadedProducts.size());
                                }catch (Exception e) {

                                }
                            }
                            else
                                categoryAdapter.notifyDataSetChanged();
                        }
                        else
                            ((TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);

                    }
                    else {
                        // Undoes the page bump from the scroll listener so the same page can be
                        // requested again; if page 3 failed, lastScrollingPage goes back to 2. A
                        // first page leaves it at 1.
                        if (lastScrollingPage > 1)
                            lastScrollingPage --;

                        // A server error shows its message and closes the screen; a failed later
                        // page without a server error keeps the list and changes only
                        // lastScrollingPage.
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                            finish();
                        }
                        else if (firstLoadingProducts) {
                            // NoInternet receives the extras that onCreate reads: itemSetting with
                            // any status and sort keys already in it, pageTitle and the switch
                            // flag as "1" or "0", plus whichActivity naming this screen.
                            Intent nextPage = new Intent(CategoryProducts.this, NoInternet.class);
                            nextPage.putExtra("whichActivity", "CategoryProducts");
                            nextPage.putExtra("itemSetting", itemSetting);
                            nextPage.putExtra("pageTitle", pageTitle);
                            String switchExistValue = "0";
                            if (switchExistStatus)
                                switchExistValue = "1";
                            nextPage.putExtra("switchExistStatus", switchExistValue);

                            startActivity(nextPage);
                            finish();
                        }

                    }
                    // Cleared after each load of the current query, whether it succeeded or
                    // failed, so the scroll listener may request the next page.
                    loadingMore = false;
                }
            });
        }
    }

}
