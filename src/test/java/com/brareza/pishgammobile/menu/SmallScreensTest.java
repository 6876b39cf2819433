/*
 * Checks the smaller screens reached from the side menu: static HTML pages, About, ContactUs, the
 * message center and the phone-model dialog. Each test starts the app and moves with the inherited
 * drawer and home helpers. It then reads view text and, where a request is sent, what the test
 * shop server recorded. Two tests change shared state: one stops the server partway, and another
 * sets the device model before startApp.
 */
package com.brareza.pishgammobile.menu;

import android.content.pm.PackageManager;
import android.os.Build;

import com.brareza.pishgammobile.ContactUs;
import com.brareza.pishgammobile.HtmlPagesShow;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.NoInternet;
import com.brareza.pishgammobile.PhoneModelDialog;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SmallScreensTest extends MenuAppTest {

    /** Pages given by id or by address show their text; a failed load shows the error screen. */
    @Test
    public void staticPagesShowAndAFailedLoadShowsTheErrorScreen() {
        startApp();
        // Both pages come as served HTML. Each is checked by a sentence it must contain.
        drawer("قوانین و مقررات");
        assertScreen(HtmlPagesShow.class);
        assertTrue(host.screen(), text("html").contains("خرید از فروشگاه به معنای پذیرش این قوانین است."));
        home();
        drawer("درباره فروشگاه");
        assertScreen(HtmlPagesShow.class);
        assertTrue(host.screen(), text("html").contains("فروشگاه نمونه از سال ۱۳۹۰ فعالیت می‌کند."));
        home();
        // With the server stopped, the next page load fails, and the app must switch to
        // NoInternet.
        ShopServer.shutdown();
        drawer("راهنمای خرید");
        assertScreen(NoInternet.class);
    }

    /** About shows the installed version; ContactUs refuses an empty message and sends a written one. */
    @Test
    public void aboutAndContactUs() throws Exception {
        startApp();
        drawer("درباره ما");
        // The version label must end with a space followed by the installed package's versionName,
        // read here through the package manager the same way.
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_META_DATA).versionName;
        assertTrue(host.screen(), text("version_text").endsWith(" " + version));
        home();
        drawer("تماس با ما");
        // Sending with nothing filled in shows the fill-message toast and keeps ContactUs open.
        host.click("register_suggest");
        assertEquals(app().getString(R.string.please_message_fill), ShadowToast.getTextOfLatestToast());
        assertScreen(ContactUs.class);
        host.type("user_name", "مریم");
        host.type("email", "maryam@example.com");
        host.type("suggest_message", "ارسال سریع‌تر باشد");
        // A full submission closes the screen back to MainActivity and the server holds exactly
        // one contact record. The stored message has the device model appended after the typed
        // text, so only its start and the model fragment are compared.
        host.click("register_suggest");
        assertEquals(app().getString(R.string.comment_saved), ShadowToast.getTextOfLatestToast());
        assertScreen(MainActivity.class);
        assertEquals(1, server.contacts().size());
        JSONObject sent = server.contacts().get(0);
        assertEquals("مریم", sent.getString("author"));
        assertEquals("maryam@example.com", sent.getString("email"));
        assertTrue(sent.getString("message").startsWith("ارسال سریع‌تر باشد"));
        assertTrue(sent.getString("message").contains("Phone Model: " + Build.MODEL + ","));
    }

    /** Stored messages that have not expired are listed; a tap opens the link and reports the message seen. */
    @Test
    public void messageCenterListsAndOpensMessages() {
        startApp();
        // Info slot 10 is read as an integer time base. One message expires 3600 after it and one
        // 3600 before it, so only the first may be listed.
        int now = Integer.parseInt(app().appDB.getInfoData(10));
        app().appDB.insertMessage("77", "حراج موبایل", "تخفیف ویژه شیائومی", "", "http://127.0.0.1:18080/product/2", now + 3600);
        app().appDB.insertMessage("78", "پیام کهنه", "گذشته", "", "http://127.0.0.1:18080/product/3", now - 3600);
        drawer("پیام‌ها");
        assertTrue(host.screen(), host.screen().contains("message: تخفیف ویژه شیائومی"));
        assertNull(host.screen(), host.find("پیام کهنه"));
        // Tapping the first row opens its link as the ProductPage for product 2 and must report
        // message 77 as seen to the server.
        host.item("message_rv", 0);
        assertScreen(ProductPage.class);
        assertEquals("گوشی شیائومی Redmi Note 9", text("fa_title"));
        assertFalse(server.seenBy("77").isEmpty());
    }

    /** The splash detects the phone's model through its WebView: the home rail and the phone-model dialog show it. */
    @Test
    public void theStartDetectsThePhoneModel() {
        // The model is set before startApp because the splash does the detection.
        ShadowBuild.setModel("SM-A515F");
        startApp();
        assertScreen(MainActivity.class);
        String screen = host.screen();
        // Cuts the screen dump from the rail's header text up to the next app_fa_name label, so
        // the checks see that rail only. If the header is missing, indexOf gives -1 and substring
        // throws.
        String rail = screen.substring(screen.indexOf("header_text: مناسب گوشی شما")).split("app_fa_name:")[0];
        assertTrue(screen, rail.contains("title: گوشی اپل iPhone 11") && !rail.contains("لپ‌تاپ"));
        drawer("مدل گوشی من");
        assertScreen(PhoneModelDialog.class);
        assertEquals("Samsung Galaxy A51", text("phone_name_txt"));
        // The detected model's image address is stored in info slot 27.
        assertEquals("http://127.0.0.1:18080/static/img/phones/a51.png", app().appDB.getInfoData(27));
    }
}
