/*
 * Builds the home screen from the widget settings that the launching intent carries as
 * "homeItem0".."homeItemN-1". Each usable setting gets its own vertical box, appended to
 * dynamicLayout in config order, so content that loads later still lands in its slot whatever
 * order the replies arrive in. loadWidgets starts one AsyncTask per widget on the thread pool (the
 * slider is built at once from intent data). Each loader calls back through one of the implemented
 * interfaces with the box index, and the callback fills that box, usually through addWidgetFrame.
 * Product rails share parallel arrays indexed by rail number to page more items in on scroll, and
 * onDestroy stops the countdown handlers gathered in timerHandlers.
 */
package com.brareza.pishgammobile;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareza.pishgammobile.adapters.ArticlesAdapter;
import com.brareza.pishgammobile.adapters.ButtonsGroupAdapter;
import com.brareza.pishgammobile.adapters.HorizontalBrandsAdapter;
import com.brareza.pishgammobile.adapters.IncredibleSlideAdapter;
import com.brareza.pishgammobile.adapters.IncredibleTitlesAdater;
import com.brareza.pishgammobile.adapters.InfinitePagerAdapter;
import com.brareza.pishgammobile.adapters.OwlAdapter;
import com.brareza.pishgammobile.adapters.ProductHorizontalAdapter;
import com.brareza.pishgammobile.adapters.SlidingImageAdapter;
import com.brareza.pishgammobile.adapters.ThumbIncredibleAdapter;
import com.brareza.pishgammobile.customclasses.AddBanners;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.LoadArticlesClass;
import com.brareza.pishgammobile.customclasses.LoadBrands;
import com.brareza.pishgammobile.customclasses.LoadIncrediblesProducts;
import com.brareza.pishgammobile.customclasses.LoadParentPages;
import com.brareza.pishgammobile.customclasses.LoadProducts;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.CircleIndicator;
import com.brareza.pishgammobile.customviews.InfiniteViewPager;
import com.brareza.pishgammobile.customviews.TypefacedButton;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.ArticleItem;
import com.brareza.pishgammobile.items.BannerImageItem;
import com.brareza.pishgammobile.items.BrandItem;
import com.brareza.pishgammobile.items.IncredibleProductsItem;
import com.brareza.pishgammobile.items.ProductHorizontalItem;
import com.brareza.pishgammobile.items.SliderImageItem;
import com.brareza.pishgammobile.items.StickyPageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen built from the "home_items" widgets that SplashActivity passes in (homeItem0..n-1).
 * Each widget gets its own box in dynamicLayout, in config order, and its loader fills that box
 * (widgetPlace) when the data arrives. Banners and slider were already loaded by the splash.
 */
public class MainActivity extends AppBaseActivity implements
        AddBanners.prepareBanners,
        AddBanners.prepareCategoryBanners,
        AddBanners.prepareOwlSliderBanners,
        LoadProducts.GetProductsI,
        LoadIncrediblesProducts.GetIncredibleProductsInterface,
        LoadBrands.GetBrands,
        LoadArticlesClass.GetArticles,
        LoadParentPages.GetParentPagesI
{
    /**
     * Holds one box per shown widget; AddBanners inserts its banners into this same layout after
     * all boxes exist.
     */
    LinearLayout dynamicLayout;
    /**
     * Inflated slider view; the slider image callback resizes it. A second slider widget would
     * replace the reference.
     */
    View sliderLayout;
    /**
     * Indexed by home item position i, not by box count. Slots for null items and "banners" items
     * stay null, and no callback is handed those indexes.
     */
    LinearLayout[] widgetBox;
    /**
     * Slider image size from the intent. Only their ratio is used, to size the slider to the
     * screen width.
     */
    int sliderDimensionX;
    int sliderDimensionY;
    /**
     * The next five arrays are indexed by product rail number (whichHorizontal in loadWidgets),
     * which counts only "product" items, unlike widgetBox.
     */
    ArrayList<ProductHorizontalItem>[] horizontalList;
    /**
     * Stays null until a rail's first non-empty page arrives. GetProducts reads null as "build the
     * frame" and non-null as "just notify".
     */
    ProductHorizontalAdapter[] horizontalAdapter;
    /**
     * Base query for each rail; scroll paging appends "&page=n" to it.
     */
    String[] productsUrl;
    /**
     * True while a request for that rail is in flight, so the scroll listener does not fire
     * duplicate page loads.
     */
    boolean[] loadingMore;
    /**
     * Highest page asked for so far; set to 1 because the first request carries no page parameter.
     */
    int[] lastScrollingPage;
    /**
     * Lets many failing loaders raise only one internet-failure toast for the life of this
     * activity.
     */
    boolean errorToastShow = false;
    // countdown handlers of the special-offer adapters, stopped in onDestroy
    ArrayList<Handler> timerHandlers = new ArrayList<>();
    /**
     * Database shared through AppStarter; savePages and the incredible countdown read it.
     */
    private DBHelper localDB = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((AppStarter) getApplication()).setAppStatus(true);
        ((AppStarter) getApplication()).mainActivityinMemory = true;
        // Must be set before savePages, which calls localDB.numberOfRows().
        localDB = ((AppStarter) getApplication()).appDB;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The title is drawn by the custom appbar_title view instead of the built-in title.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // the drawer toggle of AppBaseActivity answers the home button
        actionBar.setDisplayHomeAsUpEnabled(true);
        View customView = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) customView.findViewById(R.id.title)).setText(getString(R.string.app_farsi_name));
        actionBar.setCustomView(customView);

        dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);
        Intent intent = getIntent();
        // The intent defaults apply only when the splash sent no dimensions.
        sliderDimensionX = intent.getIntExtra("sliderDimensionX", 855);
        sliderDimensionY = intent.getIntExtra("sliderDimensionY", 314);
        // Sent as bytes by the splash
        byte countHomeItems = intent.getByteExtra("countHomeItems", (byte) 0);
        byte countHorizontalProducts = intent.getByteExtra("countHorizontalProducts", (byte) 0);
        horizontalList = new ArrayList[countHorizontalProducts];
        horizontalAdapter = new ProductHorizontalAdapter[countHorizontalProducts];
        productsUrl = new String[countHorizontalProducts];
        loadingMore = new boolean[countHorizontalProducts];
        lastScrollingPage = new int[countHorizontalProducts];
        // One slot per home item, banners included, so the loop index can address boxes directly.
        widgetBox = new LinearLayout[countHomeItems];

        // Runs after every array is allocated, because the loaders and callbacks write into them.
        loadWidgets(intent, countHomeItems);
        savePages(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only on first creation.
        signOperation();
        // Rebuilds the menu, so the basket badge shows the current basketCount after returning
        // from Cart or a product page.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Drops pending runnables of every registered countdown handler, so they stop posting
        // updates to views of a destroyed activity.
        for (Handler handler : timerHandlers)
            handler.removeCallbacksAndMessages(null);
        ((AppStarter) getApplication()).mainActivityinMemory = false;
        // a later launch goes through the full splash start again
        ((AppStarter) getApplication()).setAppStatus(false);
        super.onDestroy();
    }

    private void loadWidgets(Intent intent, byte countHomeItems) {
        // Counts product rails separately from i, so rail arrays stay dense: items [slider,
        // product, brands, product] give rails 0 and 1 at widget places 1 and 3.
        int whichHorizontal = 0;
        for (int i = 0; i < countHomeItems; i++) {
            HashMap<String, String> item = (HashMap<String, String>) intent.getSerializableExtra("homeItem" + i);
            // Items must carry a "type". Null and "banners" entries get no box, because banners
            // are placed by AddBanners below.
            if (item == null || item.get("type").equalsIgnoreCase("banners"))
                continue;
            String type = item.get("type");
            // The box is created and added before its loader starts, which fixes its position on
            // screen however late the data comes.
            widgetBox[i] = new LinearLayout(this);
            widgetBox[i].setOrientation(LinearLayout.VERTICAL);
            dynamicLayout.addView(widgetBox[i]);

            if (type.equalsIgnoreCase("slider")) {
                ArrayList<SliderImageItem> sliderImages = (ArrayList<SliderImageItem>) intent.getSerializableExtra("sliderImages");
                // An empty or missing image list leaves the slider box empty.
                if (sliderImages != null && sliderImages.size() > 0) {
                    sliderLayout = LayoutInflater.from(this).inflate(R.layout.slider_layout, widgetBox[i], false);
                    widgetBox[i].addView(sliderLayout);
                    // With a single image there is nothing to page through, so the indicator strip
                    // is hidden.
                    if (sliderImages.size() == 1)
                        sliderLayout.findViewById(R.id.indicator_box_marginer).setVisibility(View.GONE);
                    // Passes a copy, because prepareSliderImages reverses its list in place and
                    // would otherwise change the deserialized intent list.
                    prepareSliderImages((InfiniteViewPager) sliderLayout.findViewById(R.id.slider_pager),
                            (CircleIndicator) sliderLayout.findViewById(R.id.slider_indicator), false,
                            new ArrayList<>(sliderImages), sliderDimensionX, sliderDimensionY, null);
                }
            } else if (type.equalsIgnoreCase("product")) {
                HashMap<String, String> setting = item;
                // Assumes phonePageId is non-null, since isEmpty is called on it.
                String phonePageId = ((AppStarter) getApplication()).phonePageId;
                // the phone_model rail lists the products of the page the splash detected
                if ("phone_model".equalsIgnoreCase(item.get("key")) && !phonePageId.isEmpty() && !phonePageId.equals("0")) {
                    // Copies the item before adding page_id, so the original homeItem map is left
                    // unchanged.
                    setting = new HashMap<>(item);
                    setting.put("page_id", phonePageId);
                }
                horizontalList[whichHorizontal] = new ArrayList<>();
                lastScrollingPage[whichHorizontal] = 1;
                // The query is built from setting, so a page_id override is part of both the first
                // load and every later page URL.
                productsUrl[whichHorizontal] = getString(R.string.category_products_url) + GC.makeQuery(setting);
                // Marked as loading before the request, so the scroll listener cannot ask for page
                // 2 while page 1 is still in flight.
                loadingMore[whichHorizontal] = true;
                // Passes both the rail index and the box index i; the "first" tag marks the
                // initial page.
                new LoadProducts(this, "first", productsUrl[whichHorizontal], setting, whichHorizontal, i)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                whichHorizontal++;
            } else if (type.equalsIgnoreCase("incredible")) {
                // Each remaining loader gets i so its callback can find the box; the query string
                // comes from the item's "query" entry.
                new LoadIncrediblesProducts(this, item.get("query"), item, i)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (type.equalsIgnoreCase("brands")) {
                new LoadBrands(this, item, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.get("query"));
            } else if (type.equalsIgnoreCase("articles")) {
                // The box index also serves as the thread number argument.
                new LoadArticlesClass(this, String.valueOf(i), this, "horizontal", item, i)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.get("query"));
            } else if (type.equalsIgnoreCase("parent_pages")) {
                // this loader hands back only the item, so the item carries its box
                item.put("widgetPlace", String.valueOf(i));
                new LoadParentPages(this, item, item.get("items_theme"))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.get("query"));
            }
        }
        // Banner positions count the widget boxes placed above, as on the category screen
        ArrayList<BannerImageItem> bannerImages = (ArrayList<BannerImageItem>) intent.getSerializableExtra("bannerImages");
        // The count equals the boxes added above; for example six items with one "banners" entry
        // give five boxes and a count of 5.
        if (bannerImages != null && bannerImages.size() > 0)
            new AddBanners(this, bannerImages, dynamicLayout.getChildCount(), dynamicLayout).mainCode();
    }

    /*
     * The category tree is stored when the site says pages changed or when the table is empty.
     */
    private void savePages(Intent intent) {
        // Short-circuit order: the database row count is read only when neither intent flag
        // already asks for a refresh. A missing pageNeedUpdate means false and a missing dbIsExist
        // means true.
        if (intent.getBooleanExtra("pageNeedUpdate", false) || !intent.getBooleanExtra("dbIsExist", true)
                || localDB.numberOfRows() == 0) {
            // The pages URL is passed as the task argument and expanded to a full address in the
            // background.
            new SavePages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getString(R.string.pages_url));
        } else {
            ((AppStarter) getApplication()).pagesSaved = true;
        }
    }

    /**
     * Inner task holding the activity; it downloads the page list, replaces the stored pages and,
     * on success, marks pages as saved.
     */
    class SavePages extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            // GC.makeFullAddress turns the pages path into the full request URL.
            String url = GC.makeFullAddress(args[0], "", getApplicationContext());
            GC.monitorLog(url);
            JSONObject json = new WebRequest1().makeWebServiceCall(getApplicationContext(), url, "GET");
            // No reply leaves the stored tree untouched and pagesSaved unchanged.
            if (json == null)
                return false;
            try {
                JSONArray pages = json.getJSONArray("items");
                // read everything first, so a bad reply leaves the stored tree as it was
                int count = pages.length();
                int[] ids = new int[count];
                int[] orders = new int[count];
                String[][] texts = new String[count][];
                for (int i = 0; i < count; i++) {
                    JSONObject page = pages.getJSONObject(i);
                    // id and order arrive as strings. A non-numeric value throws
                    // NumberFormatException, which the catch turns into false before anything is
                    // deleted.
                    ids[i] = Integer.parseInt(page.getString("id"));
                    orders[i] = Integer.parseInt(page.getString("order"));
                    String menuTitle = page.getString("menu_title");
                    // Per page: image, module, parent, title, menu title. A menu_title that is
                    // empty or the literal text "null" falls back to title.
                    texts[i] = new String[]{page.getString("image"), page.getString("module"), page.getString("parent"),
                            page.getString("title"), menuTitle.equalsIgnoreCase("null") || menuTitle.isEmpty() ? page.getString("title") : menuTitle};
                }
                // Deletion happens only after every page has parsed, so a parse error cannot leave
                // the table half-filled.
                localDB.removeAllPages();
                for (int i = 0; i < count; i++)
                    localDB.insertPage(ids[i], texts[i][0], "", texts[i][1], orders[i], texts[i][2], texts[i][3], texts[i][4]);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Only a complete save writes the flag to localDB and to AppStarter. A failed save
            // leaves both as they were.
            if (success) {
                localDB.updateInfo(13, "pagesSaved", "true");
                ((AppStarter) getApplication()).pagesSaved = true;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final MenuItem basketAction = menu.findItem(R.id.basketAction);
        // The cart icon is drawn with basketCount as a counter badge.
        basketAction.setIcon(GC.buildCounterDrawable
                (this, ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart2));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.searchAction) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.basketAction) {
            startActivity(new Intent(this, Cart.class));
        }
        // Always passes on to the base class, so the home button still reaches AppBaseActivity's
        // drawer toggle.
        return super.onOptionsItemSelected(item);
    }

    private void showLoadError() {
        // Only the first failure shows a toast; later ones stay silent.
        if (!errorToastShow) {
            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
            errorToastShow = true;
        }
    }

    /**
     * Puts a widget frame (GC.getXmlIdByTheme of the item's theme) in the widget's box and returns its
     * horizontal list. Without a full-list action the button is hidden.
     */
    private RecyclerView addWidgetFrame(int widgetPlace, HashMap<String, String> item, View.OnClickListener fullListClick) {
        // Items without a "theme" use the "normal" layout.
        View frame = LayoutInflater.from(this).inflate(GC.getXmlIdByTheme(item.get("theme") != null ? item.get("theme") : "normal"), null);
        LinearLayout frameBox = (LinearLayout) frame.findViewById(R.id.widget_box);
        TypefacedButton fullListButton = (TypefacedButton) frame.findViewById(R.id.full_list);
        TypefacedTextView headerText = (TypefacedTextView) frame.findViewById(R.id.header_text);
        headerText.setText(item.get("title"));
        if (fullListClick != null) {
            // measure(0, 0) measures with unspecified specs to get the button's natural width
            // before layout. The header is then padded by that width plus 10dp so the title text
            // clears the button.
            fullListButton.measure(0, 0);
            fullListButton.setOnClickListener(fullListClick);
            headerText.setPadding(fullListButton.getMeasuredWidth() + GC.dpToPx(10), 0, 0, 0);
        } else {
            // Without a listener the button is hidden, as for incredible thumbs and parent pages.
            fullListButton.setVisibility(View.GONE);
        }
        widgetBox[widgetPlace].addView(frameBox);
        RecyclerView recyclerView = (RecyclerView) frame.findViewById(R.id.infinity_rv);
        // Every framed widget scrolls sideways; WrapContentLinearLayoutManager is used for the
        // horizontal list.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    private void openProduct(String productUniqueId, String productTitle, ImageView imageView) {
        Intent intent = new Intent(MainActivity.this, ProductPage.class);
        intent.putExtra("uniqueId", productUniqueId);
        intent.putExtra("productTitle", productTitle);
        // The shared-image transition needs Lollipop or later and the "share_image_transition"
        // config. Otherwise the page opens without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && GC.getBoolConfig(MainActivity.this, "global_config", "share_image_transition")) {
            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(
                    MainActivity.this, imageView, ViewCompat.getTransitionName(imageView));
            startActivity(intent, activityOptions.toBundle());
        } else startActivity(intent);
    }

    @Override
    public void GetProducts(boolean isSuccess, int errorCode, String errorString, ArrayList<ProductHorizontalItem> productItems,
                            final HashMap<String, String> homeItem, final int horizontalPlace, String typeInfinity, int widgetPlace) {
        // Cleared first, so both success and failure let the next scroll try again.
        loadingMore[horizontalPlace] = false;
        if (!isSuccess) {
            // the same page can be asked again on the next scroll
            if (lastScrollingPage[horizontalPlace] > 1) lastScrollingPage[horizontalPlace]--;
            showLoadError();
            return;
        }
        // The adapter holds this same list object, so appending here and notifying is enough to
        // show a later page.
        horizontalList[horizontalPlace].addAll(productItems);
        // An existing adapter means this reply is a later page for a rail already on screen.
        if (horizontalAdapter[horizontalPlace] != null) {
            horizontalAdapter[horizontalPlace].notifyDataSetChanged();
            return;
        }
        // An empty first page builds no frame, so the box stays empty and the rail can never page.
        if (horizontalList[horizontalPlace].size() == 0)
            return;
        // The full-list button opens CategoryProducts with the same settings, including any
        // page_id override.
        RecyclerView infinityRv = addWidgetFrame(widgetPlace, homeItem, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CategoryProducts.class);
                intent.putExtra("pageTitle", homeItem.get("title"));
                intent.putExtra("itemSetting", homeItem);
                startActivity(intent);
            }
        });
        final LinearLayoutManager infinityLM = (LinearLayoutManager) infinityRv.getLayoutManager();
        infinityRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = infinityLM.getChildCount();
                int totalItemCount = infinityLM.getItemCount();
                int pastVisibleItems = infinityLM.findFirstVisibleItemPosition();
                // A load fires only when the last item is visible, nothing is in flight, and the
                // list is longer than what fits on screen. A rail that fits entirely never pages.
                if (!loadingMore[horizontalPlace] && (visibleItemCount < totalItemCount)
                        && (pastVisibleItems + visibleItemCount == totalItemCount)) {
                    int numberItems = GC.getIntConfig(MainActivity.this, "global_config", "number_item_page");
                    // number_item_page must be positive. With 10 per page: 20 items give
                    // (20+10)/10 = 3. With 25 items (a short page 3) the result is also 3, which
                    // is not above lastScrollingPage 3, so paging ends.
                    int nextPage = (totalItemCount + numberItems) / numberItems;
                    if (nextPage > lastScrollingPage[horizontalPlace]) {
                        lastScrollingPage[horizontalPlace] = nextPage;
                        loadingMore[horizontalPlace] = true;
                        // Widget place -1 is passed because a "more" reply only appends to the
                        // existing adapter and never builds a frame.
                        new LoadProducts(MainActivity.this, "more", productsUrl[horizontalPlace] + "&page=" + nextPage,
                                homeItem, horizontalPlace, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
        // Items without an "items_theme" use the "normal" thumb style.
        String itemsTheme = homeItem.get("items_theme") != null ? homeItem.get("items_theme") : "normal";
        horizontalAdapter[horizontalPlace] = new ProductHorizontalAdapter(horizontalList[horizontalPlace],
                MainActivity.this, itemsTheme, new ProductHorizontalAdapter.OnThumbClickInterface() {
            @Override
            public void onThumbClickListener(String productUniqueId, String productTitle, ImageView imageView) {
                openProduct(productUniqueId, productTitle, imageView);
            }
        }, false);
        infinityRv.setAdapter(horizontalAdapter[horizontalPlace]);
    }

    /**
     * items_theme "slide" shows one offer per page with a row of titles above; any other value a
     * row of thumbs whose header counts down the first offer.
     */
    @Override
    public void GetIncredibleProducts(boolean success, int errorCode, String errorString,
                                      final ArrayList<IncredibleProductsItem> incredibleProducts,
                                      final HashMap<String, String> widgetInfo, int widgetPlace) {
        // Errors toast once. An empty list shows nothing and leaves the box empty.
        if (!success) {
            showLoadError();
            return;
        }
        if (incredibleProducts.size() == 0)
            return;
        IncredibleSlideAdapter.OnItemClicked slideClicked = new IncredibleSlideAdapter.OnItemClicked() {
            @Override
            public void onItemClicked(String productId, String productTitle, ImageView imageView) {
                openProduct(productId, productTitle, imageView);
            }
        };
        if ("slide".equalsIgnoreCase(widgetInfo.get("items_theme"))) {
            // Inflated against the box for layout params, then added by hand.
            View slideWidget = LayoutInflater.from(this).inflate(R.layout.home_incredible_slide, widgetBox[widgetPlace], false);
            widgetBox[widgetPlace].addView(slideWidget);
            ((TypefacedTextView) slideWidget.findViewById(R.id.header_text)).setText(widgetInfo.get("title"));
            final ViewPager pager = (ViewPager) slideWidget.findViewById(R.id.incredible_pager);
            // The prepare and time-change callbacks are left empty; only item clicks are handled.
            final IncredibleSlideAdapter slideAdapter = new IncredibleSlideAdapter(this, incredibleProducts,
                    new IncredibleSlideAdapter.OnItemPrepare() {
                        @Override
                        public void onItemPrepare(int position, boolean loadFirstImage) {
                        }
                    }, slideClicked,
                    new IncredibleSlideAdapter.OnChangeTime() {
                        @Override
                        public void onChangeTime(ArrayList<IncredibleProductsItem> incredibleProductsList, View incredibleItemLayout) {
                        }
                    });
            // Registered so onDestroy can stop the slide countdown.
            timerHandlers.add(slideAdapter.incredibleSlideItemsHandler);
            pager.setAdapter(slideAdapter);
            // Initial selection of page 0 with no views yet; -1 and 1 stand for the neighbours on
            // either side.
            slideAdapter.setPosition(0, null, -1, null, 1, null);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Pages are found by tag. A neighbour that is not instantiated, or index -1 on
                    // the first page, gives null.
                    slideAdapter.setPosition(position,
                            pager.findViewWithTag("slide_incredible_item_" + position),
                            position - 1, pager.findViewWithTag("slide_incredible_item_" + (position - 1)),
                            position + 1, pager.findViewWithTag("slide_incredible_item_" + (position + 1)));
                }
            });
            RecyclerView titlesRv = (RecyclerView) slideWidget.findViewById(R.id.incredible_titles);
            titlesRv.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // Tapping a title jumps the pager to the offer at the same position.
            titlesRv.setAdapter(new IncredibleTitlesAdater(this, incredibleProducts,
                    new IncredibleTitlesAdater.OnItemClickListener() {
                        @Override
                        public void onItemClick(IncredibleProductsItem item, int position) {
                            pager.setCurrentItem(position);
                        }
                    }));
        } else {
            // Passing no listener hides the full-list button in the thumb frame.
            RecyclerView thumbsRv = addWidgetFrame(widgetPlace, widgetInfo, null);
            // Finds the first header_text inside the box, which is the frame just added by
            // addWidgetFrame.
            final TypefacedTextView headerText = (TypefacedTextView) widgetBox[widgetPlace].findViewById(R.id.header_text);
            // The stored value must parse as a long, or NumberFormatException is thrown here on
            // the main thread.
            final long serverTime = Long.parseLong(localDB.getInfoData(10));
            ThumbIncredibleAdapter thumbAdapter = new ThumbIncredibleAdapter(incredibleProducts, this,
                    new ThumbIncredibleAdapter.IncredibleThumbInterface() {
                        @Override
                        public void incredibleThumbRefreshTime(IncredibleProductsItem item) {
                            // Subtracts timeZone × 3600 from the end value, truncated to int. For
                            // example, timeZone 3.5 subtracts 12600.
                            Date endIncredible = new Date(item.getTimerEnd()
                                    - (int) (((AppStarter) getApplication()).timeZone * 3600));
                            // The header shows the widget title followed by the remaining time,
                            // computed against the stored server time.
                            headerText.setText(widgetInfo.get("title") + "  "
                                    + GC.makeIncredibleTime(MainActivity.this, endIncredible, serverTime));
                        }
                    },
                    new ThumbIncredibleAdapter.OnItemClicked() {
                        @Override
                        public void onItemClicked(String id, String title, ImageView thumbImage) {
                            openProduct(id, title, thumbImage);
                        }
                    });
            // Registered so onDestroy can stop the thumb countdown.
            timerHandlers.add(thumbAdapter.incredibleThumbItemsHandler);
            thumbsRv.setAdapter(thumbAdapter);
        }
    }

    @Override
    public void GetBrands(boolean loadBrandOk, int errorCode, String errorString, List<BrandItem> brandsList,
                          String imageUrl, HashMap<String, String> homeItem, int widgetPlace) {
        if (!loadBrandOk) {
            showLoadError();
            return;
        }
        // An empty brand list leaves the box empty. The full-list button opens the Brands screen.
        if (brandsList.size() == 0)
            return;
        RecyclerView brandsRv = addWidgetFrame(widgetPlace, homeItem, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, Brands.class));
            }
        });
        brandsRv.setAdapter(new HorizontalBrandsAdapter(brandsList, this, new HorizontalBrandsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String item, String id) {
                // A brand tap opens CategoryProducts filtered only by brand_id, titled with the
                // brand list label plus the brand name.
                Intent intent = new Intent(MainActivity.this, CategoryProducts.class);
                HashMap<String, String> itemSetting = new HashMap<>();
                itemSetting.put("brand_id", id);
                intent.putExtra("itemSetting", itemSetting);
                intent.putExtra("pageTitle", getString(R.string.brand_products_list) + " " + item);
                startActivity(intent);
            }
        }, imageUrl));
    }

    @Override
    public void getArticlesList(int errorCode, String errorString, boolean internalError, boolean jsonIsNull, int threadNo,
                                ArrayList<ArticleItem> articleItems, final HashMap<String, String> item, int widgetPlace) {
        // Here errorCode -1 counts as success; any other code, an internal error or a null JSON
        // reply toasts once.
        if (internalError || jsonIsNull || errorCode != -1) {
            showLoadError();
            return;
        }
        if (articleItems.size() == 0)
            return;
        RecyclerView articlesRv = addWidgetFrame(widgetPlace, item, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Articles.class);
                intent.putExtra("title", item.get("title"));
                startActivity(intent);
            }
        });
        // Article cards default to the "wide" theme.
        articlesRv.setAdapter(new ArticlesAdapter(articleItems, this, "horizontal",
                item.get("items_theme") != null ? item.get("items_theme") : "wide"));
    }

    @Override
    public void getParentPages(ArrayList<StickyPageItem> zeroLevelPages, HashMap<String, String> item, String widgetType) {
        // the loader reports failures as an empty list
        if (zeroLevelPages.size() == 0)
            return;
        // Reads back the box index that loadWidgets stored as a string in the item.
        RecyclerView pagesRv = addWidgetFrame(Integer.parseInt(item.get("widgetPlace")), item, null);
        pagesRv.setAdapter(new ButtonsGroupAdapter(this, zeroLevelPages, widgetType, new ButtonsGroupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickyPageItem page) {
                // A page button opens that page's category screen by id and menu title.
                GC.showCategoryPage(MainActivity.this, page.getPageId(), page.getMenuTitle());
            }
        }));
    }

    @Override
    public void prepareSliderImages(
            InfiniteViewPager sliderPager, CircleIndicator circleIndicator, final boolean bannerSlider,
            ArrayList<SliderImageItem> sliderImages, final int sliderImageWidth, final int sliderImageHeight,
            final RelativeLayout bannerSliderLayout) {
        // reversed and started at the end, as on the category screen
        Collections.reverse(sliderImages);
        SlidingImageAdapter adapter = new SlidingImageAdapter(MainActivity.this, sliderImages,
                "", 0, bannerSlider,
                new SlidingImageAdapter.OnImageLoad() {
                    @Override
                    public void onImageLoad(int viewHeight, boolean status) {
                        // The home slider scales to screen width by image ratio. With the 855 ×
                        // 314 defaults on a 1080px screen: 1080 × 314 / 855 = 396.6, rounded to
                        // 397px.
                        if (!bannerSlider && status) {
                            ViewGroup.LayoutParams params = sliderLayout.getLayoutParams();
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params.height = Math.round(GC.getScreenWidth(MainActivity.this) *
                                    ((float) sliderImageHeight / sliderImageWidth));
                            sliderLayout.requestLayout();
                        } else if (status) {
                            ViewGroup.LayoutParams params = bannerSliderLayout.getLayoutParams();
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params.height = viewHeight;
                            bannerSliderLayout.requestLayout();
                        }
                    }
                });
        // The InfinitePagerAdapter wrapper lets the pager page endlessly over the images.
        sliderPager.setAdapter(new InfinitePagerAdapter(adapter));
        final int size = sliderImages.size();
        // After the reverse, index size - 1 holds the list's original first image.
        sliderPager.setCurrentItem(size - 1);
        // The indicator is bound only when there is more than one image to page through.
        if (size > 1 && circleIndicator != null) {
            circleIndicator.setViewPager(sliderPager);
        }
    }

    @Override
    public void prepareOwlSliderImages(LinearLayout owlSliderLayout, RecyclerView owlSliderRecycle, ArrayList<SliderImageItem> sliderItems) {
        owlSliderRecycle.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // An owl item tap opens CategoryProducts filtered by that item's id as brand_id.
        owlSliderRecycle.setAdapter(new OwlAdapter(sliderItems, MainActivity.this,
                new OwlAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(String title, String id) {
                        Intent intent = new Intent(MainActivity.this, CategoryProducts.class);
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("brand_id", id);
                        intent.putExtra("itemSetting", item);
                        intent.putExtra("pageTitle", getString(R.string.brand_products_list) + " " + title);
                        startActivity(intent);
                    }
                }));
    }

    @Override
    public void prepareCategorySliderImages(final RelativeLayout sliderLayout, final InfiniteViewPager sliderPager,
                                            boolean bannerSlider, final ArrayList<SliderImageItem> sliderImages) {
        // Reversed in place like the other slider, so the caller's list changes too.
        Collections.reverse(sliderImages);
        final SlidingImageAdapter adapter = new SlidingImageAdapter(MainActivity.this, sliderImages,
                "", 2, bannerSlider,
                new SlidingImageAdapter.OnImageLoad() {
                    @Override
                    public void onImageLoad(int viewHeight, boolean status) {
                        // Arrows appear only with more than one image and after a successful load.
                        // They take the loaded image's height so they span the slider.
                        if (sliderImages.size() > 1 && status) {
                            View sliderArrowLayout = LayoutInflater.from(MainActivity.this).inflate(R.layout.slider_arrows_layout, null);
                            sliderArrowLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight));
                            sliderLayout.addView(sliderArrowLayout);
                            // left_layout moves back and right_layout forward
                            sliderArrowLayout.findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    sliderPager.goPrior();
                                }
                            });
                            sliderArrowLayout.findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    sliderPager.goNext();
                                }
                            });
                        }
                    }
                });
        sliderPager.setAdapter(new InfinitePagerAdapter(adapter));
        // Opens on the last index of the reversed list, which holds the original first image.
        sliderPager.setCurrentItem(sliderImages.size() - 1);
    }
}
