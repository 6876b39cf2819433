/*
 * Tests the app's start-up path from end to end. Each test calls startApp(), then checks which
 * screen opened and what the start left in the app object, its DBHelper rows and its config and
 * menu XML. Tests that need another case edit server.data() before the start, or take the server
 * down. host drives the UI by visible text or view id, reports the screen's text and records the
 * intents sent outside the app in host.external. restart() starts again over the same database but
 * clears the app's in-memory sign-in fields, so a second start sees only what the database kept.
 */
package com.brareza.pishgammobile.start;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.FailVersion;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.NoInternet;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /**
     * Reads titles from the data the server serves rather than from fixed strings, so the
     * assertions keep holding when that data changes; index 0 is the first entry of the "products"
     * array.
     */
    private String productTitle(int index) throws Exception {
        return server.data().getJSONArray("products").getJSONObject(index).getString("title");
    }

    @Test
    public void startLoadsSiteInfoMenuAndConfigThenOpensHome() throws Exception {
        startApp();
        assertScreen(MainActivity.class);
        DBHelper db = app().appDB;
        // Info row 6 must hold the served site title after the start. Row 9 must be "0": that is
        // the row the sign-in test sets to "1" under the "Signin" label, so a fresh start leaves
        // no one signed in.
        assertEquals(server.data().getJSONObject("site").getString("title"), db.getInfoData(6));
        assertEquals("0", db.getInfoData(9));
        // Only checks that a menu document was fetched and kept as text, not which items it has.
        assertTrue(app().dynamicMenuXml.contains("<menu"));
        assertEquals("normal_method", GC.getStringConfig(app(), "global_config", "login_method"));
        // This status flag is set once the start has finished; restart() clears it to false before
        // starting again.
        assertTrue(app().getAppStatus());
    }

    @Test
    public void homeShowsServerWidgetsSavesCategoriesAndOpensAProduct() throws Exception {
        startApp();
        String screen = host.screen();
        assertTrue(screen, screen.contains(productTitle(0)));
        assertTrue(screen, screen.contains(server.data().getJSONArray("articles").getJSONObject(0).getString("title")));
        // The home must also have saved the categories, one database row each, so the row count
        // equals the length of the served "categories" array.
        assertTrue(app().pagesSaved);
        assertEquals(server.data().getJSONArray("categories").length(), app().appDB.numberOfRows());

        // Clicking the first product's title must open ProductPage with the product's id in the
        // "uniqueId" extra; "1" is the id the served data gives the first product.
        host.click(productTitle(0));
        assertScreen(ProductPage.class);
        assertEquals("1", host.current().getIntent().getStringExtra("uniqueId"));
    }

    @Test
    public void homeBuildsBannersOfManyFullRowsAndOfAWidthThatIsNoNumber() throws Exception {
        // Appends 13 copies of banner 2, then a copy of banner 0 whose type is "banner-wide". Each
        // copy goes through toString and back, so retyping it leaves banner 0 itself unchanged.
        // The test passes as long as MainActivity still opens and shows the first product with
        // these banners in place.
        JSONArray banners = server.data().getJSONArray("banners");
        for (int i = 0; i < 13; i++) {
            banners.put(new JSONObject(banners.getJSONObject(2).toString()));
        }
        banners.put(new JSONObject(banners.getJSONObject(0).toString()).put("type", "banner-wide"));
        startApp();
        assertScreen(MainActivity.class);
        assertTrue(host.screen(), host.screen().contains(productTitle(0)));
    }

    @Test
    public void noAnswerOpensNoInternetWhoseRetryStartsAgain() {
        // With the server down the start gets no answer, and it must land on NoInternet.
        ShopServer.shutdown();
        try {
            startApp();
            assertScreen(NoInternet.class);
        } finally {
            // Relaunching in finally gives the retry below, and any later test, a running server
            // even when the assertion above fails.
            server = ShopServer.launch();
        }
        // The retry runs the start again, now against the relaunched server, and must reach the
        // home.
        host.click("btnAgainTry");
        assertScreen(MainActivity.class);
    }

    @Test
    public void anOutdatedVersionOpensFailVersion() throws Exception {
        // A served min_version of "2.0" must be enough to send the start to FailVersion instead of
        // the home.
        server.data().getJSONObject("site").put("min_version", "2.0");
        startApp();
        assertScreen(FailVersion.class);
        // The first tap on "update" sends a market: intent for the app's package. host.external
        // holds the intents sent outside the app, in the order they were sent.
        host.click("update");
        assertEquals("market://details?id=com.brareza.pishgammobile", host.external.get(0).getDataString());
        // a phone without a market app: the store's page opens in the browser
        shadowOf(app()).checkActivities(true);
        // With checkActivities(true), Robolectric fails any start of an intent that no installed
        // activity handles, as real Android does. So this second tap finds no market app and must
        // fall back to the store's web page, which is the second recorded external intent.
        host.click("update");
        assertEquals("https://play.google.com/store/apps/details?id=com.brareza.pishgammobile", host.external.get(1).getDataString());
    }

    @Test
    public void signInRowsAreKeptAcrossStartsAndAnUnknownKeyWipesThem() throws Exception {
        startApp();
        // Signs in directly against the server's login address with the test account, without the
        // UI, to get a key the server knows.
        HashMap<String, String> login = new HashMap<>();
        login.put("user_name", "test");
        login.put("user_password", "1234");
        JSONObject answer = new WebRequest1().makeWebServiceCall(app(), GC.makeFullAddress(app().getString(R.string.loginUrl), "", app()), "POST", login);
        DBHelper db = app().appDB;
        // Writes the rows a signed-in app keeps: row 9 set to "1", and row 11 holding the private
        // key. After this, the next start can learn of the sign-in from the database alone.
        db.updateInfo(9, "Signin", "1");
        db.updateInfo(11, "privatekey", answer.getString("private_key"));

        // restart() clears signIn and privateKey, so finding them set afterwards shows the start
        // restored them from rows 9 and 11.
        restart();
        assertScreen(MainActivity.class);
        assertTrue(app().signIn);
        assertEquals(answer.getString("private_key"), app().privateKey);

        // Row 11 now holds a key the server does not know. The start must end on NoInternet and
        // wipe both sign-in rows: row 9 back to "0" and row 11 to "".
        db.updateInfo(11, "privatekey", "gone");
        restart();
        assertScreen(NoInternet.class);
        assertFalse(app().signIn);
        assertEquals("0", db.getInfoData(9));
        assertEquals("", db.getInfoData(11));
        // After the wipe, the retry starts as a guest and reaches the home.
        host.click("btnAgainTry");
        assertScreen(MainActivity.class);
    }

    @Test
    public void configReadersKeepShownItemsInOrderAndReadMissingFlagsAsFalse() {
        startApp();
        // The number of shown items as served, taken before the XML is edited.
        int served = GC.getItemsConfig(app(), "home_items").size();
        // Puts an item marked show="false" at the front of home_items. The count staying the same
        // shows that hidden items are dropped. Slider and banners staying first and second shows
        // that the remaining items keep their order.
        app().dynamicConfigXml = app().dynamicConfigXml.replace("<home_items>", "<home_items><item show=\"false\" type=\"brands\"/>");
        List<HashMap<String, String>> items = GC.getItemsConfig(app(), "home_items");
        assertEquals(served, items.size());
        assertEquals("slider", items.get(0).get("type"));
        assertEquals("banners", items.get(1).get("type"));
        // related_products reads true from the served global_config, while a flag that is absent
        // reads as false rather than failing.
        assertTrue(GC.getBoolConfig(app(), "global_config", "related_products"));
        assertFalse(GC.getBoolConfig(app(), "global_config", "no_such_flag"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSlideOffersKeepTheSelectedTitleHighlightedWhenItScrollsBackIntoView() throws Exception {
        // A shop with an offer on each product, more titles than the row shows
        JSONArray products = server.data().getJSONArray("products");
        // Gives every product that has no offer a 24-hour offer whose id is "9" plus the product's
        // index. It also writes double the price into old_price on the entry that carries the
        // price: the first variant when the product has variants, else the product itself. For
        // example, index 3 gets offer id "93", and a price of 500 gets an old_price of 1000.
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            JSONObject priced = p.getJSONArray("variants").length() == 0 ? p : p.getJSONArray("variants").getJSONObject(0);
            // Products that already have an offer keep it and their prices.
            if (!p.has("offer")) {
                p.put("offer", new JSONObject().put("id", "9" + i).put("hours", 24));
                priced.put("old_price", priced.getLong("price") * 2);
            }
        }
        startApp();
        // The home again, with the offers widget in its slide theme.
        Intent home = new Intent(host.current().getIntent());
        // Looks for the extra that holds the offers widget, a HashMap whose "type" is
        // "incredible", and switches its items_theme to "slide". putExtra then stores the changed
        // map under the same key in the copied intent.
        for (String key : home.getExtras().keySet()) {
            Object item = home.getExtras().get(key);
            if (item instanceof HashMap && "incredible".equals(((HashMap<String, String>) item).get("type"))) {
                ((HashMap<String, String>) item).put("items_theme", "slide");
                home.putExtra(key, (HashMap<String, String>) item);
            }
        }
        // Closes the current home and lets pending work run before starting the edited intent, so
        // the home with the slide theme is the one on screen.
        host.current().finish();
        host.settle();
        host.start(home);
        // host.scroll moves the titles row along. scrollBy(-100000, 0) then scrolls far enough
        // left to bring position 0 back into view, and settle lets the row lay out and bind again.
        host.scroll("incredible_titles");
        RecyclerView titles = (RecyclerView) host.find("incredible_titles");
        titles.scrollBy(-100000, 0);
        host.settle();
        // The title at position 0 must be white once it is back in view, the colour the test takes
        // as the selected one.
        assertEquals(Color.WHITE, ((TextView) titles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getCurrentTextColor());
    }

    /** A new start of the app over the database the last one left, as after the process ends. */
    private void restart() {
        // Ends the running activity before the app fields are reset.
        host.current().finish();
        host.settle();
        // These fields live in the app object and would go with the process. Clearing them while
        // appDB stays means the next start depends on the database alone.
        app().setAppStatus(false);
        app().privateKey = "";
        app().signIn = false;
        startApp();
    }
}
