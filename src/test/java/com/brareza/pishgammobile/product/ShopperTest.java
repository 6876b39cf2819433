/*
 * Shared helpers for tests that skip navigation: they open screens with hand-built intents, sign
 * in and call the shop API directly, and read RecyclerView rows. Tests call startApp first, then
 * open or product. signIn and api send requests through the app's own WebRequest1 and GC address
 * building, so the server sees them as app requests.
 */
package com.brareza.pishgammobile.product;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.items.SiteUserItem;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** The app started from the launcher, then a screen opened with the intent the app sends for it. */
abstract class ShopperTest extends AppTest {

    protected Activity open(Class<? extends Activity> screen, String... extras) {
        Intent intent = new Intent(app(), screen);
        // Extras come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // when reading the last value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return host.start(intent);
    }

    protected String productTitle(String id) throws Exception {
        // Product ids are 1-based positions in the server data's products array, so id 1 reads
        // element 0. A non-numeric id throws NumberFormatException.
        return server.data().getJSONArray("products").getJSONObject(Integer.parseInt(id) - 1).getString("title");
    }

    protected Activity product(String id) throws Exception {
        return open(com.brareza.pishgammobile.ProductPage.class, "uniqueId", id, "productTitle", productTitle(id));
    }

    /** Signs the stand-in's test user in, as a finished sign-in leaves the app. */
    protected void signIn() throws Exception {
        HashMap<String, String> login = new HashMap<>();
        login.put("user_name", "test");
        login.put("user_password", "1234");
        JSONObject answer = api(app().getString(R.string.loginUrl), login);
        JSONObject u = answer.getJSONObject("user");
        SiteUserItem user = new SiteUserItem();
        user.setUsername(u.getString("username"));
        user.setNickname(u.getString("nickname"));
        user.setEmail(u.getString("email"));
        user.setMobile(u.getString("mobile"));
        // GC.signInDone receives the returned private_key and a user built from the answer's user
        // fields.
        GC.signInDone(app(), answer.getString("private_key"), user);
    }

    /** The stand-in's answer to a request made as the app makes it (with the key when signed in). */
    protected JSONObject api(String path, HashMap<String, String> post) {
        // A null post map sends GET, and any map sends POST. The address is built by
        // GC.makeFullAddress with the app's basketSession.
        return new WebRequest1().makeWebServiceCall(app(), GC.makeFullAddress(path, app().basketSession, app()),
                post == null ? "GET" : "POST", post);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected int rows(String list) {
        return ((RecyclerView) host.find(list)).getAdapter().getItemCount();
    }

    protected View row(String list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so an
        // off-screen position ends in a NullPointerException here.
        return ((RecyclerView) host.find(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    protected String shown(String list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
