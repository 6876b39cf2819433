/*
 * Drives the side menu from the main screen and checks where each row leads. Each step opens a row
 * through the inherited drawer helper, which taps the toolbar's home button and then the text view
 * whose title matches exactly. It then checks the resulting activity by its simple class name and
 * goes back with home, which presses back until MainActivity is on top. Row titles must match the
 * served menu data character for character, or drawer fails with a dump of the screen.
 */
package com.brareza.pishgammobile.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brareza.pishgammobile.CategoryProducts;
import com.brareza.pishgammobile.LoginActivity;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.Profile;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SideMenuTest extends MenuAppTest {

    /** Each url_type of the served menu opens its target (signed out). */
    @Test
    public void eachItemOpensItsTarget() {
        startApp();
        // Pairs of row title and expected activity simple name. The user is signed out, so both
        // the sign-in row and the profile row lead to LoginActivity.
        String[][] targets = {
                {"همه دسته‌ها", "CategoryList"}, {"برندها", "Brands"}, {"مقالات", "Articles"}, {"پیام‌ها", "MessageCenter"},
                {"تنظیمات", "Setting"}, {"تماس با ما", "ContactUs"}, {"درباره ما", "About"}, {"مدل گوشی من", "PhoneModelDialog"},
                {"گلکسی A51", "ProductPage"}, {"قوانین و مقررات", "HtmlPagesShow"},
                {"ورود / ثبت‌نام", "LoginActivity"}, {"پروفایل", "LoginActivity"}};
        for (String[] target : targets) {
            drawer(target[0]);
            assertEquals(target[0] + "\n" + host.screen(), target[1], host.current().getClass().getSimpleName());
            // Returning to MainActivity after each row makes every drawer call start from the same
            // screen, where the toolbar's home button opens the menu.
            home();
        }
        // The store-website row leaves MainActivity in front and sends a chooser. The first entry
        // in host.external must be a chooser whose wrapped intent carries the shop server's root
        // address.
        drawer("وب‌سایت فروشگاه");
        assertScreen(MainActivity.class);
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:18080/"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // A category row opens CategoryProducts for that category only. A phone from it is found
        // and a laptop is not.
        drawer("گوشی موبایل");
        assertScreen(CategoryProducts.class);
        assertEquals("گوشی موبایل", text("title"));
        assertNotNull(host.screen(), host.find("گوشی شیائومی Redmi Note 9"));
        assertNull(host.screen(), host.find("لپ‌تاپ ایسوس VivoBook 15"));
        // Keeps the list activity so the next step can check that the home row finishes it rather
        // than stacking MainActivity on top of it.
        Activity list = host.current();
        drawer("صفحه اصلی");
        assertScreen(MainActivity.class);
        assertTrue("the list was left open", list.isDestroyed());
    }

    /** An item with no icon attributes shows as a row and opens. */
    @Test
    public void anItemWithoutIconAttributesOpensItsTarget() {
        startApp();
        // Adds a menu item with only title, url_type and url_link to the served menu XML. The
        // replace needs the literal group1 opening tag; if that tag is absent the XML is unchanged
        // and drawer fails on the missing row.
        app().dynamicMenuXml = app().dynamicMenuXml.replace("<group1>",
                "<group1><item menu=\"1\" title=\"همه برندها\" url_type=\"Activity\" url_link=\"Brands\" />");
        host.click("دیجیتال");
        drawer("همه برندها");
        assertEquals("Brands", host.current().getClass().getSimpleName());
    }

    /** A signed-in-only item asks for sign-in first, then opens; sign-out from level 2 clears it all. */
    @Test
    public void signInForAnItemThenSignOut() {
        startApp();
        // While signed out, the profile row goes to LoginActivity. After signing in with the test
        // account the app continues straight to Profile, so the requested target outlives the
        // sign-in.
        drawer("پروفایل");
        assertScreen(LoginActivity.class);
        host.type("userName", "test");
        host.type("password", "1234");
        host.click("sign_in_button");
        assertScreen(Profile.class);
        home();
        // Once signed in, rows that need a user open their own screens directly.
        String[][] targets = {{"پیگیری سفارش‌ها", "FollowOrders"}, {"علاقه‌مندی‌ها", "WishProductList"},
                {"فایل‌های خریداری‌شده", "PurchaseFilesList"}, {"پروفایل", "Profile"}};
        for (String[] target : targets) {
            drawer(target[0]);
            assertEquals(target[0] + "\n" + host.screen(), target[1], host.current().getClass().getSimpleName());
            home();
        }
        drawer("گلکسی A51");
        // Two taps on add-to-basket must leave basketCount at 1, which lets the reset to 0 after
        // sign-out be seen.
        host.click("add_to_basket");
        host.click("add_to_basket");
        assertEquals(1, app().basketCount);
        home();
        // The sign-out row is not among the first rows of the opened menu. It shows only after the
        // login header is tapped.
        host.menu("android:id/home");
        assertNull(row("خروج از حساب"));
        host.click("login");
        host.click(row("خروج از حساب"));
        // Confirming sign-out must clear signIn, reset info slots 9, 11 and 14, and zero
        // basketCount. It must also bring back the sign-in row and show the no_login view.
        host.dialog(1);
        assertFalse(app().signIn);
        assertEquals("0", app().appDB.getInfoData(9));
        assertEquals("", app().appDB.getInfoData(11));
        assertEquals("", app().appDB.getInfoData(14));
        assertEquals(0, app().basketCount);
        assertNull(row("خروج از حساب"));
        assertNotNull(row("ورود / ثبت‌نام"));
        assertEquals(android.view.View.VISIBLE, host.current().findViewById(com.brareza.pishgammobile.R.id.no_login).getVisibility());
    }
}
