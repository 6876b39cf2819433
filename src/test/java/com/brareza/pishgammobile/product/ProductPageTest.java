/*
 * Checks ProductPage, opened with the extras the app sends, against products held by the test shop
 * server. It covers prices and discount, stock state, the gallery, video and specification
 * screens, and unknown or unreachable products. It also covers the advanced theme with its wish
 * heart and variant sheet. Prices are compared as formatted Persian-digit text, so expected
 * strings carry their separators and unit.
 */
package com.brareza.pishgammobile.product;

import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.brareza.pishgammobile.ImageGallery;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.NoInternet;
import com.brareza.pishgammobile.PlayProductVideo;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.ProductsDetails;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.adapters.InfinitePagerAdapter;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductPageTest extends ShopperTest {

    @Test
    public void showsTitlePricesDescriptionAndRelatedProducts() throws Exception {
        startApp();
        product("1");
        assertEquals(productTitle("1"), text("fa_title"));
        assertEquals("SA-A۵۱", text("barcode"));
        // The off label equals (9,200,000 − 8,500,000) / 9,200,000 = 700,000 / 9,200,000 ≈ 0.076,
        // shown as 7.6%.
        assertEquals("۸,۵۰۰,۰۰۰ تومان", text("price_text"));
        assertEquals("۹,۲۰۰,۰۰۰", text("old_price_text"));
        assertEquals("۷.۶%", text("off_text"));
        assertTrue(text("html_text").contains("چهار دوربین"));
        assertEquals(app().getString(R.string.related_products_title), text("header_text"));
        assertTrue(host.screen().contains(productTitle("2")));
        // An in-stock product shows add_to_basket and no fab. Product 3 below is the reverse.
        assertTrue(host.find("add_to_basket").isShown());
        assertNull(host.find("fab"));
    }

    @Test
    public void discountShowsOnlyBesideAnOldPriceAndOutOfStockOffersTheAlert() throws Exception {
        startApp();
        product("2");
        assertEquals("۶,۲۰۰,۰۰۰ تومان", text("price_text"));
        // With no old price, the off label exists but is hidden, and the old price view is not
        // found.
        assertFalse(host.current().findViewById(R.id.off_text).isShown());
        assertNull(host.find("old_price_text"));
        product("3");
        assertNull(host.find("add_to_basket"));
        assertTrue(host.find("fab").isShown());
    }

    @Test
    public void galleryVideoAndSpecificationsOpenWithTheProductsData() throws Exception {
        startApp();
        product("1");
        host.click("image");
        assertScreen(ImageGallery.class);
        // The gallery gets the three image names in this order, and its adapter reports three real
        // pages.
        assertEquals(Arrays.asList("p1c.png", "p1b.png", "p1.png"), host.current().getIntent().getStringArrayListExtra("images"));
        assertEquals(3, ((InfinitePagerAdapter) ((ViewPager) host.find("pager")).getAdapter()).getRealCount());
        assertEquals(productTitle("1"), text("title"));
        host.back();

        host.click("play_video");
        assertScreen(PlayProductVideo.class);
        VideoView video = (VideoView) host.find("product_video");
        // The video screen plays the product's video file from the shop server, and the play
        // button is visible.
        assertEquals("http://127.0.0.1:18080/static/video/p1.mp4", shadowOf(video).getVideoURIString());
        assertTrue(host.find("play_button").isShown());
        host.back();

        host.click("details_button");
        assertScreen(ProductsDetails.class);
        String screen = host.screen();
        // The specifications screen must list a group heading, a field name and that field's
        // value.
        assertTrue(screen, screen.contains("مشخصات کلی") && screen.contains("ابعاد") && screen.contains("158.5 × 73.6 × 7.9 میلی‌متر"));
    }

    @Test
    public void anUnknownProductSaysSoAndClosesAndNoAnswerOffersARetry() throws Exception {
        startApp();
        // Product 99 is unknown: the page shows a not-found toast and closes, leaving MainActivity
        // in front.
        open(ProductPage.class, "uniqueId", "99", "productTitle", "");
        assertEquals("محصول مورد نظر یافت نشد", toast());
        assertScreen(MainActivity.class);

        // With the server down, product 7 opens NoInternet. The finally block relaunches the
        // server and reassigns server even if the assertion fails, so later steps and tests reach
        // a live instance.
        ShopServer.shutdown();
        try {
            product("7");
            assertScreen(NoInternet.class);
        } finally {
            server = ShopServer.launch();
        }
        // Retrying from NoInternet reopens ProductPage for product 7 with productStatus 0 in its
        // intent. The default of -1 would mean the extra was never set.
        host.click("btnAgainTry");
        assertScreen(ProductPage.class);
        assertEquals(productTitle("7"), text("fa_title"));
        assertEquals(0, host.current().getIntent().getIntExtra("productStatus", -1));
    }

    @Test
    public void advancedThemeShowsTheWishAndItsSheetAddsTheChosenVariant() throws Exception {
        startApp();
        // Switches the served config to the advanced theme and animated basket mode before the
        // page opens. Each replace matches only that exact attribute text; if it differs, the
        // config stays unchanged.
        app().dynamicConfigXml = app().dynamicConfigXml.replace("global_theme=\"normal\"", "global_theme=\"advanced\"")
                .replace("basket_mode=\"go_basket\"", "basket_mode=\"animation\"");
        signIn();
        // Adds product 1 to the wish list through the API, so the heart starts solid and a tap
        // removes the wish.
        api(app().getString(R.string.wish_product_url) + "?product_id=1", null);
        product("1");
        assertEquals("۸,۵۰۰,۰۰۰ تومان", text("price_text_top"));
        assertEquals(R.drawable.ic_heart_solid, shadowOf(((ImageButton) host.find("wish_product")).getDrawable()).getCreatedFromResId());
        host.click("wish_product");
        assertEquals(app().getString(R.string.product_delete_from_wish), toast());

        host.click("add_to_basket_top");
        assertEquals("۸,۵۰۰,۰۰۰ تومان", text("txt_price"));
        // Variant row 1 is out of stock, and row 2 is in stock at 8,700,000. Raising the count to
        // 2 gives 2 × 8,700,000 = 17,400,000, and the basket line then holds variant 103 with
        // count 2.
        host.item("model_rv", 1);
        assertEquals(app().getString(R.string.no_exist), text("txt_status"));
        host.item("model_rv", 2);
        assertEquals(app().getString(R.string.exist), text("txt_status"));
        assertEquals("۸,۷۰۰,۰۰۰ تومان", text("txt_price"));
        host.click("numeric_up_btn");
        assertEquals("۱۷,۴۰۰,۰۰۰ تومان", text("txt_price"));
        host.click("dialog_add_to_basket");
        assertEquals(app().getString(R.string.product_add_to_basket), toast());
        JSONObject line = api(app().getString(R.string.basket_url), null).getJSONArray("items").getJSONObject(0);
        assertEquals("103", line.getString("variant_id"));
        assertEquals("2", line.getString("count"));
    }
}
