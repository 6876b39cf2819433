/*
 * Shows one product screen: it downloads the product by id, fills in title, prices, description,
 * images, variants and related items, and lets the user wish-list, share, comment on or buy the
 * product. onCreate picks the layout from the theme config and starts LoadProduct and, when
 * enabled, LoadRelatedProducts; their onPostExecute steps fill the views on the UI thread, and
 * LoadProduct ends by calling prepareImages to build the image pager. The fields filled by
 * LoadProduct (listFields, listImages, variantsList, detailsList, productStatus) are shared with
 * the click handlers, so those handlers expect a finished load. Adding to the basket runs either
 * through the BasketDialog activity ("normal" theme) or through a bottom sheet driving
 * AddProductToBasket, and both end in SlideToAbove or the Cart screen. Wish changes go through
 * SetProductWish and come back in getWishStatus, with a login round trip first when nobody is
 * signed in.
 */
package com.brareza.pishgammobile;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.InfinitePagerAdapter;
import com.brareza.pishgammobile.adapters.ProductHorizontalAdapter;
import com.brareza.pishgammobile.adapters.ProductImageAdapter;
import com.brareza.pishgammobile.adapters.ProductModelAdapter;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customclasses.SetProductWish;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.CircleIndicator;
import com.brareza.pishgammobile.customviews.InfiniteViewPager;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.DetailsItem;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.brareza.pishgammobile.items.ProductHorizontalItem;
import com.brareza.pishgammobile.items.VariantItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GetPageInfo results for in-app links tapped in the description WebView, and
 * SetProductWish results for the heart button.
 */
public class ProductPage extends  AppBaseActivity implements GetPageInfo.GetInfo, SetProductWish.SetWish {

    /**
     * Overlay image loaded with the product thumb in LoadProduct and played by SlideToAbove as the
     * "flying to cart" animation.
     */
    ImageView animProductImage;
    /**
     * Filled from the "variants" array in LoadProduct; the bottom sheet preselects item 0, and
     * BasketDialog receives the whole list as a Serializable extra.
     */
    ArrayList<VariantItem> variantsList;
    InfiniteViewPager mPager;
    /**
     * Base URL that is prepended to every file name in listImages before an image is loaded.
     */
    String imagesURL = "";
    LinearLayout scrollLayout;
    ProductHorizontalAdapter horizontalAdapter;
    TypefacedTextView htmlTextView;
    WebView webHtmlText;
    /**
     * Read once in onCreate; when true the description goes into webHtmlText, otherwise into
     * htmlTextView.
     */
    boolean productHtmlInWebview;
    List<HashMap<String, String>> listOfWidgets;
    String pageTheme;
    ImageView productImage;
    ArrayList<DetailsItem> detailsList;
    /**
     * Stand-alone image drawn over the pager; it always gets the image of the current page so the
     * gallery transition has a matching view to return to.
     */
    ImageView transitionImageThumb;
    List<String> list;
    CircularProgressView progressView;
    String productUnit = "";
    /**
     * Set to true just before LoadRelatedProducts starts and reset to false in its onPostExecute,
     * whatever the result.
     */
    boolean loadingMore = false;
    /**
     * Decremented only when a related-products load fails and it is above 1, so it never drops
     * below 1.
     */
    int lastScrollingPage = 1;
    /**
     * False until the first non-empty related list has been inflated into scrollLayout; later
     * loads only notify the existing adapter.
     */
    boolean relatedViewsPlaced = false;
    /**
     * Toggled on every tap of continue_box; true means the description box is stretched to full
     * height.
     */
    boolean descriptionTextExpand = false;
    /**
     * Query fragment of the form "&variant_id=<id>" appended to the basket URL; it stays empty
     * when the product has no variants, because it is only set from a variant.
     */
    String variantIdQuery = "";
    /**
     * countBuy and quantity both track the count picked in the bottom sheet and are reset to 1
     * each time the sheet opens; countBuy multiplies the price and quantity goes into the request
     * URL.
     */
    int countBuy = 1;
    /**
     * Unit price of the selected variant, or of the product when there are no variants; the sheet
     * shows count * buyPrice.
     */
    long buyPrice = 0;
    int quantity = 1;
    /**
     * A new dialog and a new sheetView are built every time the sheet opens; AddProductToBasket
     * reads its progress view and button from sheetView.
     */
    BottomSheetDialog mBottomSheetDialog;
    View sheetView;
    private ArrayList<ProductHorizontalItem> horizontalList;
    /**
     * Request codes for startActivityForResult; onActivityResult checks the first two.
     */
    private final int REQ_CODE_BasketDialog = 1;
    private final int REQ_CODE_LoginAttemp = 2;
    /**
     * Used only for the shared-element gallery launch; the picked index comes back through
     * onActivityReenter, not onActivityResult.
     */
    private final int REQ_CODE_GALLERY_POSITION = 3;
    /**
     * Positional list built in LoadProduct: 0 title, 1 text (HTML), 2 price, 3 url, 4 thumb, 5
     * old_price, 6 product_status, 7 video, 8 image; everything else reads it by these indexes, so
     * the add order must not change.
     */
    ArrayList<String> listFields;
    /**
     * Main image first, then up to 20 gallery images; prepareImages reverses it in place before
     * handing it to the pager adapter.
     */
    ArrayList<String> listImages;
    /**
     * Parsed from listFields[6]; the value 1 shows the basket controls, and any other value hides
     * them and shows the alarm FAB instead.
     */
    private int productStatus;
    private DBHelper localDB = null;
    private String uniqueId;
    private String productTitle;
    private String wareHouseCode;
    /**
     * Non-null while a wish request is running, which stops a second request from starting;
     * getWishStatus sets it back to null.
     */
    SetProductWish mWishAsyncTask = null;
    /**
     * Read from the launching intent; it is stored here and not read again in this class.
     */
    boolean backToHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme config must be read before setContentView, because it decides which layout the
        // later findViewById calls search.
        super.onCreate(savedInstanceState);

        // Get activity layout and theme Style
        listOfWidgets = GC.getItemsConfig(ProductPage.this, "product_page");
        pageTheme = GC.getStringConfig(ProductPage.this, "global_config", "global_theme");
        // Only "normal" gets product_page; every other theme value, "advanced" included, gets
        // product_page2, and later code checks for "advanced" to handle the top basket box and top
        // prices.
        if (pageTheme.equalsIgnoreCase("normal")) {
            setContentView(R.layout.product_page);
        }
        else {
            setContentView(R.layout.product_page2);
        }
        // Shared DB handle taken from the application object; AddProductToBasket writes the basket
        // count and session through it.
        localDB = ((AppStarter)this.getApplication()).appDB;

        scrollLayout = (LinearLayout)findViewById(R.id.scrollLayout);

        productImage = (ImageView) findViewById(R.id.product_image);
        animProductImage = (ImageView) findViewById(R.id.anim_product_image);
        Intent intent = getIntent();
        backToHome = intent.getBooleanExtra("backToHome", false);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        // uniqueId is appended to every product, related, basket and wish request; productTitle
        // may be empty, in which case LoadProduct puts the downloaded title into the app bar.
        uniqueId = intent.getStringExtra("uniqueId");
        productTitle = intent.getStringExtra("productTitle");

        transitionImageThumb = (ImageView) findViewById(R.id.transition_thumb_image);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        // The default title is turned off and a custom appbar_title view is used instead, so the
        // title text can be replaced later by inflating a fresh view.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView titleTextView = (TextView) v.findViewById(R.id.title);
        titleTextView.setText(productTitle);
        actionBar.setCustomView(v);


        // The FAB starts the AlarmDialog screen for this product; LoadProduct only shows it when
        // productStatus is not 1.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        int fabColor = getResources().getColor(R.color.colorPrimary);
        // Alpha 1.0 keeps the primary color fully opaque for the FAB tint.
        int alphaFabColor = GC.getColorWithAlpha(fabColor, 1.0F);
        fab.setBackgroundTintList(ColorStateList.valueOf(alphaFabColor));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ProductPage.this, AlarmDialog.class);
                intent.putExtra("uniqueId", uniqueId);
                intent.putExtra("productTitle", productTitle);
                startActivity(intent);
            }
        });

        variantsList = new ArrayList<>();
        detailsList = new ArrayList<>();

        // For all themes
        htmlTextView = (TypefacedTextView)findViewById(R.id.html_text);
        webHtmlText = (WebView)findViewById(R.id.web_html_text);
        productHtmlInWebview = GC.getBoolConfig(this, "global_config", "product_html_in_webview");

        // Fill in the layout according to WebView technology
        if (productHtmlInWebview)
        {
            webHtmlText.setVisibility(View.VISIBLE);
        }
        else
        {
            htmlTextView.setVisibility(View.VISIBLE);
        }

        // The HTML built in LoadProduct includes a bootstrap.js script tag, which only runs with
        // JavaScript enabled.
        webHtmlText.getSettings().setJavaScriptEnabled(true);

        webHtmlText.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // If the URL within webview launches this APP then simulate its behavior
                GC.monitorLog("WebView Url: " + url);
                // Links under site_address, except those under site_static_folder, are resolved
                // in-app by GetPageInfo, whose result arrives in getPageInfoFinished; all other
                // links go to GC.gotoWebAddress.
                if (url.startsWith(getString(R.string.site_address))
                        && !url.startsWith(getString(R.string.site_static_folder))) {
                    new GetPageInfo(ProductPage.this).execute(url, "");
                }
                else {
                    GC.gotoWebAddress(url, ProductPage.this);
                }
                // Returning true tells the WebView not to load the URL itself, so a tapped link
                // never replaces the description.
                return true;
            }
        });

        String physicalUrl = getString(R.string.product_url);

        // Only the advanced theme with a signed-in user switches to product_url_if_wish; in every
        // case the product id is appended directly to the chosen URL.
        if (pageTheme.equalsIgnoreCase("advanced")) {
            AppStarter appStarter = (AppStarter)getApplication();
            if (appStarter.signIn) {
                physicalUrl = getString(R.string.product_url_if_wish);
            }
        }

        // The product load and the related-products load run as separate tasks, and each updates
        // its own part of the screen when it finishes.
        new LoadProduct().execute(physicalUrl + uniqueId);
        if (GC.getBoolConfig(this, "global_config", "related_products"))
        {
            horizontalList = new ArrayList<>();
            String link = getString(R.string.category_products_url);
            loadingMore = true;
            // Related items are fetched from the category products URL with "&relateto=" plus this
            // product id.
            new LoadRelatedProducts().execute(link + "&relateto=" + uniqueId);
        }

    }

    //########################################Set_Get Wish######################################################

    @Override
    public void getPageInfoFinished(PageInfoItem pageInfo) {
        // Called when GetPageInfo finishes for a link tapped in the description WebView, and opens
        // the matching page.
        GC.gotoPageByInfo(this, pageInfo);
    }

    @Override
    public void getWishStatus(boolean wished, String resultMessage, int errorCode, int request_id) {
        GC.monitorLog("wished: " + wished);
        ImageButton wishProductButton = (ImageButton) findViewById(R.id.wish_product);
        // An errorCode of -1 means the request worked; the heart icon and toast then follow the
        // returned wished flag, and otherwise the server message is shown.
        if(errorCode == -1) {
            if (wished) {
                wishProductButton.setImageResource(R.drawable.ic_heart_solid);
                GC.makeToast(ProductPage.this, getString(R.string.product_add_to_wish));
            } else {
                wishProductButton.setImageResource(R.drawable.ic_heart);
                GC.makeToast(ProductPage.this, getString(R.string.product_delete_from_wish));
            }
        } else {
            GC.makeToast(ProductPage.this, resultMessage);
        }

        // Cleared in every case so the heart button and the post-login path can start a new
        // request.
        mWishAsyncTask = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the BasketDialog result; RESULT_OK there means an item was added, so the user
        // is sent to the cart or shown the cart animation according to basket_mode.
        if (requestCode == REQ_CODE_BasketDialog) {
            if (resultCode == RESULT_OK) {
                String basketMode = GC.getStringConfig(this, "global_config", "basket_mode");
                if (basketMode.equalsIgnoreCase("go_basket")){
                    Intent basketPage = new Intent(ProductPage.this, Cart.class);
                    startActivity(basketPage);
                }
                else {
                    SlideToAbove();
                }
            }
        }
        else if (requestCode == REQ_CODE_LoginAttemp) {
            // Code 2 is the login result; after a successful login the wish toggle the user asked
            // for is sent right away, unless a wish request is already running.
            if (resultCode == RESULT_OK && mWishAsyncTask == null) {
                mWishAsyncTask = new SetProductWish(ProductPage.this, ProductPage.this);
                mWishAsyncTask.execute(getString(R.string.wish_product_url), uniqueId);
            }
        }
    }

    /**
     * Handed from onActivityReenter to onResume: currentPage holds the gallery index and
     * transitionBack says a return from the gallery is pending.
     */
    int currentPage = 0;
    boolean transitionBack = false;
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The gallery reports the last shown image as "currentImage"; -1 means it sent none,
            // and the pager is left untouched.
            int currentImage = data.getIntExtra("currentImage", -1);
            if (currentImage != -1) {
                // The pager is hidden and transitionImageThumb shows the returned image until
                // onResume moves the pager to that page and shows it again.
                mPager.setVisibility(View.INVISIBLE);

                // The index is used on listImages as it stands after the reverse in prepareImages,
                // which is the same list the gallery adapter received.
                String thumbUrl = imagesURL + listImages.get(currentImage);
                thumbUrl = GC.makeImageUrlByDeviceWidth(ProductPage.this, thumbUrl, 1);
                Picasso.with(ProductPage.this).load(thumbUrl).into(transitionImageThumb);

                currentPage = currentImage;
                transitionBack = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
            // Both basket icons are redrawn from the application basketCount every time the page
            // resumes; the top icon exists only in the advanced layout.
            ImageView alphaBasketIcon = (ImageView) findViewById(R.id.basket_icon);
            alphaBasketIcon.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) this.getApplication()).basketCount, R.drawable.ic_shopping_cart3));
            if (pageTheme.equalsIgnoreCase("advanced")) {
                ImageView basketIcon = (ImageView) findViewById(R.id.basket_icon_top);
                basketIcon.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) this.getApplication()).basketCount, R.drawable.ic_shopping_cart3));
            }
        signOperation();
        // Makes the system call onCreateOptionsMenu again, so the menu basket icon also gets the
        // current count.
        invalidateOptionsMenu();

        // mPager stays null until prepareImages has run, so a resume before the product has loaded
        // skips this step.
        if (mPager != null && transitionBack) {
            mPager.setCurrentItem(currentPage);
            mPager.setVisibility(View.VISIBLE);
            transitionBack = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }





    /**
     * Called once from LoadProduct's onPostExecute after listImages and imagesURL are set; it
     * sizes the pager, reverses the image list and attaches the infinite adapter.
     */
    private void prepareImages() {

            // count is taken before the reverse; reversing does not change the size.
            int count = listImages.size();
            mPager = (InfiniteViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // On each page change the thumbnail above the pager is reloaded with the image
                    // of the current item.
                    if (count > 0) {
                        String thumbUrl = imagesURL + listImages.get(mPager.getCurrentItem());
                        thumbUrl = GC.makeImageUrlByDeviceWidth(ProductPage.this, thumbUrl, 1);
                        Picasso.with(ProductPage.this).load(thumbUrl).into(transitionImageThumb);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            ViewGroup.LayoutParams params = mPager.getLayoutParams();
            // Height is width times normalImage[2], the y/x ratio stored by LoadProduct; for
            // example a 600x450 normal image gives 0.75, and a 1080 px wide pager gets 810 px.
            params.height = Math.round(mPager.getWidth() * ((AppStarter)getApplication()).normalImage[2]);
            mPager.setLayoutParams(params);

            // listImages starts with the main image, so after the reverse it is last; for [main,
            // a, b] the list becomes [b, a, main] and setCurrentItem(count - 1) = 2 opens on the
            // main image.
            Collections.reverse(listImages);
            if (count > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)transitionImageThumb.getLayoutParams();
                // The thumbnail gets the same height as the pager so it covers the same area.
                layoutParams.height = Math.round(mPager.getWidth() * ((AppStarter)getApplication()).normalImage[2]);
                transitionImageThumb.setLayoutParams(layoutParams);
                // With a single image its index is count - 1 = 0, the only entry, and the
                // thumbnail is loaded here directly.
                if (count == 1) {
                    String thumbUrl = imagesURL + listImages.get(count - 1);
                    thumbUrl = GC.makeImageUrlByDeviceWidth(ProductPage.this, thumbUrl, 1);
                    Picasso.with(ProductPage.this).load(thumbUrl).into(transitionImageThumb);
                }
            }

            ProductImageAdapter adapter = new ProductImageAdapter(this, listImages, imagesURL, productTitle, 1, new ProductImageAdapter.OnGalleryImageClickInterface() {

                @Override
                public void onGalleryItemClick(ImageView view, ArrayList<String> listImages, String imagesUrl, int imgPosition, String title) {
                    Intent intent = new Intent(ProductPage.this, ImageGallery.class);
                    intent.putExtra("images", listImages);
                    intent.putExtra("imagesUrl", imagesUrl);
                    intent.putExtra("imagePosition", imgPosition);
                    intent.putExtra("title", title);

                    // On Lollipop and above, with share_image_transition enabled, the gallery is
                    // started for a result with a shared-element animation, which is what brings
                    // its index back through onActivityReenter; otherwise it is a plain start and
                    // nothing comes back.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && GC.getBoolConfig(ProductPage.this, "global_config", "share_image_transition")) {

                        ActivityOptions options = ActivityOptions
                                .makeSceneTransitionAnimation(ProductPage.this, view, ViewCompat.getTransitionName(view));
                        ActivityCompat.startActivityForResult(ProductPage.this, intent, REQ_CODE_GALLERY_POSITION, options.toBundle());
                    }
                    else {
                        startActivity(intent);
                    }
                }
            });

            // The image adapter is wrapped in InfinitePagerAdapter before being set on the
            // InfiniteViewPager.
            InfinitePagerAdapter infinitePagerAdapter = new InfinitePagerAdapter(adapter);

            mPager.setAdapter(infinitePagerAdapter);
            mPager.setCurrentItem(count - 1);

            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
            // The indicator and its margin box are shown only with two or more images; with one or
            // none they stay as the layout defines them.
            if (count > 1) {
                LinearLayout indicatorBoxMarginer = (LinearLayout) findViewById(R.id.indicatorBoxMarginer);
                indicatorBoxMarginer.setVisibility(View.VISIBLE);
                indicator.setViewPager(mPager);
            }

    }

    /**
     * Handles clicks by view id; the basket and share cases read listFields, so they depend on a
     * finished LoadProduct.
     */
    public void manageClicks(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.continue_box:

                RelativeLayout htmlLayout = (RelativeLayout)findViewById(R.id.html_layout);
                // The flag flips first, and its new value decides the branch: true expands the
                // description, false collapses it back.
                descriptionTextExpand = !descriptionTextExpand;
                if (descriptionTextExpand) {
                    LinearLayout fadeBg = (LinearLayout) findViewById(R.id.fade_bg);
                    fadeBg.setVisibility(LinearLayout.GONE);

                    TypefacedTextView continueText = (TypefacedTextView)findViewById(R.id.continue_text);
                    continueText.setText(getString(R.string.close));

                    // Expanded state: full-height box, the fade overlay removed, "close" label,
                    // collapse arrow and a fully transparent continue_layout background.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    htmlLayout.setLayoutParams(layoutParams);

                    ImageView expandImg = (ImageView) findViewById(R.id.expand_text);
                    expandImg.setImageResource(R.drawable.ic_collapse_arrow);

                    // Update background of continue_layout
                    LinearLayout continueLayout = (LinearLayout) findViewById(R.id.continue_layout);
                    continueLayout.setBackgroundColor(Color.parseColor("#00000000"));
                }
                else {
                    LinearLayout fadeBg = (LinearLayout) findViewById(R.id.fade_bg);
                    fadeBg.setVisibility(LinearLayout.VISIBLE);

                    TypefacedTextView continueText = (TypefacedTextView)findViewById(R.id.continue_text);
                    continueText.setText(getString(R.string.continue_text));


                    // Collapsed state: the box goes back to the fixed product_html_layout height,
                    // with the fade overlay, the "continue" label, the expand arrow and the
                    // gradient background.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(getResources().getDimension(R.dimen.product_html_layout)));
                    htmlLayout.setLayoutParams(layoutParams);

                    ImageView expandImg = (ImageView) findViewById(R.id.expand_text);
                    expandImg.setImageResource(R.drawable.ic_expand_arrow);

                    // Update background of continue_layout
                    LinearLayout continueLayout = (LinearLayout) findViewById(R.id.continue_layout);
                    continueLayout.setBackgroundResource(R.drawable.vertical_text_gradient);
                }
                break;

            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.wish_product:

                boolean alreadySignIn = ((AppStarter)this.getApplication()).signIn;
                // Without a signed-in user the login screen is opened for REQ_CODE_LoginAttemp,
                // and onActivityResult then sends the wish request after a successful login.
                if (!alreadySignIn) {
                    String loginMethod = GC.getStringConfig(ProductPage.this, "global_config", "login_method");
                    Intent goLogin;
                    // login_method "normal_method" opens LoginActivity; any other value opens
                    // RecieveMobileCode.
                    if (loginMethod.equalsIgnoreCase("normal_method")) {
                        goLogin = new Intent(ProductPage.this, LoginActivity.class);
                        startActivityForResult(goLogin, REQ_CODE_LoginAttemp);
                    }
                    else {
                        goLogin = new Intent(ProductPage.this, RecieveMobileCode.class);
                        startActivityForResult(goLogin, REQ_CODE_LoginAttemp);
                    }
                }
                else if (mWishAsyncTask == null) {
                    mWishAsyncTask = new SetProductWish(ProductPage.this, ProductPage.this);
                    mWishAsyncTask.execute(getString(R.string.wish_product_url), uniqueId);
                }
                break;

            case R.id.share_product:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Shares listFields[3], the product url, as plain text through the system chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, listFields.get(3));
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;

            case R.id.basket_icon:
            case R.id.basket_icon_top:
                intent = new Intent(this, Cart.class);
                startActivity(intent);
                break;

            case R.id.comment_button:
                intent = new Intent(this, Comment.class);
                intent.putExtra("uniqueId", uniqueId);
                intent.putExtra("itemTitle", productTitle);
                startActivity(intent);
                break;

            case R.id.add_to_basket:
            case R.id.add_to_basket_top:
                // The "normal" theme adds to the basket through the BasketDialog activity, passing
                // variants, title, price (index 2), thumb (index 4) and unit; all other themes use
                // the in-page bottom sheet.
                if (pageTheme.equalsIgnoreCase("normal")) {
                    Intent basketIntent = new Intent(this, BasketDialog.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("variantsList", variantsList);
                    basketIntent.putExtra("uniqueId", uniqueId);
                    basketIntent.putExtras(extras);
                    basketIntent.putExtra("product_title", listFields.get(0));
                    basketIntent.putExtra("product_price", listFields.get(2));
                    basketIntent.putExtra("product_thumb_theme1", listFields.get(4));
                    basketIntent.putExtra("product_unit", productUnit);
                    startActivityForResult(basketIntent, REQ_CODE_BasketDialog);
                }
                else {
                    showBottomSheetDialog();
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }


    /**
     * After an item is added, plays cart_anim on animProductImage only when basket_frame is
     * visible and refreshes the basket icon when the animation ends; when the frame is hidden the
     * icon is refreshed at once.
     */
    public void SlideToAbove() {

        View view = findViewById(R.id.basket_frame);

        if (view.getVisibility() == View.VISIBLE) {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.cart_anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The overlay is shown only for the length of the animation and hidden again in
                // onAnimationEnd.
                animProductImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animProductImage.setVisibility(View.GONE);
                updateBasketIcon();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animProductImage.startAnimation(anim);
        }
        else {
            updateBasketIcon();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The menu basket icon is built with the current basketCount every time the menu is
        // created, which onResume and updateBasketIcon trigger through invalidateOptionsMenu.
        MenuItem item = menu.findItem(R.id.basketAction);
        Drawable newIcon = GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) this.getApplication()).basketCount, R.drawable.ic_shopping_cart2);
        item.setIcon(newIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.searchAction) {
            Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
            startActivity(searchIntent);
        }
        else if (id == R.id.basketAction) {
            Intent basketPage = new Intent(this, Cart.class);
            startActivity(basketPage);
        }
        // Search and basket open their screens and then still fall through to the superclass,
        // which handles the remaining items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the basket icons with the current basketCount, plays basket_anim on them, shows the
     * "added to basket" toast and refreshes the menu icon.
     */
    private void updateBasketIcon()
    {
        ImageView alphaBasketIcon = (ImageView)findViewById(R.id.basket_icon);
        alphaBasketIcon.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) this.getApplication()).basketCount, R.drawable.ic_shopping_cart3));
        Animation basketAnim = AnimationUtils.loadAnimation(this, R.anim.basket_anim);

        alphaBasketIcon.startAnimation(basketAnim);
        if (pageTheme.equalsIgnoreCase("advanced")) {
            ImageView basketIcon = (ImageView)findViewById(R.id.basket_icon_top);
            basketIcon.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) this.getApplication()).basketCount, R.drawable.ic_shopping_cart3));
            // The same Animation object is started on both icons, so both play it together.
            basketIcon.startAnimation(basketAnim);
        }

        GC.makeToast(ProductPage.this, getString(R.string.product_add_to_basket));
        invalidateOptionsMenu();
    }

    /**
     * Opens the basket bottom sheet; the count and price start from scratch each time, and variant
     * and count choices are kept in fields that AddProductToBasket reads.
     */
    private void showBottomSheetDialog() {
        quantity = 1;
        countBuy = 1;
        buyPrice = 0;

        mBottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        sheetView = getLayoutInflater().inflate(R.layout.basket_dialog2, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();

        ImageView productImageDialog = (ImageView) sheetView.findViewById(R.id.product_image);
        String thumbResource = listFields.get(4);
        // An empty thumb (listFields[4]) leaves the product image as the layout defines it.
        if(!thumbResource.isEmpty()) {
            Picasso.with(ProductPage.this).load(thumbResource).placeholder(R.drawable.placeholder).into(productImageDialog);
        }

        TextView productTitleView = ((TextView)sheetView.findViewById(R.id.product_title));
        productTitleView.setText(productTitle);

        final TextView countItem = (TextView)sheetView.findViewById(R.id.count);
        countItem.setText(GC.toPersianNumber("1"));

        final TextView priceTextView = (TextView)sheetView.findViewById(R.id.txt_price);
        final TextView statusTextView = (TextView)sheetView.findViewById(R.id.txt_status);
        // With variants, the first one is preselected: its id goes into variantIdQuery and its
        // price into buyPrice; for price "120000" and countBuy 1 the sheet shows 120000.
        if (variantsList.size() > 0) {
            variantIdQuery = "&variant_id=" + variantsList.get(0).getUniqueId();
            VariantItem variant = variantsList.get(0);
            Long productPrice = Long.parseLong(variant.getPrice());
            priceTextView.setText(GC.toPersianMoney(String.valueOf(countBuy * productPrice)) + " " + getString(R.string.toman));
            buyPrice = Long.parseLong(variant.getPrice());

            RecyclerView modelsList = (RecyclerView) sheetView.findViewById(R.id.model_rv);
            modelsList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            modelsList.setAdapter(new ProductModelAdapter(variantsList, ProductPage.this, new ProductModelAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(VariantItem variant) {
                    variantIdQuery = "&variant_id=" + variant.getUniqueId();
                    statusTextView.setText(variant.getStatus() ? getString(R.string.exist) : getString(R.string.no_exist));

                    Long productPrice = countBuy * Long.parseLong(variant.getPrice());
                    priceTextView.setText(GC.toPersianMoney(String.valueOf(productPrice)) + " " + getString(R.string.toman));
                    buyPrice = Long.parseLong(variant.getPrice());
                }
            }));

        }
        else {
            (sheetView.findViewById(R.id.get_model_layout)).setVisibility(View.GONE);
            (sheetView.findViewById(R.id.status_label)).setVisibility(View.GONE);
            // Without variants the model picker and status rows are hidden and the product price
            // (listFields[2]) is the unit price, with variantIdQuery left empty.
            statusTextView.setVisibility(View.GONE);
            String productPrice = listFields.get(2);
            priceTextView.setText(GC.toPersianMoney(productPrice) + " " + getString(R.string.toman));
            buyPrice = Long.parseLong(productPrice);
        }

        (sheetView.findViewById(R.id.dialog_add_to_basket)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled until AddProductToBasket's onPostExecute enables it
                // again, so repeated taps do not start parallel adds.
                v.setEnabled(false);
                // Passes the base URL with "?add=", the product id and the variant fragment; the
                // task adds "&quantity=" itself.
                new AddProductToBasket().execute(getString(R.string.basket_url) + "?add=", uniqueId, variantIdQuery);
            }
        });

        ImageButton numericUpButton = (ImageButton) sheetView.findViewById(R.id.numeric_up_btn);
        numericUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increment: the shown count goes up by one and the price becomes count *
                // buyPrice; with buyPrice 25000, going from 2 to 3 shows 75000.
                int count = Integer.parseInt(countItem.getText().toString()) + 1;
                quantity = quantity + 1;
                countBuy = count;
                TextView priceTextView = (TextView)sheetView.findViewById(R.id.txt_price);
                priceTextView.setText(GC.toPersianMoney(String.valueOf(count * buyPrice)) + " " + getString(R.string.toman));

                countItem.setText(GC.toPersianNumber(String.valueOf(count)));

            }
        });

        ImageButton numericDownButton = (ImageButton) sheetView.findViewById(R.id.numeric_down_btn);
        numericDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = Integer.parseInt(countItem.getText().toString());
                // Decrement stops at 1, so the count and quantity never go below one.
                if (count > 1) {
                    count--;
                    quantity = quantity - 1;
                    countBuy = count;
                    TextView priceTextView = (TextView)sheetView.findViewById(R.id.txt_price);
                    priceTextView.setText(GC.toPersianMoney(String.valueOf(count * buyPrice)) + " " + getString(R.string.toman));

                    countItem.setText(GC.toPersianNumber(String.valueOf(count)));
                }

            }
        });

    }

    /**
     * Sends one add-to-basket request; its params are kept in fields so the errorCode 4 path can
     * start an identical request again.
     */
    class AddProductToBasket extends AsyncTask<String, String, Boolean>
    {
        /**
         * Stays -1 when the response was null or could not be parsed, which onPostExecute reports
         * as no internet connection; any other value comes from the server.
         */
        private int errorCode = -1;
        private String errorString = "";
        String basketUrl;
        String productUniqueId;
        String variantIdQuery;
        String deviceUID;
        CircularProgressView addToBasketProgressView;

        @Override
        protected void onPreExecute()
        {
            // The progress view lives in the current sheetView, so this task belongs to the sheet
            // opened last.
            addToBasketProgressView = (CircularProgressView) sheetView.findViewById(R.id.progress_view);
            addToBasketProgressView.setColor(getResources().getColor(R.color.colorPrimary));

            addToBasketProgressView.setVisibility(View.VISIBLE);
            addToBasketProgressView.startAnimation();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            basketUrl = params[0];
            productUniqueId = params[1];
            variantIdQuery = params[2];
            // URL = basketUrl + id + variantIdQuery + "&quantity=" + quantity, e.g. "...?add=" +
            // "12" + "&variant_id=7" + "&quantity=2", then passed through GC.addUidToAddress and
            // GC.makeFullAddress together with the stored basketSession.
            String physicalUrl = GC.makeFullAddress(
                    GC.addUidToAddress(ProductPage.this,
                            basketUrl + productUniqueId + variantIdQuery + "&quantity=" + quantity, "&") ,
                    ((AppStarter)getApplication()).basketSession,
                    getApplicationContext());

            GC.monitorLog(physicalUrl);
            JSONObject object = new WebRequest1().makeWebServiceCall(getApplicationContext(), physicalUrl, "GET");

            // A null response returns false without setting errorCode, which leads to the
            // connection-error message.
            if (object == null)
            {
                return false;
            }

            try
            {
                String error = object.getString("error");
                // Success is signalled by the literal string "null" in "error"; any other text
                // takes the error path with the server's error_code and message.
                if (!error.equalsIgnoreCase("null"))
                {
                    errorCode = object.getInt("error_code");//Error code == 4 -> ReAddToBasket
                    errorString = object.getString("error");
                    return false;
                }
                else
                {
                    ((AppStarter) getApplication()).basketCount = object.getInt("count");
                    // The count is saved both in the application object and in localDB; the
                    // returned uid is kept for onPostExecute, which stores it once in preferences.
                    deviceUID = object.getString("uid");
                    localDB.updateInfo(15, "basketCount", String.valueOf(((AppStarter)getApplication()).basketCount));

                    String newBasketSession = object.getString("session_id");
                    // The session is saved only when none is stored yet or the server returned a
                    // different one (compared ignoring case), which avoids a DB write when nothing
                    // changed.
                    if (((AppStarter)getApplication()).basketSession.isEmpty()
                            || !((AppStarter)getApplication()).basketSession.equalsIgnoreCase(newBasketSession)) {
                        ((AppStarter) getApplication()).basketSession = newBasketSession;
                        localDB.updateInfo(14, "basketSession",
                                ((AppStarter)getApplication()).basketSession);
                    }
                }
            }
            catch (JSONException e)
            {
                // A missing or mistyped field lands here and returns false with errorCode still
                // -1.
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean status)
        {
            // Runs on the UI thread, so the runOnUiThread call below runs its Runnable straight
            // away.
            addToBasketProgressView.stopAnimation();
            addToBasketProgressView.setVisibility(View.INVISIBLE);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if (status) {
                        SharedPreferences userInfo = ProductPage.this.getSharedPreferences(getString(R.string.preference_key), ProductPage.MODE_PRIVATE);
                        String userInfoUid = userInfo.getString("uid", null);

                        // The server uid is stored in preferences only when no uid is saved yet;
                        // commit writes it synchronously before the flow goes on.
                        if (userInfoUid == null) {
                            SharedPreferences.Editor editor = userInfo.edit();
                            editor.putString("uid", deviceUID);
                            editor.commit();

                            GC.monitorLog("uid SAved!!!");
                        }
                        ((AppStarter)getApplication()).changeBasket = true;
                        mBottomSheetDialog.dismiss();

                        String basketMode = GC.getStringConfig(ProductPage.this, "global_config", "basket_mode");
                        if (basketMode.equalsIgnoreCase("go_basket")){
                            Intent goBasket = new Intent(ProductPage.this, Cart.class);
                            startActivity(goBasket);
                        }
                        else {
                            SlideToAbove();
                        }
                    }
                    else {
                        // For errorCode 4 the stored session and count are reset to empty and 0,
                        // both in memory and in localDB, and the same request is sent again as a
                        // new task, so the URL is rebuilt with the empty session.
                        if (errorCode == 4)//4 ReAdd to Basket
                        {
                            ((AppStarter)getApplication()).basketSession = "";
                            ((AppStarter)getApplication()).basketCount = 0;

                            localDB.updateInfo(15, "basketCount", "0");
                            localDB.updateInfo(14, "basketSession", "");

                            AddProductToBasket addProductToBasket = new AddProductToBasket();
                            addProductToBasket.execute(basketUrl, productUniqueId, variantIdQuery);
                        }
                        else if (errorCode != -1)
                        {
                            // Any other server error shows its message; errorCode -1 means no
                            // usable response, shown as no internet connection.
                            GC.makeToast(getApplicationContext(), errorString);
                        }
                        else
                        {
                            GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
                        }

                    }
                    // The add button is enabled again on every outcome, including after the sheet
                    // was dismissed, except while the error 4 retry runs; its own end enables it.
                    if (status || errorCode != 4)
                        sheetView.findViewById(R.id.dialog_add_to_basket).setEnabled(true);
                }
            });
        }
    }

    /**
     * Fetches related products and appends them to horizontalList, which the horizontal adapter
     * reads directly.
     */
    class LoadRelatedProducts extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject json;
            WebRequest1 request = new WebRequest1();
            String link = params[0];
            // Built with an empty session argument, unlike the basket request.
            String physicalUrl = GC.makeFullAddress(link, "", getApplicationContext());
            GC.monitorLog(physicalUrl);
            json = request.makeWebServiceCall(getApplicationContext(), physicalUrl, "GET");
            if (json == null) {
                return false;
            }
            try {
                JSONArray dataReturn = json.getJSONArray("items");
                // Each item needs all six fields; if one is missing the loop stops with false, but
                // items already added stay in horizontalList.
                for (int i = 0; i < dataReturn.length(); i++) {
                    JSONObject attr = dataReturn.getJSONObject(i);
                    ProductHorizontalItem item = new ProductHorizontalItem();
                    item.setImageUrl(attr.getString("thumb"));
                    item.setTitle(attr.getString("title"));
                    item.setPrice(attr.getString("price"));
                    item.setOldPrice(attr.getString("old_price"));
                    item.setUniqueId(attr.getString("id"));
                    item.setProductStatus(attr.getInt("product_status"));
                    horizontalList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void onPostExecute(final Boolean status) {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (status) {
                        // An empty result places nothing, so no related section appears.
                        if (horizontalList.size() > 0) {

                            // The first non-empty load inflates the layout named by
                            // related_product_theme, sets the header, hides the "full list" link
                            // and adds widget_box to the end of scrollLayout.
                            if (!relatedViewsPlaced) {
                                relatedViewsPlaced = true;
                                String itemTheme = GC.getStringConfig(ProductPage.this, "global_config", "related_product_items_theme");
                                int layout = GC.getXmlIdByTheme(GC.getStringConfig(ProductPage.this, "global_config", "related_product_theme"));
                                LayoutInflater inflater = LayoutInflater.from(ProductPage.this);
                                View view = inflater.inflate(layout, null, false);
                                LinearLayout widgetBox = (LinearLayout) view.findViewById(R.id.widget_box);
                                TypefacedTextView headerText = (TypefacedTextView) view.findViewById(R.id.header_text);
                                headerText.setText(getString(R.string.related_products_title));

                                scrollLayout.addView(widgetBox);
                                View showFullList = view.findViewById(R.id.full_list);
                                showFullList.setVisibility(View.GONE);

                                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.infinity_rv);

                                WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(ProductPage.this, LinearLayoutManager.HORIZONTAL, false);

                                // Below API 16 the horizontal list is laid out in reverse.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    layoutManager.setReverseLayout(true);
                                }
                                recyclerView.setLayoutManager(layoutManager);
                                // Tapping a related item opens a new ProductPage with that item's
                                // id and title, stacked above this one.
                                horizontalAdapter = new ProductHorizontalAdapter(horizontalList, ProductPage.this, itemTheme, new ProductHorizontalAdapter.OnThumbClickInterface() {
                                    @Override
                                    public void onThumbClickListener(String uniqueId, String productTitle, ImageView clickedView) {
                                        Intent productPage = new Intent(ProductPage.this, ProductPage.class);
                                        productPage.putExtra("uniqueId", uniqueId);
                                        productPage.putExtra("productTitle", productTitle);
                                        ProductPage.this.startActivity(productPage);
                                    }
                                }, true);

                                recyclerView.setAdapter(horizontalAdapter);

                            }
                            else {
                                // Later loads only notify the existing adapter, because the list
                                // object it reads has already grown.
                                horizontalAdapter.notifyItemInserted(horizontalList.size() - 1);
                                horizontalAdapter.notifyDataSetChanged();
                            }
                            }
                        }
                    else {
                        // On failure the page counter steps back so the same page can be asked for
                        // again, but never below 1.
                        if (lastScrollingPage > 1) {
                            lastScrollingPage--;
                        }
                    }
                    // Reset in every case so another related load may start.
                    loadingMore = false;
                }
            });
        }
    }

    /**
     * Downloads the product and fills the shared fields in the background, then fills the views
     * and calls prepareImages on the UI thread.
     */
    class LoadProduct extends AsyncTask<String, Void, Boolean> {

            /**
             * -1 means no server error; together with a false result that shows the NoInternet
             * screen, while any other value shows errorString and closes the page.
             */
            private int errorCode = -1;
            private String errorString = "";
            /**
             * Set only when the response carries a boolean "wished"; otherwise the heart keeps its
             * default icon.
             */
            boolean productWishStatus = false;
            TextView titleField;
            TextView priceField;
            TextView oldPriceField;

            @Override
            protected void onPreExecute() {
                // The page-wide progress view runs until onPostExecute hides it, whatever the
                // result.
                progressView.startAnimation();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {

                String url = params[0];
                JSONObject json;

                String physicalUrl = GC.makeFullAddress(url, "", getApplicationContext());
                GC.monitorLog(physicalUrl);
                WebRequest1 request = new WebRequest1();
                json = request.makeWebServiceCall(getApplicationContext(), physicalUrl, "GET");

                if (json == null) {
                    return false;
                }

                try {
                    // An integer "error_code" always means failure with the server message; when
                    // it is missing the inner check treats any "error" other than the text "null"
                    // as not found (code 100), and a missing "error" lets parsing go on.
                    try {
                        errorCode = json.getInt("error_code");
                        errorString = json.getString("error");
                        return false;
                    } catch (Exception e) {
                        try {
                            String error = json.getString("error");
                            if (!error.equalsIgnoreCase("null")) {
                                errorCode = 100;
                                errorString = getString(R.string.product_not_found);
                                return false;
                            }
                        } catch (Exception e1) {
                        }

                    }

                    // Only this read and the ones after it inside the outer try end the load with
                    // false on failure.
                    JSONArray dataReturn = json.getJSONArray("items");

                    try {
                        // The normal-image ratio is set once per process, when normalImage[0] is
                        // still 0: [2] = y/x, e.g. x 600 and y 450 give 0.75, and x not above 0
                        // gives 1; any failure here is ignored and the old values stay.
                        if (((AppStarter) getApplication()).normalImage[0] == 0) {
                            JSONObject dimension = json.getJSONObject("dimension");
                            JSONObject normalDimension = dimension.getJSONObject("normal");
                            ((AppStarter) getApplication()).normalImage[0] = normalDimension.getInt("x");
                            ((AppStarter) getApplication()).normalImage[1] = normalDimension.getInt("y");

                            if (((AppStarter) getApplication()).normalImage[0] > 0) {
                                ((AppStarter) getApplication()).normalImage[2] = ((AppStarter) getApplication()).normalImage[1] / ((AppStarter) getApplication()).normalImage[0];
                            } else {
                                ((AppStarter) getApplication()).normalImage[2] = 1;
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // Same single initialisation for the thumb size and its y/x ratio, read
                        // from "dimension.thumb".
                        if (((AppStarter) getApplication()).thumbImage[0] == 0) {
                            JSONObject dimension = json.getJSONObject("dimension");
                            JSONObject thumbDimension = dimension.getJSONObject("thumb");
                            ((AppStarter) getApplication()).thumbImage[0] = thumbDimension.getInt("x");
                            ((AppStarter) getApplication()).thumbImage[1] = thumbDimension.getInt("y");

                            if (((AppStarter) getApplication()).thumbImage[0] > 0) {
                                ((AppStarter) getApplication()).thumbImage[2] = ((AppStarter) getApplication()).thumbImage[1] / ((AppStarter) getApplication()).thumbImage[0];
                            } else {
                                ((AppStarter) getApplication()).thumbImage[2] = 1;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Only the first entry of "items" is used as the product.
                    JSONObject item = dataReturn.getJSONObject(0);
                    JSONArray images = item.getJSONArray("images");
                    JSONArray attributesArray = item.getJSONArray("attributes");
                    // Each attribute becomes a DetailsItem; a non-empty detailsList later shows
                    // the details button.
                    if (attributesArray != null && attributesArray.length() > 0) {
                        for (int i = 0; i < attributesArray.length(); i++) {
                            JSONObject attribute = attributesArray.getJSONObject(i);

                            DetailsItem detailsItem = new DetailsItem();
                            detailsItem.setLabel(attribute.getString("label"));
                            detailsItem.setOrder(attribute.getString("order"));
                            detailsItem.setType(attribute.getString("type"));
                            detailsItem.setValue(attribute.getString("value"));
                            detailsList.add(detailsItem);
                        }
                    }


                    // Variants feed both the BasketDialog extra and the bottom sheet picker.
                    JSONArray variants = item.getJSONArray("variants");
                    if (variants != null && variants.length() > 0) {
                        for (int i = 0; i < variants.length(); i++) {
                            JSONObject variant = variants.getJSONObject(i);

                            VariantItem variantItem = new VariantItem();
                            variantItem.setUniqueId(variant.getString("id"));
                            variantItem.setOldPrice(variant.getString("old_price"));
                            variantItem.setPrice(variant.getString("price"));
                            variantItem.setStatus(variant.getBoolean("status"));
                            variantItem.setTitle(variant.getString("title"));
                            variantsList.add(variantItem);
                        }
                    }

                    // The add order here sets the indexes every other method uses, so new fields
                    // must go at the end.
                    listFields = new ArrayList<>();
                    listFields.add(item.getString("title"));
                    listFields.add(item.getString("text"));
                    listFields.add(item.getString("price"));
                    listFields.add(item.getString("url"));
                    listFields.add(item.getString("thumb"));
                    listFields.add(item.getString("old_price"));
                    listFields.add(item.getString("product_status"));
                    listFields.add(item.getString("video"));
                    // The warehouse code is kept outside listFields and shown in the barcode view.
                    wareHouseCode = item.getString("warehouse_code");

                    String image = item.getString("image");
                    listFields.add(image);

                    // product_status is stored as a string in listFields[6] and parsed into
                    // productStatus for the basket and FAB decisions.
                    productStatus = Integer.parseInt(listFields.get(6));

                    // "unit" is optional; when it is missing productUnit stays "", and that is
                    // what BasketDialog receives.
                    try {
                        productUnit = item.getString("unit");
                    } catch (Exception e) {

                    }

                    try {
                        productWishStatus = item.getBoolean("wished");
                    } catch (Exception e) {
                    }
                    // Image names are joined to this prefix later, in prepareImages,
                    // onActivityReenter and the adapters.
                    imagesURL = item.getString("image_url");
                    listImages = new ArrayList<>();
                    // The main image goes first so that, after the reverse in prepareImages, it
                    // ends up last and is shown first.
                    if (image != null)
                        listImages.add(image);
                    // At most 20 gallery images are read, and any equal to the main image
                    // (ignoring case) is skipped; image "a.jpg" with images [a.jpg, b.jpg] gives
                    // [a.jpg, b.jpg] and not a duplicate.
                    int max = 20;
                    if (images.length() < 20) {
                        max = images.length();
                    }
                    for (int i = 0; i < max; i++) {
                        JSONObject productImages = images.getJSONObject(i);
                        String currentImage = productImages.getString("image");
                        if (!image.equalsIgnoreCase(currentImage))
                            listImages.add(currentImage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            protected void onPostExecute(Boolean status) {
                // The progress view is hidden before the result is checked, so it disappears on
                // failure too.
                progressView.setVisibility(View.GONE);
                progressView.stopAnimation();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (status) {

                            //Fill in the view elements
                            if (productWishStatus) {
                                ImageButton wishButton = (ImageButton) findViewById(R.id.wish_product);
                                // The wish button is checked for null before use, since not every
                                // layout is guaranteed to contain it.
                                if (wishButton != null)
                                    wishButton.setImageResource(R.drawable.ic_heart_solid);
                            }

                            TypefacedTextView warehouse = (TypefacedTextView) findViewById(R.id.barcode);
                            warehouse.setText(GC.toPersianNumber(wareHouseCode));

                            // Display Basket section according to specified theme
                            if (productStatus == 1) {
                                if (!pageTheme.equalsIgnoreCase("advanced")) {
                                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.basket_frame);
                                    layout.setVisibility(View.VISIBLE);
                                }
                                else {
                                    View basketCommandTop = findViewById(R.id.basket_frame_box_top);
                                    basketCommandTop.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                scrollLayout.setPadding(0,0,0,0);
                                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                                fab.show();
                            }

                            titleField = (TextView) findViewById(R.id.fa_title);
                            titleField.setText(listFields.get(0));

                            // Set productTitle appbar
                            if (productTitle.isEmpty()) {
                                productTitle = listFields.get(0);
                                ActionBar actionBar = getSupportActionBar();
                                LayoutInflater inflator = LayoutInflater.from(ProductPage.this);
                                View v = inflator.inflate(R.layout.appbar_title, null);
                                TextView titleTextView = (TextView) v.findViewById(R.id.title);
                                titleTextView.setText(productTitle);
                                actionBar.setCustomView(v);
                            }

                            // The literal string "null" in listFields[7] means no video; any other
                            // value shows the play button, which opens PlayProductVideo with that
                            // address.
                            if (!listFields.get(7).equalsIgnoreCase("null")) {

                                // Set video Play listener
                                ImageButton videoButton = (ImageButton) findViewById(R.id.play_video);
                                videoButton.setVisibility(View.VISIBLE);
                                videoButton.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(ProductPage.this, PlayProductVideo.class);
                                                intent.putExtra("productTitle", listFields.get(0));
                                                intent.putExtra("videoAddress", listFields.get(7));
                                                startActivity(intent);
                                            }
                                        }
                                );
                            }

                            // Fill in HTML content according to WebView technology
                            if (listFields.get(1).isEmpty()) {
                                htmlTextView.setVisibility(View.GONE);
                                webHtmlText.setVisibility(View.GONE);
                            }
                            else if (productHtmlInWebview) {
                                String htmlText = listFields.get(1);

                                // The base URL points at the app's assets folder, so the relative
                                // bootstrap.js, global.css and theme.css links are loaded from the
                                // APK around the product HTML.
                                webHtmlText.loadDataWithBaseURL("file:///android_asset/", "<HTML ><HEAD><script type=\"text/javascript\" src=\"bootstrap.js\"></script><LINK href=\"global.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
                                                "<LINK href=\"theme.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><BODY>"
                                        + htmlText + "</BODY></HTML>", "text/html", "utf-8", null);
                            }
                            else {
                                htmlTextView.setTextViewHTML(listFields.get(1));
                            }



                            // Discount percent = (old - price) / old * 100, shown with one
                            // decimal; for price 80000 and old price 100000 that is 20000 / 100000
                            // * 100 = "20.0%", and nothing is shown unless both values are above
                            // 0.
                            int price = Integer.parseInt(listFields.get(2));
                            int oldPrice = Integer.parseInt(listFields.get(5));
                            if (price > 0 && oldPrice > 0) {
                                TypefacedTextView offText = (TypefacedTextView) findViewById(R.id.off_text);
                                float diff = oldPrice - price;
                                diff = diff / oldPrice * 100;
                                String discountText = String.format("%.1f", diff);
                                offText.setText(GC.toPersianNumber(discountText)  + "%");
                                offText.setVisibility(View.VISIBLE);
                            }

                            priceField = (TextView) findViewById(R.id.price_text);
                            oldPriceField = (TextView) findViewById(R.id.old_price_text);
                            priceField.setText(GC.toPersianMoney(listFields.get(2)) + " " + getString(R.string.toman));
                            // The old price is drawn struck through by adding
                            // STRIKE_THRU_TEXT_FLAG to the existing paint flags.
                            oldPriceField.setPaintFlags(oldPriceField.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            // The advanced layout repeats the price pair at the top; its old price
                            // follows the same rule of hiding when old_price is 0.
                            if (pageTheme.equalsIgnoreCase("advanced")) {
                                TypefacedTextView priceFieldTop = (TypefacedTextView) findViewById(R.id.price_text_top);
                                TypefacedTextView oldPriceFieldTop = (TypefacedTextView) findViewById(R.id.old_price_top);
                                priceFieldTop.setText(GC.toPersianMoney(listFields.get(2)) + " " + getString(R.string.toman));
                                oldPriceFieldTop.setPaintFlags(oldPriceField.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                if (Math.abs(Integer.parseInt(listFields.get(5))) > 0) {
                                    oldPriceFieldTop.setText(GC.toPersianMoney(listFields.get(5)));
                                }
                                else {
                                    oldPriceFieldTop.setVisibility(View.GONE);
                                }
                            }

                            // An old price of 0 hides the old-price view instead of showing a
                            // struck-through zero.
                            if (Math.abs(Integer.parseInt(listFields.get(5))) > 0) {
                                oldPriceField.setText(GC.toPersianMoney(listFields.get(5)));
                            } else {
                                oldPriceField.setVisibility(View.GONE);
                            }

                            // Display Details section
                            if (detailsList.size() > 0) {
                                View detailsCard = findViewById(R.id.cv_details_button);
                                if (detailsCard != null) {
                                    detailsCard.setVisibility(View.VISIBLE);
                                }

                                View detailsButton = findViewById(R.id.details_button);
                                detailsButton.setVisibility(View.VISIBLE);
                                detailsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ProductPage.this, ProductsDetails.class);
                                        Bundle extras = new Bundle();
                                        extras.putSerializable("detailsList", detailsList);
                                        intent.putExtras(extras);
                                        intent.putExtra("product_title", productTitle);
                                        startActivity(intent);
                                    }
                                });
                            }
                            else {
                                // In the advanced theme without details, comment_button gets a
                                // background without rounded corners.
                                if (pageTheme.equalsIgnoreCase("advanced")) {
                                    View commentButton = findViewById(R.id.comment_button);
                                    commentButton.setBackgroundResource(R.drawable.product_command_bg_no_radius);
                                }
                            }

                                // The scroll view is made visible only after a successful load.
                                View scrollView = findViewById(R.id.scrollView);
                                scrollView.setVisibility(View.VISIBLE);

                                // Advanced theme with a buyable product: on every scroll, once
                                // basket_frame_top has reached 100 px or less from the top of the
                                // screen the bottom basket_frame slides in and 100 dp of bottom
                                // padding is added; when it is lower again the frame is hidden.
                                if (pageTheme.equalsIgnoreCase("advanced") && productStatus == 1) {
                                    scrollView.getViewTreeObserver()
                                            .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                                                @Override
                                                public void onScrollChanged() {
                                                    View basketFrameTop = findViewById(R.id.basket_frame_top);
                                                    final View basketFrame = findViewById(R.id.basket_frame);

                                                    int[] location = new int[2];
                                                    location[0] = 0;
                                                    location[1] = 0;

                                                    basketFrameTop.getLocationOnScreen(location);

                                                    if (location[1] <= 100) {
                                                        // The slide-in runs only when the frame is not
                                                        // visible yet, so continued scrolling does not
                                                        // restart it.
                                                        if (basketFrame.getVisibility() != View.VISIBLE) {
                                                            Animation showBottom = AnimationUtils.loadAnimation(ProductPage.this, R.anim.notification_in_frombottom);
                                                            showBottom.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {


                                                                    basketFrame.setVisibility(View.VISIBLE);
                                                                    scrollLayout.setPadding(0, 0, 0, GC.dpToPx(100));
                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animation animation) {
                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {

                                                                }
                                                            });
                                                            basketFrame.startAnimation(showBottom);
                                                        }
                                                    } else {
                                                        basketFrame.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                }

                                // The thumb is loaded into the cart-animation overlay only when
                                // there are images and listFields[4] is non-empty.
                                if (listImages.size() > 0 && listFields.get(4) != null && !listFields.get(4).isEmpty())
                                    Picasso.with(getApplicationContext()).load(listFields.get(4)).into(animProductImage);

                                // Runs last, after every field prepareImages reads (listImages,
                                // imagesURL, productTitle and the stored image ratio) has been
                                // set.
                                prepareImages();

                        }
                        else {
                            // A server or not-found error shows its message and closes the page;
                            // with no error code the NoInternet screen is opened with what it
                            // needs to come back to this product, and this page is closed.
                            if (errorCode != -1)
                            {
                                GC.makeToast(getApplicationContext(), errorString);
                                ProductPage.this.finish();
                            }
                            else
                            {
                                Intent noInternetPage = new Intent(ProductPage.this, NoInternet.class);

                                noInternetPage.putExtra("whichActivity", "ProductPage");
                                // productStatus is whatever the failed load had set, 0 by default
                                // when parsing did not reach it.
                                noInternetPage.putExtra("productStatus", productStatus);
                                noInternetPage.putExtra("uniqueId", uniqueId);
                                noInternetPage.putExtra("productTitle", productTitle);
                                ProductPage.this.startActivity(noInternetPage);

                                ProductPage.this.finish();
                            }
                        }
                    }
                });
            }
        }

}
