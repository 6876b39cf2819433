/*
 * Pins down single catalogue rules: how GC builds and reads filter query strings, how a product
 * list takes its sort and stock filter from its caller, paging and re-sorting, the category tree's
 * headers and leaf handling, and the recent search list. The GC checks are plain calls. The screen
 * checks start the app, drive it through the inherited host, and read rows with CatalogueTest.rows
 * and its shared product titles.
 */
package com.brareza.pishgammobile.catalogue;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.CategoryList;
import com.brareza.pishgammobile.CategoryProducts;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.SearchActivity;
import com.brareza.pishgammobile.adapters.StickyAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.brareza.pishgammobile.items.StickyPageItem;

import org.json.JSONObject;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static com.brareza.pishgammobile.catalogue.CatalogueTest.A51;
import static com.brareza.pishgammobile.catalogue.CatalogueTest.IPHONE;
import static com.brareza.pishgammobile.catalogue.CatalogueTest.REDMI;
import static com.brareza.pishgammobile.catalogue.CatalogueTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the catalogue jobs rest on: list filters, sort and paging, the category tree's levels, recent searches. */
public class CatalogueRulesTest extends AppTest {

    /**
     * Builds a map from alternating key and value arguments; an odd count runs past the array on
     * the last key, so callers pass whole pairs.
     */
    private static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void makeQueryJoinsTheKnownFiltersInItsOwnOrder() {
        // The expected string fixes makeQuery's own order, not the map's: sort, order, off,
        // special, status, relateto, brand_id, page_id, q, limit, then id, which is how the ids
        // key is written out. The type key does not appear, and special given as TRUE still comes
        // out as 1.
        assertEquals("&sort=price&order=asc&off=1&special=1&status=1&relateto=3&brand_id=2&page_id=11&q=a+b&limit=5&id=5,6",
                GC.makeQuery(map("ids", "5,6", "limit", "5", "q", "a+b", "page_id", "11", "brand_id", "2", "relateto", "3",
                        "status", "1", "special", "TRUE", "off", "true", "order", "asc", "sort", "price", "type", "product")));
        // off and special are flags: anything but "true" is 0; empty values are left out
        assertEquals("&off=0&special=0", GC.makeQuery(map("off", "1", "special", "false", "sort", "", "q", "")));
    }

    @Test
    public void theSettingConvertersKeepTheFilterKeys() throws Exception {
        // Only known filter keys survive: sorted and type are dropped, while sort, order, ids and
        // q stay.
        assertEquals(map("sort", "hit", "order", "desc", "ids", "4,5", "q", "x"),
                GC.convertQueryToSetting("sort=hit&order=desc&sorted=no&ids=4,5&type=product&q=x"));
        // an empty search term, and a link's flags sent back as the link gave them
        assertEquals(map("q", "", "sort", "new"), GC.convertQueryToSetting("q=&sort=new"));
        // A round trip: off=1 read from a link must still come out as off=1, although makeQuery
        // alone turns a bare 1 into 0, so the converter has to change the flag on the way in.
        assertEquals("&off=1&special=0", GC.makeQuery(GC.convertQueryToSetting("off=1&special=0")));
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<item type=\"product\" title=\"t\" sort=\"date\" order=\"\" off=\"true\" limit=\"3\" relateto=\"7\" ids=\"1\"/>"));
        // next() moves the parser onto the item's start tag so the converter can read its
        // attributes. The empty order, the type and title attributes, and ids are not kept.
        parser.next();
        assertEquals(map("sort", "date", "off", "true", "limit", "3", "relateto", "7"), GC.convertXmlToSetting(parser));
        // Unlike the XML reader, the JSON reader keeps an empty off, while ids and title are still
        // dropped.
        assertEquals(map("sort", "price", "off", "", "page_id", "12"),
                GC.convertJsonToSetting(new JSONObject("{\"sort\":\"price\",\"off\":\"\",\"page_id\":\"12\",\"ids\":\"1\",\"title\":\"t\"}")));
        PageInfoItem page = new PageInfoItem();
        page.setBrandId("3");
        page.setQ("");
        page.setOff("true");
        // Only fields that were set and non-empty reach the setting: brand_id and off are kept,
        // and the empty q is left out.
        assertEquals(map("brand_id", "3", "off", "true"), GC.makeItemSetting(page));
    }

    @Test
    public void aListTakesItsSortAndStockFilterFromItsCaller() {
        startApp();
        // as the side menu sends an item with sort and order, and NoInternet the switch as "1"
        host.start(new Intent(app(), CategoryProducts.class).putExtra("pageTitle", "x")
                .putExtra("itemSetting", map("page_id", "11", "sort", "price", "order", "desc")));
        // Sorting by descending price puts IPHONE first and REDMI last.
        assertEquals(app().getString(R.string.desc_price), text("sort_text"));
        assertEquals(java.util.Arrays.asList(IPHONE, A51, REDMI), rows(host));
        // switchExistStatus "1" starts the list with the stock switch on: the hit sort gives REDMI
        // then A51, and IPHONE is not listed.
        host.start(new Intent(app(), CategoryProducts.class).putExtra("pageTitle", "x").putExtra("switchExistStatus", "1")
                .putExtra("itemSetting", map("page_id", "11", "sort", "hit", "order", "desc")));
        assertEquals(app().getString(R.string.top_view), text("sort_text"));
        // The regex cuts the switch's own line out of the screen dump; the [on] tag is what
        // Host.screen adds for a checked compound button.
        assertEquals("فقط موجودها [on]", host.screen().replaceAll("(?s).*switch_exist: ([^\n]*).*", "$1"));
        assertEquals(java.util.Arrays.asList(REDMI, A51), rows(host));
    }

    @Test
    public void pagesLoadOnceEachAndAFreshSortStartsAgain() {
        startApp();
        // A one-letter search matches more products than one page holds: the first load shows 10
        // rows, scrolling to the end adds the last 2 for 12, and a further scroll must neither
        // fetch nor repeat anything.
        host.menu("searchAction");
        host.type("search_in_site", "ا");
        host.enter("search_in_site");
        assertEquals(10, rows(host).size());
        host.scroll("category_recycler_view");
        assertEquals(12, rows(host).size());
        assertTrue(rows(host).contains(IPHONE));
        // the last page was partial: nothing more is asked for, nothing is repeated
        host.scroll("category_recycler_view");
        assertEquals(12, rows(host).size());
        // A new sort drops the loaded pages and starts again at page one: 10 rows with the
        // cheapest laptop first, and after one scroll IPHONE is the twelfth and last row in
        // ascending price.
        host.click("sort_button");
        host.click("asc_price_sort");
        assertEquals(10, rows(host).size());
        assertEquals("لپ‌تاپ لنوو IdeaPad 3", rows(host).get(0));
        host.scroll("category_recycler_view");
        assertEquals(IPHONE, rows(host).get(11));
    }

    @Test
    public void categoryListLimitedToAParentShowsItsChildrenOrOpensALeaf() {
        startApp();
        // as a category slider (SlidingImageAdapter type 2) sends it
        Intent intent = new Intent(app(), CategoryList.class).putExtra("isFullCategory", false)
                .putExtra("parentTitle", "کتاب").putExtra("parentMenuTitle", "کتاب");
        // Each start copies the shared intent and adds its own parentId, so the two cases differ
        // only in that id and the title.
        host.start(new Intent(intent).putExtra("parentId", "2"));
        String screen = host.screen();
        // Both children of parent 2 are listed, and a child of another parent is not.
        assertTrue(screen, screen.contains("text: کتاب چاپی") && screen.contains("text: کتاب الکترونیکی"));
        assertTrue(screen, !screen.contains("گوشی موبایل"));
        host.back();
        // A parent without children is a leaf: the list opens CategoryProducts for it at once, and
        // Back then reaches MainActivity, so the list does not stay on the stack under the
        // products.
        host.start(new Intent(intent).putExtra("parentId", "3").putExtra("parentTitle", "خانه و آشپزخانه"));
        assertScreen(CategoryProducts.class);
        assertEquals(java.util.Arrays.asList("کتری برقی فیلیپس"), rows(host));
        host.back();
        assertScreen(MainActivity.class);
    }

    /**
     * Builds a category page item from just the three fields the sticky adapter groups by.
     */
    private static StickyPageItem page(String id, String parent, String title) {
        StickyPageItem page = new StickyPageItem();
        page.setPageId(id);
        page.setPageParent(parent);
        page.setMenuTitle(title);
        return page;
    }

    @Test
    public void aCategoryListHeadsEachChildWithItsParentAndAChildOfNoListedParentWithNone() {
        startApp();
        // One listed parent (1) and two children: the first child's parent is listed, the second's
        // parent 2 is not. getHeaderId gives 1 for the first and 0 for the second, and the header
        // views show the parent's title or an empty text.
        StickyAdapter adapter = new StickyAdapter(app(), new ArrayList<>(Arrays.asList(page("1", "0", "کالای دیجیتال"))),
                new ArrayList<>(Arrays.asList(page("11", "1", "گوشی موبایل"), page("21", "2", "کتاب چاپی"))));
        assertEquals(1, adapter.getHeaderId(0));
        assertEquals(0, adapter.getHeaderId(1));
        // A null convertView makes the adapter inflate a fresh header view each time.
        assertEquals("کالای دیجیتال", ((TextView) adapter.getHeaderView(0, null, new FrameLayout(app())).findViewById(R.id.text)).getText().toString());
        assertEquals("", ((TextView) adapter.getHeaderView(1, null, new FrameLayout(app())).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aLeafListOpenedBeforeThePagesAreSavedOpensItsPageAndLetsGoOfTheFocus() {
        startApp();
        // The flag is false only while the list starts and is set again before settling, so the
        // leaf's product list must still open once the app's pages count as saved.
        app().pagesSaved = false;
        CategoryList list = (CategoryList) host.start(new Intent(app(), CategoryList.class).putExtra("isFullCategory", false)
                .putExtra("parentId", "3").putExtra("parentTitle", "خانه و آشپزخانه").putExtra("parentMenuTitle", "خانه و آشپزخانه"));
        app().pagesSaved = true;
        host.settle();
        assertScreen(CategoryProducts.class);
        // its window loses the focus to the page it opened
        list.onWindowFocusChanged(false);
        assertEquals(java.util.Arrays.asList("کتری برقی فیلیپس"), rows(host));
    }

    @Test
    public void recentSearchesKeepTwentyWordsNewestFirstWithoutNumbers() {
        startApp();
        host.menu("searchAction");
        // An empty search stays on SearchActivity, while a digits-only term still opens a product
        // list; it is missing from the saved list checked below.
        host.enter("search_in_site");
        assertScreen(SearchActivity.class);
        host.type("search_in_site", "123");
        host.enter("search_in_site");
        assertScreen(CategoryProducts.class);
        host.back();
        host.menu("searchAction");
        // The surrounding spaces are trimmed, both in the list's title and in the saved entry.
        host.type("search_in_site", " گوشی سامسونگ ");
        host.enter("search_in_site");
        assertEquals("گوشی سامسونگ", text("title"));
        assertEquals(java.util.Arrays.asList(A51), rows(host));
        host.back();
        host.menu("searchAction");
        SearchActivity search = (SearchActivity) host.current();
        // Calling newRecentSearch directly: Tv and then tv are kept as one entry in the first
        // spelling, newest first, and each entry ends with a comma.
        search.newRecentSearch("Tv");
        search.newRecentSearch("tv");
        assertEquals("Tv,گوشی سامسونگ,", saved());
        // 25 more words push out the oldest: 20 are kept, newest first, so w24 leads and the
        // twentieth is w5, while w0 to w4 and the earlier entries are gone.
        for (int i = 0; i < 25; i++) {
            search.newRecentSearch("w" + i);
        }
        String[] kept = saved().split(",");
        assertEquals(20, kept.length);
        assertEquals("w24", kept[0]);
        assertEquals("w5", kept[19]);
    }

    /**
     * Reads the raw comma-joined string the search screen saves in the app's preferences.
     */
    private String saved() {
        return app().getSharedPreferences(app().getString(R.string.preference_key), Context.MODE_PRIVATE)
                .getString("recently_search_texts", "");
    }
}
