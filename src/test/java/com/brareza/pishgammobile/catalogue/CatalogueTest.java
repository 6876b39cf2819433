/*
 * Drives the catalogue screens end to end from the app's start against the local shop server: the
 * category tree and category page, a server that goes down and the retry, product list sorts,
 * stock switch and view mode, sub-categories, sliders, brands and live search. Tests act through
 * the inherited host and compare whole screen dumps or list rows, sharing rows and three phone
 * titles with CatalogueRulesTest.
 */
package com.brareza.pishgammobile.catalogue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.Brands;
import com.brareza.pishgammobile.CategoryList;
import com.brareza.pishgammobile.CategoryProducts;
import com.brareza.pishgammobile.NoInternet;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.SearchActivity;
import com.brareza.pishgammobile.ShowCategory;
import com.brareza.pishgammobile.host.Host;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The catalogue jobs, from the launcher against the shop server stand-in. */
public class CatalogueTest extends AppTest {

    /**
     * Titles of three phone rows; several expected orders below are written with them.
     */
    static final String A51 = "گوشی سامسونگ Galaxy A51", REDMI = "گوشی شیائومی Redmi Note 9", IPHONE = "گوشی اپل iPhone 11";

    /** The titles of all rows of a product list, in list order. */
    static List<String> rows(Host host) {
        // A RecyclerView binds only the rows that fit, so the list is measured and laid out 30000
        // pixels tall to bind every row at once. Each bound row's title goes in at its adapter
        // position, and a position with no bound row would stay null. requestLayout and settle
        // then return the list to its real size.
        RecyclerView list = (RecyclerView) host.find("category_recycler_view");
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + 30000);
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Indexing by adapter position rather than child index keeps list order even if
            // children are attached out of order.
            titles[list.getChildAdapterPosition(row)] = ((TextView) row.findViewById(R.id.title)).getText().toString();
        }
        list.requestLayout();
        host.settle();
        return Arrays.asList(titles);
    }

    private void assertRows(String... titles) {
        assertEquals(Arrays.asList(titles), rows(host));
    }

    @Test
    public void categoryTreeOpensCategoriesAndTheirProducts() {
        startApp();
        // as the side menu's "Activity" item sends it
        host.start(new Intent(app(), CategoryList.class).putExtra("title", "همه دسته‌ها"));
        String screen = host.screen();
        // The heading comes from a string resource, not from the title extra sent.
        assertEquals(app().getString(R.string.all_products_list), text("title"));
        // parents as headers (a page without a menu title under its title), children as rows
        assertTrue(screen, screen.contains("text: کتاب\n") && screen.contains("text: کتاب چاپی"));
        assertTrue(screen, screen.contains("text: گوشی موبایل") && screen.contains("text: کتاب الکترونیکی"));
        host.click("کتاب چاپی");
        assertScreen(CategoryProducts.class);
        assertRows("کتاب بوف کور", "کتاب کلیدر");
        host.back();
        host.click("دیجیتال");
        assertScreen(ShowCategory.class);
        assertEquals("دیجیتال", text("title"));
    }

    @Test
    public void categoryPageShowsSubCategoriesRailsAndBrands() {
        startApp();
        host.click("دیجیتال");
        assertScreen(ShowCategory.class);
        String screen = host.screen();
        // Each expected line has the form "id name: text" that Host.screen prints: sub-category
        // headers, two product rails, the brands header and one product title.
        for (String shown : new String[]{"lblListHeader: گوشی موبایل", "lblListHeader: لوازم جانبی", "header_text: جدیدترین‌ها",
                "header_text: پربازدیدترین‌ها", "header_text: " + app().getString(R.string.brands_list), "title: لپ‌تاپ لنوو IdeaPad 3"}) {
            assertTrue(shown + "\n" + screen, screen.contains(shown));
        }
        host.click("لپ‌تاپ");
        assertScreen(CategoryProducts.class);
        assertRows("لپ‌تاپ ایسوس VivoBook 15", "لپ‌تاپ لنوو IdeaPad 3");
        host.back();
        // the brands row (owl slider banner): شیائومی
        host.item("infinity_rv", 1);
        assertEquals(app().getString(R.string.brand_products_list) + " شیائومی", text("title"));
        assertRows("هدفون بی‌سیم شیائومی Redmi Buds", REDMI);
    }

    @Test
    public void aFailedLoadShowsTheRetryLayoutWhichReloads() {
        startApp();
        // With the server down before the category opens, the load fails and no rail header is
        // shown; after relaunching, again_try must reload the same page in full.
        ShopServer.shutdown();
        host.click("دیجیتال");
        assertScreen(ShowCategory.class);
        assertFalse(host.screen(), host.screen().contains("header_text: جدیدترین‌ها"));
        ShopServer.launch();
        host.click("again_try");
        String screen = host.screen();
        assertTrue(screen, screen.contains("header_text: جدیدترین‌ها") && screen.contains("title: " + IPHONE));
        // lists with nothing to show then go to the error screen
        ShopServer.shutdown();
        // With the server down again, a brands list and a search result list have nothing to show
        // and go to NoInternet instead of an empty screen.
        host.start(new Intent(app(), Brands.class));
        assertScreen(NoInternet.class);
        host.start(new Intent(app(), SearchActivity.class));
        host.type("search_in_site", "گوشی");
        host.enter("search_in_site");
        assertScreen(NoInternet.class);
    }

    @Test
    public void productListSortsFiltersAndSwitchesViews() {
        startApp();
        host.click("دیجیتال");
        host.click("گوشی موبایل");
        assertEquals(app().getString(R.string.new_products), text("sort_text"));
        assertRows(A51, REDMI, IPHONE);
        // Each entry holds a sort menu id and the three titles in the order it must produce; the
        // list ends on new_products, so the label is back at its starting value afterwards.
        String[][] sorts = {{"top_products", IPHONE, REDMI, A51}, {"asc_price_sort", REDMI, A51, IPHONE},
                {"desc_price_sort", IPHONE, A51, REDMI}, {"new_products", A51, REDMI, IPHONE}};
        for (String[] sort : sorts) {
            host.click("sort_button");
            host.click(sort[0]);
            assertRows(sort[1], sort[2], sort[3]);
        }
        assertEquals(app().getString(R.string.new_products), text("sort_text"));
        // The switch on drops IPHONE from the list, and turning it off brings IPHONE back in its
        // old place.
        host.click("switch_exist");
        assertRows(A51, REDMI);
        host.click("switch_exist");
        assertRows(A51, REDMI, IPHONE);
        // The list starts in a grid; category_view_button switches to single rows, stores "single"
        // on the app, and the same list object keeps the same rows.
        RecyclerView list = (RecyclerView) host.find("category_recycler_view");
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        host.click("category_view_button");
        assertEquals("single", app().categoryViewStatus);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertRows(A51, REDMI, IPHONE);
        host.item("category_recycler_view", 2);
        assertScreen(ProductPage.class);
    }

    @Test
    public void aSubCategoryOpenedFromAListLeavesTheListsOwnCategory() {
        startApp();
        // as ShowCategory sends a category without children when second-level lists are off
        HashMap<String, String> setting = new HashMap<>();
        // The list opens for category 1, and row 1 of sub_pages_rv narrows it to a sub-category.
        // After Back, toggling the stock switch twice reloads the list, which must bring back the
        // parent's rows instead of keeping the sub-category's filter.
        setting.put("page_id", "1");
        host.start(new Intent(app(), CategoryProducts.class).putExtra("LevelId", "1").putExtra("pageTitle", "دیجیتال")
                .putExtra("itemSetting", setting));
        List<String> all = rows(host);
        host.item("sub_pages_rv", 1);
        List<String> sub = rows(host);
        assertFalse(sub.equals(all));
        host.back();
        host.click("switch_exist");
        host.click("switch_exist");
        assertEquals(all, rows(host));
    }

    @Test
    public void eachSliderOfACategoryPageShowsItsOwnImages() {
        startApp();
        // Two identical slider items are put at the head of the category items in the app's config
        // XML before the first category page opens.
        String slider = "<item show=\"true\" type=\"slider\" query=\"slider\" />";
        app().dynamicConfigXml = app().dynamicConfigXml.replace("<category_items>", "<category_items>" + slider + slider);
        host.click("دیجیتال");
        ViewGroup page = (ViewGroup) host.find("dynamicLayout");
        int sliders = 0;
        // Counts the page's children that hold a slider pager; each must have its own adapter, and
        // exactly two must be found.
        for (int i = 0; i < page.getChildCount(); i++) {
            ViewPager pager = (ViewPager) page.getChildAt(i).findViewById(R.id.slider_pager);
            if (pager != null) {
                assertNotNull("slider " + sliders++, pager.getAdapter());
            }
        }
        assertEquals(2, sliders);
    }

    @Test
    public void brandsListOpensABrandsProducts() {
        startApp();
        // as the brands banner's full-list button sends it
        host.start(new Intent(app(), Brands.class));
        // The list must show brands from different product groups, and row 0 opens that brand's
        // products.
        String screen = host.screen();
        assertTrue(screen, screen.contains("brand_name: سامسونگ") && screen.contains("brand_name: فیلیپس"));
        host.item("brands_rv", 0);
        assertEquals(app().getString(R.string.brand_products_list) + " سامسونگ", text("title"));
        assertRows(A51, "پاوربانک سامسونگ ۱۰۰۰۰");
    }

    /** Types into the search box, then lets the typing pause pass until the live results are shown. */
    private String live(String words, String shown) {
        // Polls up to 20 times with 300 ms waits, about 6 seconds at most, until the text appears;
        // it returns the last screen either way, so a missing result fails in the caller's
        // assertion with the dump.
        host.type("search_in_site", words);
        for (int i = 0; i < 20 && !host.screen().contains(shown); i++) {
            host.waitFor(300);
        }
        return host.screen();
    }

    @Test
    public void searchShowsLiveResultsAndOpensTheProductList() {
        startApp();
        host.menu("searchAction");
        String screen = live("گوشی", "label: " + A51);
        assertTrue(screen, screen.contains("label: " + A51) && screen.contains("label: " + IPHONE));
        assertTrue(screen, screen.contains("search_text: گوشی موبایل"));
        // Row 1 of the live page suggestions opens that category's product list.
        host.item("live_pages_rv", 1);
        assertEquals("گوشی موبایل", text("title"));
        assertRows(A51, REDMI, IPHONE);
        host.back();
        screen = live("سامسونگ", "search_text: سامسونگ");
        assertTrue(screen, screen.contains("search_text: سامسونگ"));
        // The keyboard's action key on the field opens the full result list for the typed term.
        host.enter("search_in_site");
        assertScreen(CategoryProducts.class);
        assertEquals("سامسونگ", text("title"));
        assertRows(A51, "پاوربانک سامسونگ ۱۰۰۰۰");
        host.back();
        host.menu("searchAction");
        screen = host.screen();
        // The latest term is listed straight after the recent searches heading, and picking row 1
        // of the history list puts it back into the search field.
        assertTrue(screen, screen.contains("search_text: " + app().getString(R.string.recent_search) + "\nsearch_text: سامسونگ\n"));
        host.item("history_search_rv", 1);
        assertEquals("سامسونگ", text("search_in_site"));
    }
}
