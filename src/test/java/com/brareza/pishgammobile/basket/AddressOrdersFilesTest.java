/*
 * Walks the steps that follow the basket: the address list and address form reached from Shipping,
 * the order history in FollowOrders, and the purchased-files list with its downloads. ShopFlow
 * supplies signIn, basketOf, api, fillAddress and get, and each test checks both what the screens
 * show and the server records fetched through api.
 */
package com.brareza.pishgammobile.basket;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brareza.pishgammobile.Cart;
import com.brareza.pishgammobile.ChangeAddress;
import com.brareza.pishgammobile.FollowOrders;
import com.brareza.pishgammobile.NoInternet;
import com.brareza.pishgammobile.Payment;
import com.brareza.pishgammobile.PropertyForm;
import com.brareza.pishgammobile.PurchaseFilesList;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.Shipping;
import com.brareza.pishgammobile.customclasses.StickyOrders;
import com.brareza.pishgammobile.items.BasketOrderProduct;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressOrdersFilesTest extends ShopFlow {

    private JSONArray addresses() throws Exception {
        // Returns the signed-in user's addresses in the server's order, so tests can compare
        // positions and fields with the rows on screen.
        return api("address?private_key=" + app().privateKey).getJSONArray("items");
    }

    /** A basket of one product, its order button, then Shipping's address change button. */
    private void toTheAddressList() throws Exception {
        // From a one-product basket, Cart's register_order leads to Shipping, and its
        // change_address button opens the list.
        basketOf("7");
        host.start(new Intent(app(), Cart.class));
        host.click("register_order");
        host.click("change_address");
    }

    @Test
    public void addsEditsDeletesAndPicksAddresses() throws Exception {
        startApp();
        signIn();
        toTheAddressList();
        assertScreen(ChangeAddress.class);
        host.click("fab");
        // The new address becomes the second entry on the server, with city_id 301.
        fillAddress("مریم", "احمدی", "خیابان زند", "7134567890", "09171111111", 3, 1);
        assertScreen(ChangeAddress.class);
        assertTrue(host.screen().contains("مریم احمدی"));
        assertEquals("301", addresses().getJSONObject(1).getString("city_id"));

        // The edit saved here changes the server's first address.
        host.click("edit_address");
        host.type("address", "خیابان آزادی، پلاک ۲");
        host.click("register_property_button");
        assertEquals("خیابان آزادی، پلاک ۲", addresses().getJSONObject(0).getString("address"));

        // After the delete is confirmed one address is left; picking row 0 returns it to Shipping
        // as the receiver, and the "پیک" text is gone.
        host.click("delete_address");
        host.dialog(1);
        assertEquals(1, addresses().length());
        host.item("address_recycler", 0);
        assertScreen(Shipping.class);
        assertEquals("مریم احمدی", text("receiver_text"));
        assertFalse(host.screen().contains("پیک"));
    }

    /** A second device of the user adds an address. */
    private void addAddress(String name, String family) throws Exception {
        // The address is added through the API directly, so the app sees it only when the list
        // reloads.
        api("address?private_key=" + app().privateKey + "&add=1&name=" + URLEncoder.encode(name, "UTF-8")
                + "&family=" + URLEncoder.encode(family, "UTF-8") + "&address=a&postalcode=1234567890&mobile=09120000000&state_id=8&city_id=101");
    }

    @Test
    public void deletingAddressesKeepsThePickedOneAndEachRowItsOwnAddress() throws Exception {
        startApp();
        signIn();
        addAddress("سارا", "کریمی");
        addAddress("رضا", "رضایی");
        addAddress("مینا", "نوری");
        toTheAddressList();
        // Row 3 is the last of four addresses: the user's existing one plus the three just added.
        host.item("address_recycler", 3);
        assertEquals("مینا نوری", text("receiver_text"));

        // Deleting row 0 leaves سارا, رضا and مینا, and deleting adapter position 1 removes رضا;
        // the picked مینا must still be at row 1 with its own data.
        host.click("change_address");
        host.click("delete_address");
        host.dialog(1);
        RecyclerView list = (RecyclerView) host.find("address_recycler");
        host.click(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_address));
        host.dialog(1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("سارا/مینا", addresses().getJSONObject(0).getString("name") + "/" + addresses().getJSONObject(1).getString("name"));
        host.item("address_recycler", 1);
        assertScreen(Shipping.class);
        assertEquals("مینا نوری", text("receiver_text"));
    }

    @Test
    public void addsAnAddressAfterTheListFailedToLoad() throws Exception {
        // The list is opened without sign-in, so loading it fails, yet the form still adds the
        // address and the list shows it.
        startApp();
        basketOf("7");
        host.start(new Intent(app(), Cart.class));
        host.start(new Intent(app(), ChangeAddress.class));
        host.click("fab");
        fillAddress("مریم", "احمدی", "خیابان زند", "7134567890", "09171111111", 3, 1);
        assertScreen(ChangeAddress.class);
        assertTrue(host.screen().contains("مریم احمدی"));
    }

    @Test
    public void anAddressOutsideTheShopCitySendsNoDeliveryTime() throws Exception {
        startApp();
        signIn();
        toTheAddressList();
        host.click("fab");
        fillAddress("مریم", "احمدی", "خیابان زند", "7134567890", "09171111111", 3, 1);
        // Row 1 is the address just added with city_id 301; continuing from it to Payment passes
        // no delivery_time extra.
        host.item("address_recycler", 1);
        host.click("continue_buy");
        assertScreen(Payment.class);
        assertNull(host.current().getIntent().getStringExtra("delivery_time"));
    }

    private void refuses(String field, String message) {
        host.click("register_property_button");
        assertScreen(PropertyForm.class);
        // A null field means the message is expected as a toast; String.valueOf turns a missing
        // field error into "null", so the mismatch appears in the failure.
        assertEquals(message, field == null ? toast() : String.valueOf(((EditText) host.find(field)).getError()));
    }

    @Test
    public void addressFormRefusesEachBadField() throws Exception {
        // Changes the tel entry of the server's stuff_fields before the app starts and fetches its
        // settings, because this test needs the tel field checked.
        server.data().getJSONObject("shopping_info").getJSONObject("stuff_fields").put("tel", "2");
        startApp();
        basketOf("7");
        host.start(new Intent(app(), Cart.class));
        host.click("register_order");
        String fill = " " + app().getString(R.string.fill_error);
        refuses("userName", app().getString(R.string.name) + fill);
        host.type("userName", "رضا");
        refuses("family", app().getString(R.string.family) + fill);
        host.type("family", "رضایی");
        // A 7-digit tel is refused and an 8-digit one passes; a 12-digit mobile is refused, while
        // the 10-digit "9121111111" passes.
        host.type("tel", "1234567");
        refuses("tel", app().getString(R.string.tel_number_isnt_correct));
        host.type("tel", "66000000");
        host.type("mobile", "091211111111");
        refuses("mobile", app().getString(R.string.mobile_number_isnt_correct));
        host.type("mobile", "9121111111");
        host.type("email", "reza@mail");
        refuses("email", app().getString(R.string.email_isnt_correct));
        // An empty email is accepted, because the next refusal is about the address.
        host.type("email", "");
        refuses("address", app().getString(R.string.address) + fill);
        host.type("address", "خیابان ولیعصر");
        // A 9-digit postal code is refused, and 10 digits pass; the missing state and city are
        // then reported by toast.
        host.type("postalcode", "123456789");
        refuses("postalcode", app().getString(R.string.postal_code_is_10));
        host.type("postalcode", "1234567890");
        refuses(null, app().getString(R.string.state_error));
        host.item("spinner_state", 1);
        refuses(null, app().getString(R.string.city_error));
        host.item("spinner_city", 1);
        host.click("register_property_button");
        assertScreen(Shipping.class);
        // Shipping shows the typed tel in Persian digits.
        assertEquals("۶۶۰۰۰۰۰۰", text("tel_text"));
    }

    @Test
    public void listsOrdersWithTheirItems() throws Exception {
        startApp();
        signIn();
        host.start(new Intent(app(), FollowOrders.class));
        assertEquals("تحویل شده", text("status"));
        assertTrue(host.screen().contains("title: کتاب بوف کور"));
        // The date is Persian digits as year/month/day, then a comma and the rest.
        assertTrue(text("date").matches("[۰-۹]{4}/[۰-۹]{1,2}/[۰-۹]{1,2}, .*"));
        assertEquals(2, ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) host.find("stickyList")).getAdapter().getCount());
    }

    @Test
    public void aRowRecycledFromOneWithoutVariantShowsTheNextProductsVariant() throws Exception {
        startApp();
        signIn();
        host.start(new Intent(app(), FollowOrders.class));
        ViewGroup list = (ViewGroup) host.find("stickyList");
        StickyOrders orders = (StickyOrders) ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) list).getAdapter();
        // the second product of the order as one bought in a colour
        ((BasketOrderProduct) orders.getItem(1)).setVariantTitle("مشکی");
        // Row 0 is built first and passed as convertView for row 1, so row 1 reuses a view set up
        // for a product without a variant and must show both variant views again.
        View row = orders.getView(1, orders.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.variant_title).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.variant).getVisibility());
        assertEquals("مشکی", ((TextView) row.findViewById(R.id.variant)).getText().toString());
    }

    @Test
    public void startsADownloadAndRetriesAfterSignIn() throws Exception {
        startApp();
        host.start(new Intent(app(), PurchaseFilesList.class));
        // Without sign-in the files list sends the user to NoInternet with the sign-in message,
        // and after signIn the retry button brings the list back.
        assertScreen(NoInternet.class);
        assertEquals("لطفا ابتدا وارد حساب کاربری خود شوید", text("error_text"));
        signIn();
        host.click("btnAgainTry");
        assertScreen(PurchaseFilesList.class);
        assertTrue(host.screen().contains("title: کتاب الکترونیکی آموزش جاوا"));
        host.click("download_btn");
        assertEquals(app().getString(R.string.download_started), toast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        // ShadowDownloadManager keeps the enqueued requests; the last one must target
        // java-learning.pdf, and its URI must serve a body that starts with "%PDF".
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/java-learning.pdf"));
        assertTrue(get(shadowOf(request).getUri().toString()).startsWith("%PDF"));
    }
}
