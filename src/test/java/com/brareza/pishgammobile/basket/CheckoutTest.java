/*
 * Runs the checkout from the basket screen through address, shipping and payment to the success
 * screen, once for a guest and once for a signed-in user. Each test fills a basket over the server
 * API with basketOf, starts Cart, and from then on acts only through host clicks, typing and
 * browser links. It then checks both what the screens show and the server's own view of the order
 * through api calls.
 */
package com.brareza.pishgammobile.basket;

import android.app.Activity;
import android.content.Intent;

import com.brareza.pishgammobile.Cart;
import com.brareza.pishgammobile.Payment;
import com.brareza.pishgammobile.PropertyForm;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.Shipping;
import com.brareza.pishgammobile.SuccessShopping;
import com.brareza.pishgammobile.customclasses.GC;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends ShopFlow {

    @Test
    public void guestPaysOnDeliveryWithCourierAndCoupon() throws Exception {
        startApp();
        // basketOf returns the session it also stored in the app, so the end of the test can ask
        // the server about that same basket.
        String session = basketOf("7");
        host.start(new Intent(app(), Cart.class));
        host.click("register_order");
        assertScreen(PropertyForm.class);
        fillAddress("رضا", "رضایی", "خیابان ولیعصر", "1234567890", "09121111111", 1, 1);

        assertScreen(Shipping.class);
        assertEquals("رضا رضایی", text("receiver_text"));
        // Prices are compared through GC.toPersianMoney so the expectations stay in plain digits:
        // the total is 930000 before a delivery method is picked and 830000 once the courier is
        // chosen, 100000 less.
        assertEquals("جمع کل: " + GC.toPersianMoney("930000") + " تومان", text("price_text"));
        host.click("پیک (فقط شهر فروشگاه)");
        assertEquals("جمع کل: " + GC.toPersianMoney("830000") + " تومان", text("price_text"));
        assertTrue(host.find("delivery_time_box").isShown());
        // An unknown code must be refused with the coupon error toast and keep the user on
        // Shipping; only then is the accepted code typed over it.
        host.type("coupon_code", "BAD");
        host.click("continue_buy");
        assertEquals(app().getString(R.string.coupon_code_error), toast());
        host.type("coupon_code", "OFF10");
        host.click("continue_buy");

        assertScreen(Payment.class);
        // The chosen delivery slot reaches Payment as a JSON string extra, and finding a quoted
        // day key in it shows the slot was passed on.
        assertTrue(host.current().getIntent().getStringExtra("delivery_time").contains("\"day\""));
        assertEquals(GC.toPersianMoney("50000") + " تومان", text("post_payment"));
        assertEquals(GC.toPersianMoney("78000") + "- تومان", text("post_discount_price"));
        // All three figures are compared as rendered text, so the digit conversion and the
        // trailing minus on the discount are checked along with the amounts.
        assertEquals(GC.toPersianMoney("815180") + " تومان", text("sum_payment"));
        host.click("پرداخت در محل");
        host.click("payment_button");
        assertScreen(SuccessShopping.class);
        assertTrue(text("success_message").contains("ثبت شد"));
        // After paying on delivery the app must have cleared its basket session, and the server's
        // reply for the old session must carry error_code 10.
        assertEquals("", app().basketSession);
        assertEquals(10, api("basket?session=" + session).getInt("error_code"));
    }

    /**
     * Opens PropertyForm from Shipping, replaces only the address line and saves. The form's
     * result must hold exactly one address, so the edit is checked not to add a second entry. It
     * then goes on to Payment, backs out twice to Cart and registers the order again, expecting
     * Shipping to show the edited address.
     */
    private void guestEditsAddressAndPays(String address) {
        host.click("change_address");
        // The form is kept before the click because once it saves and finishes it is no longer
        // current, yet its result intent can still be read through its shadow.
        Activity form = host.current();
        host.type("address", address);
        host.click("register_property_button");
        assertEquals(1, ((List<?>) shadowOf(form).getResultIntent().getSerializableExtra("addressList")).size());
        host.click("continue_buy");
        assertScreen(Payment.class);
        // The first back leaves Payment for Shipping, the second leaves Shipping for Cart.
        host.back();
        host.back();
        host.click("register_order");
        assertEquals(address, text("address_text"));
    }

    @Test
    public void guestOrdersAgainWithTheEditedAddress() throws Exception {
        startApp();
        basketOf("7");
        host.start(new Intent(app(), Cart.class));
        host.click("register_order");
        fillAddress("رضا", "رضایی", "خیابان ولیعصر", "1234567890", "09121111111", 1, 1);
        // Editing twice checks that a second edit is also stored and shown, not only the first.
        guestEditsAddressAndPays("خیابان انقلاب");
        guestEditsAddressAndPays("خیابان آزادی");
    }

    @Test
    public void paysOnlineThroughTheBankAfterTheBasketChanged() throws Exception {
        startApp();
        // Signed in, the user does not see the address form: from Cart, register_order and
        // continue_buy lead straight to Payment, as the steps below expect.
        signIn();
        String session = basketOf("7");
        host.start(new Intent(app(), Cart.class));
        host.click("register_order");
        host.click("continue_buy");
        assertScreen(Payment.class);
        // The basket is changed on the server behind the app's back, as another device would do
        // it; the payment click must notice, send the user back to Cart and say so in a toast.
        api("basket?add=8&session=" + session);
        host.click("payment_button");
        assertScreen(Cart.class);
        assertEquals("سبد خرید تغییر کرده است؛ لطفا دوباره بررسی کنید", toast());

        host.click("register_order");
        host.click("continue_buy");
        host.click("payment_button");
        // host.open follows a link on the page the app opened in the browser: the cancel link
        // returns to Payment with a cancel message, and the pay link leads to the success screen.
        host.open("cancel");
        assertScreen(Payment.class);
        assertEquals("پرداخت توسط کاربر لغو شد", text("payment_status_error"));
        host.click("payment_button");
        host.open("pay");
        assertScreen(SuccessShopping.class);
        // The tracking code shown is the basket session itself, and the first order on the server
        // is this basket with two items (products 7 and 8) and the paid status title.
        assertEquals("کد پیگیری سفارش: " + session, text("payment_code"));
        JSONObject order = api("orders?private_key=" + app().privateKey).getJSONArray("baskets").getJSONObject(0);
        assertEquals(session + " 2 پرداخت شده - در حال پردازش", order.getString("session") + " "
                + order.getJSONArray("items").length() + " " + order.getString("status_title"));
    }
}
