package com.brareza.pishgammobile.basket;

import android.content.Intent;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.SignInWithPass;
import com.brareza.pishgammobile.host.Host;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;


/** What the basket tests share: the user's steps and a look at the stand-in's state over HTTP. */
abstract class ShopFlow extends AppTest {

    static final String SITE = "http://127.0.0.1:18080";

    static String get(String url) throws Exception {
        return Host.fetch(url, null);
    }

    /** A call to the stand-in's API, as a second device or the shop's back office would make it. */
    static JSONObject api(String pathAndQuery) throws Exception {
        return new JSONObject(get(SITE + "/api/" + pathAndQuery));
    }

    /** Puts products (id or id:quantity) in a new basket and gives the app its session, as an add does. */
    String basketOf(String... products) throws Exception {
        String session = "";
        for (String p : products) {
            String[] idCount = (p + ":1").split(":");
            session = api("basket?add=" + idCount[0] + "&quantity=" + idCount[1]
                    + (session.isEmpty() ? "" : "&session=" + session)).getString("session_id");
        }
        app().basketSession = session;
        app().appDB.updateInfo(14, "basketSession", session);
        return session;
    }

    void signIn() {
        host.start(new Intent(app(), SignInWithPass.class).putExtra("userMobile", "test"));
        host.type("password_edt", "1234");
        host.click("signin");
    }

    /** The user fills PropertyForm's address fields, picks the state and city rows, and saves. */
    void fillAddress(String name, String family, String address, String postalcode, String mobile, int state, int city) {
        host.type("userName", name);
        host.type("family", family);
        host.type("address", address);
        host.type("postalcode", postalcode);
        host.type("mobile", mobile);
        host.item("spinner_state", state);
        host.item("spinner_city", city);
        host.click("register_property_button");
    }

    void openProduct(String id) {
        host.start(new Intent(app(), ProductPage.class).putExtra("uniqueId", id).putExtra("productTitle", ""));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
