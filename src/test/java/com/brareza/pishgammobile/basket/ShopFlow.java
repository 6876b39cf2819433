package com.brareza.pishgammobile.basket;

import android.content.Intent;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.SignInWithPass;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the basket tests share: the user's steps and a look at the stand-in's state over HTTP. */
abstract class ShopFlow extends AppTest {

    static final String SITE = "http://127.0.0.1:18080";

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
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

    /** The user at the bank's page the app opened: taps pay or cancel, and the page sends them back to the app. */
    void atTheBank(String link) throws Exception {
        Intent chooser = host.external.remove(host.external.size() - 1);
        Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher a = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(get(page.getDataString()));
        a.find();
        Matcher back = Pattern.compile("location.href=\"([^\"]+)\"").matcher(get(a.group(1)));
        back.find();
        host.start(Intent.parseUri(back.group(1), Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE));
    }
}
