/*
 * Checks the wish list and the stock alert. wishes reads wish state back from the server by
 * joining the ids of the wish-list API's items with spaces, so an empty list gives "" and the
 * order follows the API's answer. Tests sign in either through the login screen or with signIn.
 * One test stops the server to check that failed wish requests leave the list and the page as they
 * were.
 */
package com.brareza.pishgammobile.product;

import com.brareza.pishgammobile.AlarmDialog;
import com.brareza.pishgammobile.LoginActivity;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.WishProductList;

import org.json.JSONArray;
import org.junit.Test;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WishAndAlarmTest extends ShopperTest {

    private String wishes() throws Exception {
        JSONArray items = api(app().getString(R.string.wishlist_url), null).getJSONArray("items");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            ids.append(items.getJSONObject(i).getString("id")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void theHeartAsksForSignInFirstThenAddsAndRemovesTheWish() throws Exception {
        startApp();
        product("6");
        // An anonymous heart tap goes to LoginActivity. Signing in there returns to the product
        // page and completes the pending add, as the toast and the single id 6 show.
        host.click("wish_product");
        assertScreen(LoginActivity.class);
        host.type("userName", "test");
        host.type("password", "1234");
        host.click("sign_in_button");
        assertScreen(ProductPage.class);
        assertEquals(app().getString(R.string.product_add_to_wish), toast());
        assertEquals("6", wishes());

        host.click("wish_product");
        assertEquals(app().getString(R.string.product_delete_from_wish), toast());
        assertEquals("", wishes());
    }

    @Test
    public void wishListRemovesTheTappedRowOpensAProductAndClearsAfterAConfirm() throws Exception {
        startApp();
        signIn();
        // Adds products 1, 6 and 7 through the wish API. The list shows them as 7, 6, 1, so
        // removing row 1 removes product 6 and leaves 7 then 1.
        for (String id : new String[]{"1", "6", "7"}) {
            api(app().getString(R.string.wish_product_url) + "?product_id=" + id, null);
        }
        open(WishProductList.class);
        assertEquals(3, rows("wishlist_rv"));
        host.click(row("wishlist_rv", 1).findViewById(R.id.remove));
        assertEquals(app().getString(R.string.product_delete_from_wish), toast());
        assertEquals("7 1", wishes());
        assertEquals(2, rows("wishlist_rv"));
        // Counts remove labels in the screen dump. Splitting with limit -1 gives one more piece
        // than there are matches, so 2 means exactly two remove buttons remain.
        assertEquals(host.screen(), 2, host.screen().split("\nremove: ", -1).length - 1);
        assertEquals(productTitle("7"), shown("wishlist_rv", 0, R.id.title));
        assertEquals(productTitle("1"), shown("wishlist_rv", 1, R.id.title));

        host.item("wishlist_rv", 1);
        assertScreen(ProductPage.class);
        assertEquals(productTitle("1"), text("fa_title"));
        host.back();

        // The first delete-all, answered with dialog option 2, must leave both wishes. The second,
        // answered with option 1, empties the list and shows nothing_text.
        host.menu("delete_all_items");
        host.dialog(2);
        assertEquals("7 1", wishes());
        host.menu("delete_all_items");
        host.dialog(1);
        assertEquals("", wishes());
        assertEquals(0, rows("wishlist_rv"));
        assertTrue(host.find("nothing_text").isShown());
    }

    @Test
    public void aWishTapThatGetsNoAnswerSaysSoAndKeepsTheRow() throws Exception {
        startApp();
        signIn();
        api(app().getString(R.string.wish_product_url) + "?product_id=6", null);
        // The product page is opened under the list, so backing out of the list returns to it for
        // the heart tap.
        product("6");
        open(WishProductList.class);
        // With the server stopped, the remove tap must show the connection-failure toast and keep
        // the row, and the heart on the page below must do the same. The finally block relaunches
        // the server even if an assertion fails.
        ShopServer.shutdown();
        try {
            host.click(row("wishlist_rv", 0).findViewById(R.id.remove));
            assertEquals(app().getString(R.string.connect_to_server_not_possible), toast());
            assertEquals(1, rows("wishlist_rv"));
            host.back();
            host.click("wish_product");
            assertEquals(app().getString(R.string.connect_to_server_not_possible), toast());
        } finally {
            server = ShopServer.launch();
        }
    }

    @Test
    public void stockAlertNeedsAContactAndRegistersWhatTheUserGave() throws Exception {
        startApp();
        product("3");
        host.click("fab");
        assertScreen(AlarmDialog.class);
        assertEquals(productTitle("3"), text("product_title"));
        // Sending with neither a phone number nor an email is refused with the required-fields
        // toast.
        host.click("alarm_notification");
        host.click("send_alarm");
        assertEquals(app().getString(R.string.fill_require_fields), toast());

        // A four-digit number is rejected as an invalid mobile and the dialog stays open. An
        // eleven-digit number with an email is accepted, and the dialog closes back to
        // ProductPage.
        host.type("phone_number", "0912");
        host.click("send_alarm");
        assertEquals("شماره موبایل معتبر نیست", toast());
        assertScreen(AlarmDialog.class);

        host.type("phone_number", "09121234567");
        host.type("email_address", "buyer@example.com");
        host.click("send_alarm");
        assertEquals(app().getString(R.string.request_registered), toast());
        assertScreen(ProductPage.class);
    }
}
