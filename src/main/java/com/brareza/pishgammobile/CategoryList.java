/*
 * Shows product categories from the local database in one of four layouts, chosen by the
 * "category_list_type" config value: a sticky-header list, a grid grouped by parent ("together"),
 * a scrolling parent sidebar beside a sticky list, or swipeable tabs. onCreate picks the layout
 * and reads whether the intent limits the view to one parent. It then builds the list at once, or
 * polls every 250 ms until the application reports that pages are saved. prepareCategoryList calls
 * getPagesAndChilds to fill the static parent and child lists, then wires the views for the chosen
 * layout. Those static lists and the static context are shared with the static tab fragment, which
 * reads them through getTabItems.
 */
package com.brareza.pishgammobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.CategoryTabsAdapter;
import com.brareza.pishgammobile.adapters.ScrollingCategoryAdapter;
import com.brareza.pishgammobile.adapters.StickyAdapter;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.StickyPageItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class CategoryList extends AppCompatActivity {

    /**
     * Parents become headers, groups or tabs, and children are every child of each parent,
     * appended parent by parent. They are static so the static PlaceholderFragment can read them,
     * and each onCreate replaces them with new lists.
     */
    static ArrayList<StickyPageItem> listParentPages, listChildPages;
    String categoriesParentId;
    /**
     * Set when a category page was opened because a parent had no children. It stops
     * getPagesAndChilds from opening and finishing again, and tells onWindowFocusChanged to
     * rebuild from the root when the user returns.
     */
    boolean pageNoHaveLevel3Status = false;
    /**
     * When non-null, the list is limited to this one parent, rebuilt from the intent extras in
     * onCreate.
     */
    StickyPageItem limitPageItem;
    private boolean isFullCategory;
    private DBHelper localDB = null;
    /**
     * Static so PlaceholderFragment can start category pages; it holds the most recently created
     * CategoryList.
     */
    static Context context;
    LayoutInflater inflator;
    RecyclerView category_recycler_view;
    CircularProgressView progressView;
    Handler handlerRunPrepareCategoryList;
    /**
     * Numeric id of the parent passed in the intent, used to pick the starting tab; 0 means no
     * parent was passed.
     */
    int defaultParent = 0;

    // Tabs Vars
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each known type has its own layout, and any other value falls back to the plain sticky
        // list layout.
        String category_list_type = GC.getStringConfig(this, "global_config", "category_list_type");
        categoriesParentId = GC.getCategoriesParentId(this);
        if (category_list_type.equalsIgnoreCase("normal"))
            setContentView(R.layout.category_list);
        else if (category_list_type.equalsIgnoreCase("together"))
            setContentView(R.layout.category_list2);
        else if (category_list_type.equalsIgnoreCase("sidebar"))
            setContentView(R.layout.category_list3);
        else if (category_list_type.equalsIgnoreCase("tabs"))
            setContentView(R.layout.category_list_tabs);
        else
            setContentView(R.layout.category_list);


        localDB = ((AppStarter) getApplication()).appDB;
        context = CategoryList.this;
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        Intent cateIntent = getIntent();
        // A missing extra defaults to true, so the whole category tree is shown unless a caller
        // asks for one parent.
        isFullCategory = cateIntent.getBooleanExtra("isFullCategory", true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        inflator = LayoutInflater.from(this);
        // This inflated title view replaces the toolbar's own title, which was hidden above.
        View catAppBar = inflator.inflate(R.layout.appbar_title, null);

        if (isFullCategory) {
            TextView text = (TextView) catAppBar.findViewById(R.id.title);
            text.setText(getString(R.string.all_products_list));
        } else {
            TextView text = (TextView) catAppBar.findViewById(R.id.title);
            text.setText(cateIntent.getStringExtra("parentTitle"));
            // The parent passed in through extras is rebuilt as a page item so it can serve as the
            // single header in getPagesAndChilds.
            limitPageItem = new StickyPageItem();
            limitPageItem.setPageId(cateIntent.getStringExtra("parentId"));
            limitPageItem.setPageImage(cateIntent.getStringExtra("parentImage"));
            limitPageItem.setPageModule(cateIntent.getStringExtra("parentModule"));
            limitPageItem.setPageOrder(cateIntent.getStringExtra("parentOrder"));
            limitPageItem.setPageParent(cateIntent.getStringExtra("parentParent"));
            limitPageItem.setPageTitle(cateIntent.getStringExtra("parentTitle"));
            limitPageItem.setMenuTitle(cateIntent.getStringExtra("parentMenuTitle"));
            // The "parentId" extra must hold a decimal integer, or parseInt throws
            // NumberFormatException.
            defaultParent = Integer.parseInt(limitPageItem.getPageId());
        }

        ab.setCustomView(catAppBar);

        // Fresh lists are needed because the fields are static and would otherwise keep an earlier
        // instance's pages.
        listParentPages = new ArrayList<>();
        listChildPages = new ArrayList<>();

        // pagesSaved is set outside this class; until then, a spinner is shown and
        // RunPrepareCategoryList checks again every 250 ms.
        if (((AppStarter) getApplication()).pagesSaved)
            prepareCategoryList();
        else {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            handlerRunPrepareCategoryList = new Handler();
            handlerRunPrepareCategoryList.postDelayed(RunPrepareCategoryList, 250);
        }
    }

    // Polls until the pages are stored in the database, then builds the list
    private Runnable RunPrepareCategoryList = new Runnable() {
        @Override
        public void run() {
            final int waitTime = 250;
            if (!((AppStarter) getApplication()).pagesSaved) {
                // Not ready yet, so the runnable reposts itself and keeps polling.
                handlerRunPrepareCategoryList.postDelayed(this, waitTime);
            } else {
                GC.monitorLog("DataBase Pages Is Ready!");
                // Removing pending callbacks before building ensures the list is prepared once for
                // this poll chain.
                handlerRunPrepareCategoryList.removeCallbacks(RunPrepareCategoryList);
                prepareCategoryList();
                // The spinner is only started on the polling path, so it is stopped only here.
                progressView.setVisibility(View.GONE);
                progressView.stopAnimation();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the menu makes onCreateOptionsMenu redraw the basket badge with the current
        // basketCount after returning from another screen.
        invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On returning after a leaf category was opened, the limit is dropped and both lists are
        // cleared, because getPagesAndChilds only appends children. The list is then rebuilt from
        // the root.
        if (hasFocus && pageNoHaveLevel3Status) {
            pageNoHaveLevel3Status = false;
            GC.monitorLog("Yes!!! Goto Item Repair");
            limitPageItem = null;
            listParentPages.clear();
            listChildPages.clear();
            prepareCategoryList();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void prepareCategoryList() {

        StickyListHeadersListView stickyList;
        String category_list_type = GC.getStringConfig(this, "global_config", "category_list_type");

        // The limit, when present, decides which parent the pages are read under; otherwise the
        // configured root id is used.
        if (limitPageItem != null)
            getPagesAndChilds(limitPageItem.getPageId());
        else
            getPagesAndChilds(categoriesParentId); // Default and First Parent Categories

        if (category_list_type.equalsIgnoreCase("normal")) {
            //################# Sticky List Page ##################
            stickyList = (StickyListHeadersListView) findViewById(R.id.stickyList);
            // The adapter gets both lists. Header clicks below treat headerId as a parent page id,
            // and row positions index listChildPages.
            StickyAdapter sAdap = new StickyAdapter(CategoryList.this, listParentPages, listChildPages);
            stickyList.setAdapter(sAdap);

            stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position indexes listChildPages directly, so the adapter rows must keep
                    // the same order as that list.
                    StickyPageItem pageItem = listChildPages.get(position);
                    GC.showCategoryPage(CategoryList.this, pageItem.getPageId(), pageItem.getPageTitle());

                }
            });

            stickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header,
                                          int itemPosition, long headerId,
                                          boolean currentlySticky) {

                    // headerId is the parent's page id, and its title is looked up in the database
                    // to open that page.
                    String headerPageId = String.valueOf(headerId);
                    String headerPageTitle = localDB.getPageTile(headerPageId);

                    GC.showCategoryPage(CategoryList.this, headerPageId, headerPageTitle);

                }
            });

            //################# Sticky List Page ##################
        } else if (category_list_type.equalsIgnoreCase("together")) {

            //############ Together Page Mood ##############
            TypefacedTextView please_wait_txt;
            LinearLayout categoriesLayout;
            LinearLayout.LayoutParams viewLayout, rowLayout;
            int columns;
            int thumbWidth;

            please_wait_txt = (TypefacedTextView) findViewById(R.id.please_wait_text);
            please_wait_txt.setVisibility(View.VISIBLE);
            categoriesLayout = (LinearLayout) findViewById(R.id.categories);

            // The screen width in dp is held by the application and drives the column count below.
            int screenWidthInDIP = ((AppStarter) getApplicationContext()).screenWidthInDIP;

            // set default layout for items
            viewLayout = new LinearLayout.LayoutParams(GC.dpToPx(screenWidthInDIP) - 10, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Columns come from integer division of the screen width by the thumb width. For
            // example, if getCategoryThumbWidth gave 120 on a 360 dp screen, columns = 3; screens
            // 200 dp or narrower get a single column.
            if (screenWidthInDIP > 200) {
                thumbWidth = GC.getCategoryThumbWidth(115, 10, screenWidthInDIP);
                columns = screenWidthInDIP / thumbWidth;
                viewLayout = new LinearLayout.LayoutParams(GC.dpToPx(thumbWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
            } else
                columns = 1;

            int paddingPx = GC.dpToPx(5);
            int textSize = 18;
            // The title padding in px is derived from the 18 sp text size, used as a dp value.
            int titlePadding = GC.dpToPx(textSize);

            // c is one cursor into listChildPages shared by every parent and never reset. The grid
            // relies on children being stored in contiguous runs in the same order as the parents,
            // which getPagesAndChilds gives by appending per parent.
            int c = 0;

            for (int i = 0; i < listParentPages.size(); i++) {

                StickyPageItem pageItem = listParentPages.get(i);

                // Create Child Layout
                LinearLayout.LayoutParams childLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout subCategoriesLayout = new LinearLayout(this.getApplicationContext());
                subCategoriesLayout.setLayoutParams(childLayout);
                subCategoriesLayout.setPadding(0, titlePadding, 0, titlePadding);
                subCategoriesLayout.setOrientation(LinearLayout.VERTICAL);
                subCategoriesLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                TypefacedTextView subTitle = new TypefacedTextView(this);
                subTitle.setText(pageItem.getPageTitle());
                subTitle.setTextColor(getResources().getColor(R.color.expandableListTitleColor));
                subTitle.setTextSize(COMPLEX_UNIT_SP, 16);
                subTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                subTitle.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                subCategoriesLayout.addView(subTitle);

                LinearLayout subSubCategoriesLayout = new LinearLayout(this.getApplicationContext());
                subSubCategoriesLayout.setOrientation(LinearLayout.VERTICAL);
                subSubCategoriesLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                LinearLayout rowLin = new LinearLayout(this.getApplicationContext());
                rowLin.setOrientation(LinearLayout.HORIZONTAL);
                // number of children placed under the current parent
                int childCounter = 0;
                while (c < listChildPages.size()) {
                    final StickyPageItem childPage = listChildPages.get(c);
                    // The first child whose parent differs ends this parent's run. The break
                    // leaves c pointing at it for the next parent.
                    if (childPage.getPageParent().equalsIgnoreCase(pageItem.getPageId())) {

                        View singleCategoryLink = inflator.inflate(R.layout.category_item, null);
                        TextView tt = (TextView) singleCategoryLink.findViewById(R.id.title);
                        tt.setText(childPage.getPageTitle());
                        ImageView iv = (ImageView) singleCategoryLink.findViewById(R.id.category_image);
                        int catImgWidth = this.getResources().getInteger(R.integer.category_list_image_width);
                        // The image height is the configured width times the ratio in
                        // thumbImage[2]; both are converted from dp to px.
                        LinearLayout.LayoutParams imgLayout = new LinearLayout.LayoutParams(GC.dpToPx(catImgWidth), GC.dpToPx((int) (((catImgWidth * ((AppStarter) getApplication()).thumbImage[2])))));
                        iv.setLayoutParams(imgLayout);

                        // When the application flags page images as stale, Picasso's cached copy
                        // for that URL is dropped before loading.
                        if (((AppStarter) getApplication()).clearPicassoPageImages) {
                            Picasso.with(this.getApplicationContext()).invalidate(childPage.getPageImage());
                        }

                        Picasso.with(this.getApplicationContext()).load(childPage.getPageImage()).into(iv);
                        // The tag carries the page id for this view; the click listener uses the
                        // captured childPage instead.
                        singleCategoryLink.setTag(childPage.getPageId());
                        singleCategoryLink.setLayoutParams(viewLayout);

                        singleCategoryLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                GC.showCategoryPage(CategoryList.this, childPage.getPageId(), childPage.getPageTitle());
                            }
                        });

                        // A new row starts on every multiple of columns. With columns = 3,
                        // children 0, 3 and 6 each attach the current row and open a fresh one;
                        // for child 0, the attached row is the initial rowLin, before anything is
                        // placed in it.
                        if (childCounter % columns == 0) // column range
                        {
                            subSubCategoriesLayout.addView(rowLin);
                            rowLin = new LinearLayout(this.getApplicationContext());
                            rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            rowLin.setLayoutParams(rowLayout);
                            rowLin.setOrientation(LinearLayout.HORIZONTAL);
                        }
                        rowLin.addView(singleCategoryLink);

                        childCounter++;
                        c++;

                    } else break;
                }
                // The last row, which may be only partly filled, is attached once the parent's run
                // of children ends.
                subSubCategoriesLayout.addView(rowLin);
                subCategoriesLayout.addView(subSubCategoriesLayout);
                categoriesLayout.addView(subCategoriesLayout);
            }
            // The wait text was shown before the loop and is hidden once every parent has been
            // added.
            please_wait_txt.setVisibility(View.GONE);
            //############ Together Page Mood ##############
        } else if (category_list_type.equalsIgnoreCase("sidebar")) {

            LinearLayout categoryList3Layout = (LinearLayout) findViewById(R.id.categories);
            // Clearing first keeps a rebuild from onWindowFocusChanged from stacking a second
            // sidebar and list.
            categoryList3Layout.removeAllViews();

            // Scrolling Categories
            category_recycler_view = new RecyclerView(this.getApplicationContext());
            RecyclerView.LayoutParams recycler_params = new RecyclerView.LayoutParams((int) getResources().getDimension(R.dimen.scrolling_category_width),
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            category_recycler_view.setLayoutParams(recycler_params);
            RecyclerView.LayoutManager recycled_layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            category_recycler_view.setLayoutManager(recycled_layoutManager);
            categoryList3Layout.addView(category_recycler_view);
            //------------------------------------------------------------------
            final StickyListHeadersListView stickyList2 = new StickyListHeadersListView(this);

            // The sidebar lists pages under parent "0", marking as selected the limit's id, or
            // "-1" when there is no limit.
            if (localDB.getPagesCount(categoriesParentId) > 0) {
                ScrollingCategoryAdapter categoriesAdapter = new ScrollingCategoryAdapter(this, localDB.getPages("0"), "vertical", ((limitPageItem != null) ? limitPageItem.getPageId() : "-1"), "normal",
                        new ScrollingCategoryAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(StickyPageItem item) {
                                // The flag is set before rebuilding so getPagesAndChilds does not
                                // open a page and finish; "-1" stands for the whole root. A
                                // clicked item with no children opens its page and leaves the flag
                                // set, so regaining focus resets the list; otherwise the flag is
                                // cleared.
                                listParentPages.clear();
                                listChildPages.clear();
                                pageNoHaveLevel3Status = true;
                                if (item.getPageId().equalsIgnoreCase("-1"))
                                    getPagesAndChilds(categoriesParentId);
                                else
                                    getPagesAndChilds(item.getPageId());

                                StickyAdapter sAdap = new StickyAdapter(CategoryList.this, listParentPages, listChildPages);
                                stickyList2.setAdapter(sAdap);
                                if (listChildPages.size() == 0)
                                    GC.showCategoryPage(CategoryList.this, item.getPageId(), item.getPageTitle());
                                else
                                    pageNoHaveLevel3Status = false;
                            }
                        }
                );
                category_recycler_view.setAdapter(categoriesAdapter);
            }
            //------------------------------------------------------------------
            RecyclerView.LayoutParams listLayout = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            stickyList2.setLayoutParams(listLayout);
            categoryList3Layout.addView(stickyList2);
            // The initial adapter shows whatever getPagesAndChilds loaded at the top of this
            // method.
            StickyAdapter sAdap = new StickyAdapter(CategoryList.this, listParentPages, listChildPages);
            stickyList2.setAdapter(sAdap);

            stickyList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    StickyPageItem pageItem = listChildPages.get(position);
                    GC.showCategoryPage(CategoryList.this, pageItem.getPageId(), pageItem.getPageTitle());

                }
            });

            stickyList2.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {

                    String headerPageId = String.valueOf(headerId);
                    String headerPageTitle = localDB.getPageTile(headerPageId);

                    GC.showCategoryPage(CategoryList.this, headerPageId, headerPageTitle);

                }
            });
        } else if (category_list_type.equalsIgnoreCase("tabs")) {

            // Parent order is reversed for the tabs, so after reversal the last tab holds the
            // first parent returned by the database.
            Collections.reverse(listParentPages);

            // Create the adapter that will return a fragment for each parent category.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) findViewById(R.id.container);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(mViewPager);

            // Each tab gets the custom_tab_title view in place of its default look.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TextView tabTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_title, null);
                tabLayout.getTabAt(i).setCustomView(tabTitle);
            }

            // A parent passed through the intent selects its tab by position; otherwise the last
            // tab, the first parent from the database, is selected.
            if (defaultParent != 0)
                tabLayout.getTabAt(getWhichTab(defaultParent)).select();
            else
                tabLayout.getTabAt(listParentPages.size() - 1).select();
        }
    }

    /**
     * Fills listParentPages and appends the children of every parent to listChildPages. In sidebar
     * mode, with sub-children hidden and a non-root parentId, the parent list is the page itself,
     * so its children are shown; otherwise it is the pages under parentId. Other modes ignore
     * parentId: they show the root unless a limit is set, the full category is off and the mode is
     * not tabs, in which case only the limit item is added.
     */
    private void getPagesAndChilds(String parentId) {
        String category_list_type = GC.getStringConfig(this, "global_config", "category_list_type");
        if (category_list_type.equalsIgnoreCase("sidebar")) {
            if (!GC.getBoolConfig(this, "global_config", "category_list_show_subchilds"))
                if (!parentId.equalsIgnoreCase(categoriesParentId))
                    listParentPages = localDB.getPageByID(parentId);
                else
                    listParentPages = localDB.getPages(parentId);
            else
                listParentPages = localDB.getPages(parentId);
        } else {
            // Default or First Run
            // OR New Child Calling; a reset list (no limit left) shows the full root
            if (isFullCategory || limitPageItem == null || GC.getStringConfig(this, "global_config", "category_list_type").equalsIgnoreCase("tabs"))
                listParentPages = localDB.getPages(categoriesParentId);
            else
                listParentPages.add(limitPageItem);
        }

        // Children are appended without clearing, so callers that rebuild must clear
        // listChildPages first, as onWindowFocusChanged and the sidebar click do.
        for (int i = 0; i < listParentPages.size(); i++) {
            StickyPageItem pageItem = listParentPages.get(i);

            // get Parent childs
            listChildPages.addAll(localDB.getPages(pageItem.getPageId()));

        }
        // A limited parent with no children is a leaf, so its category page is opened directly and
        // this activity finishes. The flag makes this happen once.
        if (listChildPages.size() == 0) {
            if (limitPageItem != null && !pageNoHaveLevel3Status) {
                pageNoHaveLevel3Status = true;
                GC.showCategoryPage(this, limitPageItem.getPageId(), limitPageItem.getPageTitle());
                finish();
            }
        }
    }

    /**
     * Only back_button is handled, by finishing; other view ids are ignored.
     */
    public void manageClicks(View btnPressed) {
        switch (btnPressed.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem menuBadge = menu.findItem(R.id.basketAction);
        // The basket icon is redrawn with the current basket count as a badge; onResume triggers
        // this again through invalidateOptionsMenu.
        menuBadge.setIcon(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart2));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.searchAction) {
            startActivity(new Intent(getApplicationContext(), SearchActivity.class));
        } else if (id == R.id.basketAction) {
            startActivity(new Intent(this, Cart.class));
        }

        // The superclass result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The position is the 1-based section number given by SectionsPagerAdapter, so 1 is subtracted
     * to find the parent. The result holds every child whose parent id matches, read from the
     * static lists as they stand at call time.
     */
    private static ArrayList<StickyPageItem> getTabItems(int position) {
        String parentId = listParentPages.get(position - 1).getPageId();
        ArrayList<StickyPageItem> result = new ArrayList<StickyPageItem>();
        for (StickyPageItem p : listChildPages)
            if (p.getPageParent().equalsIgnoreCase(parentId))
                result.add(p);
        return result;
    }

    /**
     * Returns the index of the parent whose numeric id matches, or the list size when none does.
     * Each page id must parse as an integer.
     */
    private static int getWhichTab(int parentId) {
        int counter = 0;
        for (StickyPageItem p : listParentPages) {
            if (Integer.parseInt(p.getPageId()) == parentId)
                return counter;
            counter++;
        }
        return counter;
    }


    /**
     * One fragment per parent in listParentPages, with the parent's title as the tab title.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Sections are numbered from 1, which getTabItems undoes.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return listParentPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listParentPages.get(position).getPageTitle();
        }
    }

    /**
     * Static so the fragment manager can recreate it. Its data comes only from the section number
     * argument and the outer class's static lists and context.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_category_list_tabs, container, false);

            ListView tabs_products_list = (ListView) rootView.findViewById(R.id.tabs_products_list);
            // The children for this tab are computed each time the view is created, from the
            // current static lists.
            final ArrayList<StickyPageItem> tabsChildPages = getTabItems(getArguments().getInt(ARG_SECTION_NUMBER));
            CategoryTabsAdapter tabAdapter = new CategoryTabsAdapter(context, R.layout.category_page_sticky_items, tabsChildPages);
            tabs_products_list.setAdapter(tabAdapter);
            tabs_products_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    StickyPageItem item = tabsChildPages.get(position);
                    // The static context is the most recently created CategoryList, not this
                    // fragment's host.
                    GC.showCategoryPage(context, item.getPageId(), item.getPageTitle());
                }
            });

            return rootView;
        }
    }

}
