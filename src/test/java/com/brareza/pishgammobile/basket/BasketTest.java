/*
 * Covers adding to the basket from a product page, through both the dialog path and the sheet path
 * that the dynamic config XML chooses, then Cart's removals, its sign-in gate and its handling of
 * expired sessions. Tests edit app().dynamicConfigXml after startApp to switch the theme, the
 * basket mode or buying_with_register, and they read the server's basket for app().basketSession
 * through api.
 */
package com.brareza.pishgammobile.basket;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brareza.pishgammobile.BasketDialog;
import com.brareza.pishgammobile.Cart;
import com.brareza.pishgammobile.LoginActivity;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.Shipping;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.items.CustomerAddressesItem;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BasketTest extends ShopFlow {

    @Test
    public void addsThroughTheDialogWithVariantAndQuantity() throws Exception {
        startApp();
        openProduct("2");
        host.click("add_to_basket");
        assertScreen(BasketDialog.class);
        // numeric_down at 1 keeps the count at 1; spinner item 1 chooses variant 202, and two ups
        // bring the count to 3, priced at 20700000.
        host.click("numeric_down");
        assertEquals("۱", text("count"));
        host.item("spinner_model", 1);
        host.click("numeric_up");
        host.click("numeric_up");
        assertEquals(GC.toPersianMoney("20700000") + " تومان", text("txt_price"));
        host.click("add_to_basket");
        assertScreen(Cart.class);
        assertEquals(1, app().basketCount);
        // Checks the stored line as product/variant/count, here "2/202/3".
        JSONObject line = api("basket?session=" + app().basketSession).getJSONArray("items").getJSONObject(0);
        assertEquals("2/202/3", line.getString("product_id") + "/" + line.getString("variant_id") + "/" + line.getString("count"));
    }

    @Test
    public void addsThroughTheSheetAndRenewsAnExpiredSession() throws Exception {
        startApp();
        // The advanced theme with animation mode adds through add_to_basket_top and the sheet's
        // buttons, then stays on ProductPage with a toast.
        app().dynamicConfigXml = app().dynamicConfigXml.replace("global_theme=\"normal\"", "global_theme=\"advanced\"")
                .replace("basket_mode=\"go_basket\"", "basket_mode=\"animation\"");
        // An unknown session makes the app start a new one, which it also stores in appDB row 14.
        app().basketSession = "gone";
        openProduct("1");
        host.click("add_to_basket_top");
        // Down from 1 stays at 1 and up gives 2, so the line's count is 2.
        host.click("numeric_down_btn");
        host.click("numeric_up_btn");
        host.click("dialog_add_to_basket");
        assertScreen(ProductPage.class);
        assertEquals(app().getString(R.string.product_add_to_basket), toast());
        JSONObject line = api("basket?session=" + app().basketSession).getJSONArray("items").getJSONObject(0);
        assertEquals("1/101/2", line.getString("product_id") + "/" + line.getString("variant_id") + "/" + line.getString("count"));
        assertEquals(app().basketSession, app().appDB.getInfoData(14));
    }

    @Test
    public void emptyCartShowsTheBasketAddedFromAProductPage() throws Exception {
        startApp();
        app().dynamicConfigXml = app().dynamicConfigXml.replace("global_theme=\"normal\"", "global_theme=\"advanced\"")
                .replace("basket_mode=\"go_basket\"", "basket_mode=\"animation\"");
        host.start(new Intent(app(), Cart.class));
        // The empty cart first shows empty_text; after an item is added on a product page, going
        // back shows it with a payable 8500000.
        assertTrue(host.find("empty_text").isShown());
        openProduct("1");
        host.click("add_to_basket_top");
        host.click("dialog_add_to_basket");
        host.back();
        assertScreen(Cart.class);
        assertFalse(host.screen(), host.screen().contains("empty_text"));
        assertEquals("مبلغ قابل پرداخت:\n" + GC.toPersianMoney("8500000") + " تومان", text("price_text"));
        assertTrue(host.screen().contains("title: گوشی سامسونگ Galaxy A51"));
    }

    @Test
    public void cartRemovesAfterConfirmSignsInWhereAskedAndEmpties() throws Exception {
        startApp();
        String session = basketOf("7:2", "8");
        host.start(new Intent(app(), Cart.class));
        assertTrue(host.screen(), host.screen().contains("پاوربانک سامسونگ ۱۰۰۰۰"));
        assertEquals("جمع کل: " + GC.toPersianMoney("1645000") + " تومان", text("price_text"));
        // Removing the first line and confirming leaves only product 8, so the total drops from
        // 1645000 to 85000.
        host.click("حذف");
        host.dialog(1);
        assertEquals("جمع کل: " + GC.toPersianMoney("85000") + " تومان", text("price_text"));
        assertEquals("8", api("basket?session=" + session).getJSONArray("items").getJSONObject(0).getString("product_id"));

        // With buying_with_register on, register_order asks for sign-in, and afterwards the flow
        // goes on to Shipping with the account's address.
        app().dynamicConfigXml = app().dynamicConfigXml.replace("buying_with_register=\"false\"", "buying_with_register=\"true\"");
        host.click("register_order");
        assertScreen(LoginActivity.class);
        host.type("userName", "test");
        host.type("password", "1234");
        host.click("sign_in_button");
        assertScreen(Shipping.class);
        assertEquals("علی آزمایشی", text("receiver_text"));
        host.back();

        // Removing the last line shows empty_text, and the server then answers error_code 11 for
        // that session.
        host.click("حذف");
        host.dialog(1);
        assertTrue(host.find("empty_text").isShown());
        assertEquals(11, api("basket?session=" + session).getInt("error_code"));
    }

    @Test
    public void aScrolledBasketShowsTheVariantOfEachItemThatHasOne() throws Exception {
        startApp();
        basketOf("4", "6", "7", "8", "1", "2");
        host.start(new Intent(app(), Cart.class));
        // Scrolling forces rows to recycle; the row at position 5, product 2, must still show its
        // own variant.
        host.scroll("basket_recycler_view");
        View row = ((RecyclerView) host.find("basket_recycler_view")).findViewHolderForAdapterPosition(5).itemView;
        assertTrue(row.findViewById(R.id.variant).isShown());
        assertEquals("۶۴ گیگابایت", ((TextView) row.findViewById(R.id.variant)).getText().toString());
    }

    @Test
    public void basketErrorsClearTheSession() throws Exception {
        startApp();
        // An expired session raises a toast, clears basketSession and returns to MainActivity.
        app().basketSession = "gone";
        host.start(new Intent(app(), Cart.class));
        assertEquals("سبد خرید شما منقضی شده است", toast());
        assertEquals("", app().basketSession);
        assertScreen(MainActivity.class);

        String session = basketOf("8");
        host.start(new Intent(app(), Cart.class));
        // Paying and checking out through the API ends the session on the server, so the next
        // removal in Cart clears row 14 and returns to MainActivity.
        api("payment?session=" + session + "&name=a&family=b&address=c&postalcode=1234567890&mobile=09120000000"
                + "&state_id=8&city_id=101&post_method=1");
        api("checkout?session=" + session + "&payment_method=1");
        host.click("حذف");
        host.dialog(1);
        assertEquals("", app().appDB.getInfoData(14));
        assertScreen(MainActivity.class);

        basketOf("8");
        // Shipping opened with an expired session and a minimal address list also clears row 14
        // and returns to MainActivity.
        app().basketSession = "gone";
        ArrayList<CustomerAddressesItem> addresses = new ArrayList<>();
        CustomerAddressesItem address = new CustomerAddressesItem();
        address.setState_id("8");
        address.setCity_id("101");
        address.setPostalcode("");
        address.setMobile("");
        address.setTel("");
        addresses.add(address);
        host.start(new Intent(app(), Shipping.class).putExtra("addressList", addresses));
        assertEquals("", app().appDB.getInfoData(14));
        assertScreen(MainActivity.class);
    }
}
