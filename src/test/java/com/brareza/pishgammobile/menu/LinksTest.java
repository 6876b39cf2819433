/*
 * Tests how the app handles incoming links. Each link starts the splash with an ACTION_VIEW intent
 * through the host from MenuAppTest, and the test checks which screen opens or which intent leaves
 * the app. Site paths lead to product, category, article, page, brand and search screens, while
 * unknown paths and other hosts leave the app. Another test checks that the settings switches
 * persist and that they change where a link goes.
 */
package com.brareza.pishgammobile.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;

import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.Setting;
import com.brareza.pishgammobile.SplashActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class LinksTest extends MenuAppTest {

    /**
     * Base of the site links; paths under it are matched to app screens.
     */
    private static final String SITE = "http://127.0.0.1:18080";

    /** A link opened from outside the app (or from a running app), as Android hands it to the splash. */
    private void link(String address) {
        host.start(new Intent(app(), SplashActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(address)));
    }

    private Intent outside() {
        // Exactly one outgoing intent must have been recorded, with the current screen as the
        // failure message; removing it leaves the list empty for the next check.
        assertEquals(host.screen(), 1, host.external.size());
        return host.external.remove(0);
    }

    @Test
    public void deepLinkOpensItsProduct() {
        link(SITE + "/product/2");
        assertScreen(ProductPage.class);
        assertEquals("گوشی شیائومی Redmi Note 9", text("fa_title"));
    }

    /** Site links go by their page info to the matching screen; others to the browser. */
    @Test
    public void siteLinksRouteByPageType() {
        startApp();
        // Each row holds a path, the expected activity's simple name, and a text that must be
        // found on that screen.
        String[][] routes = {
                {"/category/1", "ShowCategory", "کالای دیجیتال"}, {"/category/11", "CategoryProducts", "گوشی شیائومی Redmi Note 9"},
                {"/article/102", "Article", "نگهداری از باتری لپ‌تاپ"}, {"/page/3", "HtmlPagesShow", "راهنمای خرید"},
                {"/brand/4", "CategoryProducts", "لپ‌تاپ ایسوس VivoBook 15"}, {"/search?q=Redmi", "CategoryProducts", "هدفون بی‌سیم شیائومی Redmi Buds"}};
        for (String[] route : routes) {
            link(SITE + route[0]);
            assertEquals(route[0] + "\n" + host.screen(), route[1], host.current().getClass().getSimpleName());
            assertNotNull(route[0] + "\n" + host.screen(), host.find(route[2]));
            // Each following link is opened from the home screen.
            home();
        }
        link(SITE + "/nowhere/1");
        // An unknown site path goes straight to the Chrome package with the link as its data.
        Intent tab = outside();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(Uri.parse(SITE + "/nowhere/1"), tab.getData());
        link("https://example.com/a");
        // A link to another host comes out wrapped, with the link held in the EXTRA_INTENT of the
        // outgoing intent.
        assertEquals(Uri.parse("https://example.com/a"), ((Intent) outside().getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    /** The switches are kept, and with the internal browser off a site link goes to the browser chooser. */
    @Test
    public void settingsAreKeptAndSteerLinks() {
        startApp();
        drawer("تنظیمات");
        // One click on each switch; after leaving and reopening settings, both must read
        // unchecked.
        host.click("internal_browser");
        host.click("get_notification");
        home();
        drawer("تنظیمات");
        assertScreen(Setting.class);
        assertFalse(((CompoundButton) host.find("internal_browser")).isChecked());
        assertFalse(((CompoundButton) host.find("get_notification")).isChecked());
        // The stored preference is checked too, with a default of true, so a missing key also
        // fails.
        assertFalse(app().getSharedPreferences(app().getString(R.string.preference_key), Context.MODE_PRIVATE).getBoolean("getNotification", true));
        home();
        link(SITE + "/nowhere/1");
        Intent chooser = outside();
        // With internal_browser off, the same unknown path that went to Chrome above now yields a
        // chooser wrapping the link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse(SITE + "/nowhere/1"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }
}
