/*
 * Shows one category page whose layout comes from the "category_items" configuration, where each
 * entry becomes a slider, an expandable list of subpages, a banner block or a horizontally
 * scrolling product row. onCreate counts the product entries first and sizes the per-row arrays
 * with that count. loadWidget then adds slider, list and product placeholders to dynamicLayout in
 * config order and starts the background loads. The loads report back through the LoadBanners,
 * LoadSliderImage and LoadProducts callbacks, which fill the placeholders on the main thread;
 * product rows fetch further pages as the user scrolls to the end of a row. Taps open subpage,
 * product, brand, search or cart screens, and a failed load of the last product row shows a retry
 * layout that clears the views and runs loadWidget again.
 */
package com.brareza.pishgammobile;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareza.pishgammobile.adapters.ExpandableListAdapter;
import com.brareza.pishgammobile.adapters.InfinitePagerAdapter;
import com.brareza.pishgammobile.adapters.OwlAdapter;
import com.brareza.pishgammobile.adapters.ProductHorizontalAdapter;
import com.brareza.pishgammobile.adapters.SlidingImageAdapter;
import com.brareza.pishgammobile.customclasses.AddBanners;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customclasses.LoadBanners;
import com.brareza.pishgammobile.customclasses.LoadSliderImage;
import com.brareza.pishgammobile.customclasses.ShowFailLayout;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.CircleIndicator;
import com.brareza.pishgammobile.customviews.InfiniteViewPager;
import com.brareza.pishgammobile.customviews.TypefacedButton;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.BannerImageItem;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.brareza.pishgammobile.items.ProductHorizontalItem;
import com.brareza.pishgammobile.items.SliderImageItem;
import com.brareza.pishgammobile.items.StickyPageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks itself, so every background task started here reports back to
 * this activity, and the callbacks post their view work to the main thread before touching views.
 */
public class ShowCategory extends AppBaseActivity implements
        LoadBanners.getBanners,
        LoadSliderImage.getSliderImages,
        GetPageInfo.GetInfo,
        AddBanners.prepareBanners,
        AddBanners.prepareCategoryBanners,
        AddBanners.prepareOwlSliderBanners,
        ShowFailLayout.ClickedTryAgainI
{
    /**
     * Container that receives every widget view; ClickedTryAgain empties it before rebuilding.
     */
    LinearLayout dynamicLayout;
    /**
     * Widget configuration entries in display order. Every entry needs a "type" value, because
     * getItemsOfConfig and loadWidget call equalsIgnoreCase on it with no null check; product
     * entries also need whole-number margin_side, margin_top and margin_bottom values for
     * fillInfinityWidget.
     */
    List<HashMap<String ,String>> listOfWidgets;
    /**
     * Holds the most recently inflated slider; the slider callbacks look up their own view by tag
     * instead, since several slider entries can be loading at once.
     */
    View sliderLayout;
    ExpandableListView expListView;
    ExpandableListAdapter  listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    /**
     * Every page the database returns for this category; the parent and child lists are filtered
     * from it, and getSelectedPage scans it again on child clicks.
     */
    ArrayList<StickyPageItem> listAllPages;
    /**
     * Pages whose parent is this category; group positions in the expandable list index into this
     * list.
     */
    ArrayList<StickyPageItem> listParentPages;
    /**
     * Children of the parent pages, grouped by parent in listParentPages order, because each
     * parent's children are appended in turn.
     */
    ArrayList<StickyPageItem> listChildPages;
    /**
     * The arrays from here to productsUrl are parallel and indexed by product row slot, 0 to
     * countHorizontalProducts - 1, in the order the product entries appear in listOfWidgets;
     * onCreate sizes all of them from that count.
     */
    TextView [] horizontalTitle;
    ArrayList<ProductHorizontalItem> [] horizontalList;
    LinearLayout [] productsBox;
    /**
     * True while a LoadProducts task for that row is running; the scroll listener starts no new
     * page while it is set.
     */
    boolean [] loadingMore;
    /**
     * Highest page number requested for the row. It starts at 1 because the first request carries
     * no page parameter, and it is lowered again when a paged load fails.
     */
    int [] lastScrollingPage;
    /**
     * Whether fillInfinityWidget has already built the row; later loads only notify the existing
     * adapter.
     */
    boolean [] horizontalViewsPlaced;
    ProductHorizontalAdapter [] horizontalAdapter;
    /**
     * Index in listOfWidgets of the config entry behind each row, so fillInfinityWidget can read
     * that entry's title, theme and margins.
     */
    int [] productsOriginalPlace;
    /**
     * Set by a failed load on the background thread, then read and cleared in onPostExecute of the
     * same task.
     */
    boolean [] errorInLoadProducts;
    /**
     * Base request for each row with no page parameter; paged requests append "&page=N" to it.
     */
    String [] productsUrl;
    private  String uniqueId;
    private String categoryTitle;
    /**
     * Number of product entries in the config, counted by getItemsOfConfig before the arrays are
     * sized.
     */
    byte countHorizontalProducts = 0;
    boolean categoryListStatus = false;
    /**
     * Count of the slider, list and product elements added to dynamicLayout, with banner entries
     * not counted; it is handed to AddBanners when banners arrive.
     */
    int numInsertedElement = 0;
    /**
     * Limits the network failure toast to one per activity; it is only ever set to true, so later
     * failures, including those after a retry, show no toast.
     */
    boolean errorToastShow = false;
    /**
     * Read from the launching intent; when true, the back button starts SplashActivity before
     * finishing.
     */
    boolean backToHome = false;
    LinearLayout failLayout;
    /**
     * Whether child pages appear under each parent in the expandable list; read from global config
     * in onCreate.
     */
    boolean showCategorySecondLevel = true;
    /**
     * Passed to ShowFailLayout together with failLayoutR; both are set once the retry button has
     * been pressed.
     */
    private boolean failLayoutStatus = false;
    RelativeLayout failLayoutR = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_category);
        //پیکربندی صفحات از قسمت پیشخوان
        getItemsOfConfig();
        showCategorySecondLevel =
                GC.getBoolConfig(this,"global_config","expandable_list_seconnd_level");
        Intent intent = getIntent();
        // backToHome falls back to false when the extra is absent, while uniqueId and
        // categoryTitle are null then; uniqueId goes into database lookups and request URLs.
        backToHome = intent.getBooleanExtra("backToHome",false);
        uniqueId = intent.getStringExtra("uniqueId");
        categoryTitle = intent.getStringExtra("categoryTitle");

        dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);
        failLayout = (LinearLayout) findViewById(R.id.fail_layout);
        // getItemsOfConfig must already have run, because countHorizontalProducts, which sizes
        // every row array, stays zero until it does.
        horizontalTitle = new TextView[countHorizontalProducts];
        horizontalList = new ArrayList[countHorizontalProducts];
        productsBox = new LinearLayout[countHorizontalProducts];
        loadingMore = new boolean[countHorizontalProducts];
        lastScrollingPage = new int[countHorizontalProducts];
        horizontalViewsPlaced = new boolean[countHorizontalProducts];
        horizontalAdapter = new ProductHorizontalAdapter[countHorizontalProducts];
        productsOriginalPlace = new int[countHorizontalProducts];
        errorInLoadProducts = new boolean[countHorizontalProducts];
        // New boolean arrays already start false; the fills set the same starting state that
        // ClickedTryAgain restores.
        Arrays.fill(errorInLoadProducts, false);
        Arrays.fill(horizontalViewsPlaced,false);
        productsUrl = new String[countHorizontalProducts];

        //ست کردن عنوان ها
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The default title is hidden, and categoryTitle is shown in the inflated appbar_title
        // view instead.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.appbar_title, null);

        TextView customTitle = (TextView)customView.findViewById(R.id.title);
        customTitle.setText(categoryTitle);
        actionBar.setCustomView(customView);
        // Builds the widgets and starts their loads only after the arrays and the toolbar are
        // ready.
        loadWidget();
    }
    @Override
    public void onResume() {
        super.onResume();
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the cart icon shows the
        // current basketCount, for example after returning from the cart screen.
        signOperation();
        invalidateOptionsMenu();

    }
    /*اضافه کردن ویوهای مربوطه به قالب*/
    public void loadWidget()
    {
        // Counts the product entries in config order, giving each one its row slot, and ends equal
        // to countHorizontalProducts. Example: types slider, product, banners, product give slots
        // 0 and 1 with productsOriginalPlace values 1 and 3.
        int whichHorizontal = 0;
        // Sliders, lists and product rows get their views in dynamicLayout right away, so content
        // that arrives later keeps its config position; banner entries get no placeholder here.
        for(int i=0;i<listOfWidgets.size();i++)
        {
            HashMap<String,String> item = listOfWidgets.get(i);

            if(item.get("type").equalsIgnoreCase("slider"))
            {
                //جاسازی اسلایدر در صفحه
                numInsertedElement++;
                LayoutInflater inflater = LayoutInflater.from(this);
                sliderLayout = inflater.inflate(R.layout.slider_layout, null);
                // Tagged with its config index, which comes back with its images.
                sliderLayout.setTag("slider" + i);
                dynamicLayout.addView(sliderLayout);
                //گرفتن کوئری مربوط به اسلایدر
                new LoadSliderImage(this,String.valueOf(i),
                        item.get("query"),this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if(item.get("type").equalsIgnoreCase("list"))
            {
                numInsertedElement++;
                // The lists are created fresh each time this branch runs, so a rebuild after a
                // retry does not append to pages from the earlier build.
                listAllPages = new ArrayList<StickyPageItem>();
                listParentPages = new ArrayList<StickyPageItem>();
                listChildPages = new ArrayList<StickyPageItem>();
                categoryListStatus = true;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(25, 10, 25, 10);
                linearLayout.setLayoutParams(layoutParams);
                dynamicLayout.addView(linearLayout);

                final TypefacedTextView topTitle = new TypefacedTextView(this);
                topTitle.setLayoutParams(layoutParams);
                topTitle.setText(item.get("title"));
                topTitle.setTextSize(16);
                topTitle.setPadding(10, 10, 10, 5);
                topTitle.setTextColor(getResources().getColor(R.color.expandableListTitleColor));
                linearLayout.addView(topTitle);

                CardView cardView = new CardView(this);
                cardView.setLayoutParams(layoutParams);
                cardView.setCardElevation(GC.dpToPx(2));
                cardView.setUseCompatPadding(true);
                linearLayout.addView(cardView);

                expListView = new ExpandableListView(this);
                layoutParams.gravity = Gravity.END;
                expListView.setLayoutParams(layoutParams);
                ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.dividerColor));
                expListView.setDivider(divcolor);
                expListView.setDividerHeight(GC.dpToPx(1));
                expListView.setSelector(getResources().getDrawable(R.drawable.expandable_selector));
                expListView.setGroupIndicator(null);
                expListView.setVerticalScrollBarEnabled(false);
                expListView.setHorizontalScrollBarEnabled(false);
                expListView.setBackgroundColor(getResources().getColor(R.color.expandableBg));
                cardView.addView(expListView);
                //دریافت اطلاعات صفحات مربوط به این سطح
                listAllPages = ((AppStarter)getApplication()).appDB.getPages(uniqueId);
                //پیدا کردن صفحات والد
                for (int j = 0; j < listAllPages.size(); j++) {
                    StickyPageItem pageItem = listAllPages.get(j);
                    // Matching is case-insensitive, and getPageParent must not return null for any
                    // stored page, since equalsIgnoreCase is called on it.
                    if(pageItem.getPageParent().equalsIgnoreCase(uniqueId))
                    {
                        listParentPages.add(pageItem);
                    }
                }
                //طی کردن صفحات والد برای پیدا کردن صفحات مربوط به هر فرزند
                for(int j=0;j<listParentPages.size();j++)
                {
                    StickyPageItem pageItem = listParentPages.get(j);
                    listChildPages.addAll(getSelectedPage(pageItem.getPageId()));
                }
                // Must run after both page lists are filled, because it builds the headers and
                // children from them.
                prepareExpandableList();
            }
            else if(item.get("type").equalsIgnoreCase("product"))
            {
                numInsertedElement++;
                // Each product slot gets a new empty list, which the row's adapter later shares.
                horizontalList[whichHorizontal] = new ArrayList<>();
                loadingMore[whichHorizontal] = false;
                lastScrollingPage[whichHorizontal] = 1;
                // Stored with no page number: page 1 is this plain URL, and the scroll listener
                // appends "&page=N" for later pages.
                productsUrl[whichHorizontal] =
                        getString(R.string.category_products_url) + GC.makeQuery(item) + "&page_id=" + uniqueId;
                productsOriginalPlace[whichHorizontal] = i;
                // Empty vertical box reserved at this position; fillInfinityWidget puts the row
                // into it once the first products arrive, and it stays empty if that load returns
                // none.
                productsBox[whichHorizontal] = new LinearLayout(this);
                productsBox[whichHorizontal].setOrientation(LinearLayout.VERTICAL);
                dynamicLayout.addView(productsBox[whichHorizontal]);
                whichHorizontal++;
            }
            else if(item.get("type").equalsIgnoreCase("banners"))
            {
                //گرفتن بنرهای مربوط به این برگه
                new LoadBanners(this,String.valueOf(i),item.get("query")+uniqueId,
                        this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        //پس از پایان عملیات اضافه کردن ویوها شروع به گرفتن محصولات می شود
        for (int k=0;k<countHorizontalProducts;k++)
        {
            // Product loads start only after the loop, when every row slot has its box, list and
            // URL; each task gets its slot index and first-page URL as strings.
            new LoadProducts()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,String.valueOf(k),productsUrl[k]);
        }
        TypefacedTextView pleaseWaitText = (TypefacedTextView)findViewById(R.id.please_wait_text);
        // Hidden as soon as the loads have been started, not when they finish.
        pleaseWaitText.setVisibility(View.GONE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The cart icon is rebuilt as a drawable with the basket count drawn into it; onResume
        // triggers this again to refresh the count.
        final MenuItem basketAction = menu.findItem( R.id.basketAction);
        basketAction.setIcon(GC.buildCounterDrawable
                (this, ((AppStarter)getApplication()).basketCount, R.drawable.ic_shopping_cart2));
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        // Both actions still fall through to the superclass handler, and its return value is what
        // this method returns.
        if (id == R.id.searchAction) {
            startActivity(new Intent(this, SearchActivity.class));
        }
        else if (id == R.id.basketAction)
        {
            startActivity(new Intent(this,Cart.class));
        }
        return super.onOptionsItemSelected(item);
    }
    /*
    آماده سازی لیست بازشونده دسته بندی ها
     */
    private void prepareExpandableList() {
        // preparing list data
        listDataHeader = new ArrayList<String>();
        // Children are keyed by header title, so two parents with the same title share one entry,
        // and the later parent's children replace the earlier ones.
        listDataChild = new HashMap<String, List<String>>();
        // Adding child data
        for(int i=0; i<listParentPages.size(); i++)
        {
            StickyPageItem parentPageItem = listParentPages.get(i);
            listDataHeader.add(parentPageItem.getPageTitle());
            // When there are no child pages at all, every group gets an empty list.
            if(listChildPages.size() > 0)
            {
                List<String> listChild = new ArrayList<String>();
                for (int j = 0; j < listChildPages.size(); j++) {
                    StickyPageItem childPageItem = listChildPages.get(j);
                    if (parentPageItem.getPageId().equalsIgnoreCase(childPageItem.getPageParent()))
                    {
                        listChild.add(childPageItem.getPageTitle());
                    }
                }
                // With the second level turned off, every group gets an empty list, so each group
                // click opens the products screen directly.
                if(showCategorySecondLevel)
                listDataChild.put(listDataHeader.get(i), listChild); // Header, Child data
                else listDataChild.put(listDataHeader.get(i), new ArrayList<String>()); // no data inside
            }
            else listDataChild.put(listDataHeader.get(i), new ArrayList<String>()); // no data inside
        }

        // Headers were added in listParentPages order, so group positions in the adapter line up
        // with listParentPages.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        expListView.setChildDivider(getResources().getDrawable(R.color.dividerColor));
        listAdapter.setListViewHeight(expListView,-1);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                GC.monitorLog("Group clicked");
                // A group with children resizes the list for the clicked group, and returning
                // false lets the list expand or collapse as usual.
                if(listAdapter.getChildrenCount(groupPosition) > 0)
                {
                    listAdapter.setListViewHeight(parent,groupPosition);
                }
                else {
                    // The group position indexes listParentPages directly because the headers were
                    // added in that order.
                    StickyPageItem pageItem = listParentPages.get(groupPosition);
                    Intent intent = new Intent(ShowCategory.this, CategoryProducts.class);
                    // LevelId is sent only when the second level is turned off; a childless group
                    // with the second level on opens the same screen without it.
                    if(!showCategorySecondLevel)
                        intent.putExtra("LevelId",pageItem.getPageId());
                    intent.putExtra("pageTitle",pageItem.getPageTitle());
                    HashMap<String,String> item = new HashMap<String, String>();
                    item.put("page_id",pageItem.getPageId());
                    intent.putExtra("itemSetting",item);
                    startActivity(intent);
                }
                return false;
            }
        });
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                GC.monitorLog("child clicked");
                // فرزندان همان گروه کلیک شده
                StickyPageItem pageItem = getSelectedPage(listParentPages.get(groupPosition).getPageId()).get(childPosition);
                Intent intent = new Intent(ShowCategory.this, CategoryProducts.class);
                intent.putExtra("pageTitle", pageItem.getPageTitle());
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("page_id", pageItem.getPageId());
                intent.putExtra("itemSetting", item);
                startActivity(intent);
                return false;
            }
        });
    }
    private void fillInfinityWidget(int whichHorizontal)
    {
        // Reads the row's config entry through the original config index saved in loadWidget.
        final int originalPlace = productsOriginalPlace[whichHorizontal];
        final HashMap<String,String> item = listOfWidgets.get(originalPlace);
        final String itemsTheme = item.get("items_theme");
        String theme = item.get("theme");
        // Marked as placed first, so later loads for this row go to the adapter instead of
        // building the row again.
        horizontalViewsPlaced[whichHorizontal] = true;
        // Margins are config values in dp, and Integer.parseInt throws if any of them is missing
        // or not a whole number. Example: margin_side "8" pads both sides by GC.dpToPx(8).
        productsBox[whichHorizontal].setPadding(
                GC.dpToPx(Integer.parseInt(item.get("margin_side"))),
                GC.dpToPx(Integer.parseInt(item.get("margin_top"))),
                GC.dpToPx(Integer.parseInt(item.get("margin_side"))),
                GC.dpToPx(Integer.parseInt(item.get("margin_bottom"))));
        int xmlId = GC.getXmlIdByTheme(theme);
        //جاسازی ایتم در صفحه
        LayoutInflater inflater = LayoutInflater.from(this);
        View productWidget = inflater.inflate(xmlId, null);
        LinearLayout widgetBox= (LinearLayout) productWidget.findViewById(R.id.widget_box);
        TypefacedButton fullListButton = (TypefacedButton) productWidget.findViewById(R.id.full_list);
        // measure(0, 0) asks for the button's natural size before layout, so its width is known
        // for the header padding set below.
        fullListButton.measure(0,0);
        fullListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShowCategory.this, CategoryProducts.class);
                intent.putExtra("pageTitle", item.get("title"));
                // Writes page_id into the shared config entry itself, so that entry in
                // listOfWidgets keeps the key afterwards.
                item.put("page_id", uniqueId);
                intent.putExtra("itemSetting", item);
                startActivity(intent);
            }
        });
        TypefacedTextView headerText = (TypefacedTextView) productWidget.findViewById(R.id.header_text);
        headerText.setText(item.get("title"));
        // The left padding leaves room for the full list button plus 10dp. Example: a 90px button
        // at a density where 10dp is 30px gives 120px.
        headerText.setPadding(fullListButton.getMeasuredWidth()+GC.dpToPx(10),0,0,0);
        // Only widget_box from the inflated layout goes into the row's reserved box.
        productsBox[whichHorizontal].addView(widgetBox);
        RecyclerView infinityRv = (RecyclerView) productWidget.findViewById(R.id.infinity_rv);
        final WrapContentLinearLayoutManager infinityLM =
                new WrapContentLinearLayoutManager(ShowCategory
                        .this,LinearLayoutManager.HORIZONTAL,false);
        // Below API 16 the row is laid out in reverse.
        if(Build.VERSION.SDK_INT < 16)
        {
            infinityLM.setReverseLayout(true);
        }
        infinityRv.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = infinityLM.getChildCount();
                int totalItemCount = infinityLM.getItemCount();
                int pastVisibleItems = infinityLM.findFirstVisibleItemPosition();
                // Skips while a load for this row is running. loadingMore is set only once the
                // task's background work starts, so the page check below is also needed to stop
                // repeat requests.
                if (!loadingMore[whichHorizontal]) {
                    // Asks for more only when the list is longer than its visible part and the
                    // last item is in view. Example: 10 items, with the first visible at 6 and 4
                    // visible, gives 6 + 4 = 10.
                    if ((visibleItemCount < totalItemCount) && (pastVisibleItems + visibleItemCount == totalItemCount)) {
                        int numberItems = GC.getIntConfig(ShowCategory.this, "global_config", "number_item_page");
                        // number_item_page must be above zero or this divides by zero. Example
                        // with 10 per page: 10 items give (10 + 10) / 10 = 2 and 20 items give 3;
                        // a short last page totalling 15 also gives 2, which is not above the
                        // stored 2, so no further request is made.
                        int nextPage = (totalItemCount+numberItems)/numberItems;
                        if(nextPage>lastScrollingPage[whichHorizontal])
                        {
                            // Stored before the task starts, so further scroll events at the same
                            // end position do not request the page again.
                            lastScrollingPage[whichHorizontal] = nextPage;
                            new LoadProducts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    String.valueOf(whichHorizontal),
                                    productsUrl[whichHorizontal] + "&page=" + nextPage);
                        }
                    }
                }
            }
        });
        infinityRv.setLayoutManager(infinityLM);
        // The adapter gets the row's list itself, so items added in onPostExecute show up after
        // the notify calls.
        horizontalAdapter[whichHorizontal] = new ProductHorizontalAdapter(horizontalList[whichHorizontal],
                ShowCategory.this, itemsTheme, new ProductHorizontalAdapter.OnThumbClickInterface()
        {
            @Override
            public void onThumbClickListener(String productUniqueId,String productTitle,ImageView imageView)
            {
                Intent intent = new Intent(ShowCategory.this, ProductPage.class);
                intent.putExtra("uniqueId", productUniqueId);
                intent.putExtra("productTitle",productTitle);
                //اگر گزینه انتقال تصویر در تنظیمات برنامه فعال بود
                //تصویر محصول از اینجا به اکتیوتی محصول ارسال می شود
                //و تصویر با حالت انیمیشنی در صفحه نمایش داده می شود
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(GC.getBoolConfig(ShowCategory.this,"global_config","share_image_transition"))
                    {
                        ActivityOptions activityOptions = ActivityOptions
                                .makeSceneTransitionAnimation(
                                        ShowCategory.this,
                                        imageView,
                                        ViewCompat.getTransitionName(imageView));
                        startActivity(intent,activityOptions.toBundle());
                    }else startActivity(intent);
                }else startActivity(intent);
            }
        },false);
        infinityRv.setAdapter(horizontalAdapter[whichHorizontal]);
    }
    @Override
    public void getBannersOutput(int errorCode, String errorString, boolean success,int whichThread,
                                                 ArrayList<BannerImageItem> listImageItem)
    {
        // Banners are built on the main thread by AddBanners, which gets numInsertedElement as it
        // stands when the block runs.
        if (success) {
            // An empty result that succeeded adds nothing and shows no toast.
            if(listImageItem.size()>0) {
                //جاسازی بنر در صفحه
                runOnUiThread(new Runnable() {
                    @Override
                public void run() {
                    new AddBanners(ShowCategory.this,listImageItem, numInsertedElement,
                            dynamicLayout).mainCode();
                    }
                });
            }
        } else if (!errorToastShow) {
            // A failure shows the network toast only if none has been shown yet.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                    errorToastShow = true;
                }
            });
        }
    }
    @Override
    public void getSliderOutput(int errorCode, String errorString, boolean success,final int whichThread,
                                        final ArrayList<SliderImageItem> listImageItem,final int sliderImageWidth,final int sliderImageHeight)
    {
        if (success) {
            // View work is posted to the main looper, so this callback does not have to run on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The slider this load was started for, found by its config index.
                    View sliderLayout = dynamicLayout.findViewWithTag("slider" + whichThread);
                    if ( listImageItem != null && listImageItem.size()>0 ) {
                        // A single image hides the indicator's margin box.
                        if(listImageItem.size()==1)
                        {
                            LinearLayout markerMarginer = (LinearLayout)sliderLayout.findViewById(R.id.indicator_box_marginer);
                            markerMarginer.setVisibility(View.GONE);
                        }
                        InfiniteViewPager mSlidingImage = (InfiniteViewPager)sliderLayout.findViewById(R.id.slider_pager);
                        CircleIndicator circleIndicator =
                                (CircleIndicator) sliderLayout.findViewById(R.id.slider_indicator);
                        // Passing false for bannerSlider selects the screen-width sizing in
                        // prepareSliderImages, so no banner layout is needed.
                        prepareSliderImages(mSlidingImage, circleIndicator,false, listImageItem,
                                sliderImageWidth, sliderImageHeight,null);
                    } else {
                        // A null or empty result hides the slider's placeholder instead of leaving
                        // a blank space.
                        sliderLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else if(!errorToastShow)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                    errorToastShow = true;
                }
            });
        }
    }
    @Override
    public void prepareSliderImages(
            InfiniteViewPager sliderPager,CircleIndicator circleIndicator,boolean bannerSlider,
            ArrayList<SliderImageItem> sliderImages,final int sliderImageWidth,final int sliderImageHeight,
            final RelativeLayout bannerSliderLayout)
    {
        // Reverses the caller's list in place, so the same list object now holds the images in the
        // opposite order.
        Collections.reverse(sliderImages);
        SlidingImageAdapter adapter = new SlidingImageAdapter(ShowCategory.this, sliderImages,
                "",0,bannerSlider,
                new SlidingImageAdapter.OnImageLoad() {
            @Override
            public void onImageLoad(int viewHeight,boolean status) {
                // Ordinary sliders take their height from the image's aspect ratio over the full
                // screen width, while banner sliders take the height the adapter reports. In both
                // cases nothing changes until an image has loaded with status true.
                if(!bannerSlider && status) {
                    // The slider layout that holds this pager.
                    View sliderLayout = (View) sliderPager.getParent();
                    ViewGroup.LayoutParams params = sliderLayout.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // sliderImageWidth must be above zero. Example: a 1080px wide screen and 800
                    // by 400 images give 1080 * 0.5 = 540px.
                    params.height = Math.round(GC.getScreenWidth(ShowCategory.this)*
                            ( (float)sliderImageHeight/sliderImageWidth) );
                    sliderLayout.requestLayout();
                }
                else if(status)
                {
                    ViewGroup.LayoutParams params = bannerSliderLayout.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.height = viewHeight;
                    bannerSliderLayout.requestLayout();
                }
            }
        });

        // InfinitePagerAdapter wraps the image adapter for the looping pager.
        sliderPager.setAdapter(new InfinitePagerAdapter(adapter));
        final int size = sliderImages.size();
        // Item size - 1 of the reversed list is the image that came first. Example: A, B, C
        // becomes C, B, A, and item 2 is A.
        sliderPager.setCurrentItem(size -1);
        // The indicator is attached only when there is more than one image, and a null indicator
        // is skipped.
        if(size >1 && circleIndicator!=null) {
            circleIndicator.setViewPager(sliderPager);
        }
    }
    @Override
    public void prepareOwlSliderImages(LinearLayout owlSliderLayout, RecyclerView owlSliderRecycle,ArrayList<SliderImageItem> sliderItems)
    {
        owlSliderRecycle.setLayoutManager(new WrapContentLinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        // Each item click opens the product list filtered by brand_id, titled with the brand list
        // label followed by the item's title.
        OwlAdapter owlAdapter = new OwlAdapter(sliderItems,ShowCategory.this,
                new OwlAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String title,String id) {
                GC.monitorLog("title: "+title+" , id: "+id);
                    Intent intent = new Intent(ShowCategory.this, CategoryProducts.class);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("brand_id", id);
                    intent.putExtra("itemSetting", item);
                    intent.putExtra("pageTitle",getString(R.string.brand_products_list)+" "+title);
                    startActivity(intent);
            }
        });
        owlSliderRecycle.setAdapter(owlAdapter);
    }
    @Override
    public void prepareCategorySliderImages(final RelativeLayout sliderLayout, final InfiniteViewPager sliderPager,
                                            boolean bannerSlider,final ArrayList<SliderImageItem> sliderImages)
    {
        // Reversed in place like the other sliders, and the pager starts at the last index of the
        // reversed list.
        Collections.reverse(sliderImages);
        final SlidingImageAdapter adapter = new SlidingImageAdapter(ShowCategory.this, sliderImages,
                "",2,bannerSlider,
                new SlidingImageAdapter.OnImageLoad() {
                    @Override
                    public void onImageLoad(int viewHeight,boolean status) {
                        // With more than one image, each successful image load inflates an arrow
                        // overlay as tall as the loaded view and adds it over the slider; the left
                        // side steps back and the right side steps forward.
                        if(sliderImages.size() > 1 && status) {

                            LayoutInflater inflater = LayoutInflater.from(ShowCategory.this);
                            View sliderArrowLayout = inflater.inflate(R.layout.slider_arrows_layout, null);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight);
                            sliderArrowLayout.setLayoutParams(params);
                            sliderLayout.addView(sliderArrowLayout);
                            RelativeLayout leftSlide = (RelativeLayout) sliderArrowLayout.findViewById(R.id.left_layout);
                            leftSlide.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    sliderPager.goPrior();
                                }
                            });
                            RelativeLayout rightSlide = (RelativeLayout) sliderArrowLayout.findViewById(R.id.right_layout);
                            rightSlide.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    sliderPager.goNext();
                                }
                            });
                        }
                    }
                });

        sliderPager.setAdapter(new InfinitePagerAdapter(adapter));
        sliderPager.setCurrentItem(sliderImages.size() - 1);
    }
    @Override
    public void getPageInfoFinished(PageInfoItem pageInfoData)
    {
        // Navigation for page info results is left to GC.gotoPageByInfo.
        GC.gotoPageByInfo(this,pageInfoData);
    }
    public void manageClicks(View view)
    {
        // Only the back button is handled, and any other view passed here does nothing.
        if(view.getId()==R.id.back_button)//دکمه برگشت به صفحه اصلی (خانه)
        {
            // When the screen was opened with backToHome, SplashActivity is started before this
            // screen closes.
            if(backToHome) {
                Intent startIntent = new Intent(ShowCategory.this, SplashActivity.class);
                startActivity(startIntent);
            }
            finish();
        }
    }
    // read the configured widgets and count the product widgets among them
    private void getItemsOfConfig(){

        // Called only from onCreate, before the row arrays are sized; countHorizontalProducts
        // counts up from its initial zero here.
        listOfWidgets = GC.getItemsConfig(this,"category_items");
        int k,len = listOfWidgets.size();
        for (k=0;k<len;k++)
        {
            HashMap<String,String> item = listOfWidgets.get(k);
            // Uses the same case-insensitive type test as loadWidget, so the count equals the
            // number of row slots that loadWidget assigns.
            if(item.get("type").equalsIgnoreCase("product"))
            {
                countHorizontalProducts++;
            }
        }
    }
    private ArrayList<StickyPageItem> getSelectedPage(String uniqueId)
    {
        // Builds a new list of the pages in listAllPages whose parent matches the given id,
        // case-insensitively and in listAllPages order. The parameter hides the uniqueId field, an
        // empty list comes back when nothing matches, and listAllPages must already have been
        // loaded by the list branch of loadWidget.
        ArrayList<StickyPageItem> listSelectedPages = new ArrayList<>();
        int len = listAllPages.size();
        for (int i = 0; i < len; i++) {
            StickyPageItem pageItem = listAllPages.get(i);
            if(pageItem.getPageParent().equalsIgnoreCase(uniqueId))
            {
                listSelectedPages.add(pageItem);
            }
        }
        return  listSelectedPages;
    }
    /*
 برای پس زدن محصولات بر روی صفحه از کلاس نخ فرعی استفاده می شود
  */
    class LoadProducts extends AsyncTask<String, String, Integer> {
        /**
         * Buffer owned by one task: the background thread fills it and onPostExecute hands it to
         * the row's list, so each load needs its own task instance.
         */
        ArrayList<ProductHorizontalItem> loadedProducts = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(String... args) {
            // args[0] is the row slot as a string and args[1] is the request URL, as passed by
            // loadWidget and the scroll listener.
            int whichHorizontal = Integer.parseInt(args[0]);
            GC.monitorLog("whichHorizontal: "+whichHorizontal);
            String addr = args[1];

            // Marks the row as busy for the scroll listener; onPostExecute clears the mark whether
            // or not the load worked.
            loadingMore[whichHorizontal] = true;
            String url = GC.makeFullAddress(addr,"",getApplicationContext());
            GC.monitorLog(url);

            // A null result is treated as a network failure for this row.
            JSONObject json = new WebRequest1().makeWebServiceCall(getApplicationContext(),url,"GET");
            try{
                if(json == null){
                    errorInLoadProducts[whichHorizontal] = true;
                    return whichHorizontal;
                }
                else{
                    // Each item needs thumb, title, price, old_price, id and product_status; a
                    // missing or mistyped field throws JSONException and fails the whole load.
                    JSONArray products = json.getJSONArray("items"); // JSON Array
                    // looping through All products
                    for(int i = 0; i < products.length(); i++){
                        JSONObject product = products.getJSONObject(i);
                        // Storing each json item in variable
                        ProductHorizontalItem horizontalItem = new ProductHorizontalItem();
                        horizontalItem.setImageUrl(product.getString("thumb"));
                        horizontalItem.setTitle(product.getString("title"));
                        horizontalItem.setPrice(product.getString("price"));
                        horizontalItem.setOldPrice(product.getString("old_price"));
                        horizontalItem.setUniqueId(product.getString("id"));
                        horizontalItem.setProductStatus(product.getInt("product_status"));
                        // Items are kept in this task; onPostExecute adds them on the UI thread to
                        // the list the adapter reads, and then notifies the adapter.
                        loadedProducts.add(horizontalItem);
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
                // Items parsed before the bad field are not added. The flag marks the whole load
                // as failed.
                errorInLoadProducts[whichHorizontal] = true;
            }
            GC.monitorLog("Finish Load Products "+ whichHorizontal);

            // The slot index is returned so onPostExecute knows which row to update.
            return whichHorizontal;
        }

        @Override
        protected void onPostExecute(final Integer whichHorizontal) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable(){
                public void run() {
                    // On success the new items are appended; the first non-empty result builds the
                    // row and later ones notify its adapter. An empty result on the first load
                    // leaves the reserved box empty.
                    if(!errorInLoadProducts[whichHorizontal]) {
                        horizontalList[whichHorizontal].addAll(loadedProducts);
                        if (horizontalList[whichHorizontal].size() > 0) {
                            if (!horizontalViewsPlaced[whichHorizontal]) {
                                fillInfinityWidget(whichHorizontal);
                            } else {
                                horizontalAdapter[whichHorizontal].notifyItemInserted(horizontalList[whichHorizontal].size() - 1);
                                horizontalAdapter[whichHorizontal].notifyDataSetChanged();
                            }
                        }
                    }else {
                        if(!errorToastShow) {
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                            errorToastShow = true;
                        }
                        // Lowers the page counter after a failed paged load so the next scroll to
                        // the end asks for that page again; the counter never goes below 1.
                        if(lastScrollingPage[whichHorizontal] > 1) lastScrollingPage[whichHorizontal]--;
                        // Cleared so that a later load for this row is judged on its own result.
                        errorInLoadProducts[whichHorizontal] = false;
                        // The retry layout is shown only when the failed row is the last product
                        // row; failures of earlier rows do not show it.
                        if(countHorizontalProducts == (whichHorizontal+1))
                        {
                            new ShowFailLayout(ShowCategory.this,failLayout,
                                    failLayoutStatus,failLayoutR).mainCode();
                        }
                    }
                    // Cleared in both branches so the scroll listener can start the next page.
                    loadingMore[whichHorizontal] = false;
                }
            });
        }
    }
    @Override
    public void ClickedTryAgain(RelativeLayout failLayoutR) {
        // Keeps the retry layout and sets the flag, so the next ShowFailLayout call receives both.
        failLayoutStatus = true;
        this.failLayoutR = failLayoutR;
        // Resets the per-row flags, then rebuilds everything: loadWidget gives each row a new list
        // and page counter and starts every slider, banner and product load again.
        Arrays.fill(errorInLoadProducts, false);
        Arrays.fill(horizontalViewsPlaced,false);
        // All widget views are removed first, so the rebuilt rows go into new boxes in config
        // order.
        dynamicLayout.removeAllViews();
        loadWidget();
    }
}
