/*
 * Static helpers shared across the app's screens: Persian digit and money formatting, pixel and
 * thumbnail sizing, URL building, navigation from a page description to the matching screen or
 * browser, values kept in the app's private preference file, and config lookups in XML or JSON.
 * Product-list filters come in as a PageInfoItem, a query string, an XML tag or a JSON object, and
 * each is turned into one HashMap of string keys, which makeQuery turns back into URL parameters.
 * Many methods read or change fields on the AppStarter application object (session, sign-in
 * values, time zone, database helper, dynamic config XML) and copy changes into DBHelper, so the
 * application context must be an AppStarter. The XML config readers choose between the in-memory
 * XML string and the bundled config.xml asset using a boolean resource.
 */
package com.brareza.pishgammobile.customclasses;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.Article;
import com.brareza.pishgammobile.CategoryProducts;
import com.brareza.pishgammobile.HtmlPagesShow;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.ShowCategory;
import com.brareza.pishgammobile.customviews.CustomTabActivityHelper;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.brareza.pishgammobile.items.SiteUserItem;
import com.brareza.pishgammobile.tools.JalaliCalendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, so callers use GC.method(...) without an instance; the static fields
 * below are shared by the whole process for as long as it runs.
 */
@SuppressWarnings({"CanBeFinal", "unused"})
public class GC {
    // Index d holds the Persian digit for the ASCII digit d; both digit converters index it with
    // the parsed value of each character.
    private static String[] persianNumbers = new String[]{"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
    // Shared holder for sign-in and basket values; no method in this class assigns it, so it stays
    // null until a caller sets it.
    public static mimimumFields minFields;
    // Process-wide mutable flag; it starts false and no method in this class reads or changes it.
    public static boolean databaseUpdateStatus = false;
    // Starts at 0 and is not changed anywhere in this class.
    public static int notificationId = 0;
    // Fourteen days counted in seconds: 14 × 24 × 60 × 60 = 1,209,600. The product is worked out
    // in int, where it fits easily, and then widened to long.
    public static long TwoWeek = 14 * 24 * 60 * 60;//(14*24*60*60)

    /**
     * method for checking internet connection
     *
     * @param context -the context of current activity
     * @return -true if internet connection is available,else return false
     */
    public static boolean deviceIsOnline(Context context) {
        ConnectivityManager conCon = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conCon.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case gives false
        // here; a network that is still connecting already counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * method for translate english number to persian
     *
     * @param s - string to convert to persian number
     * @return - string of number in persian
     */
    public static String toPersianNumber(String s) {
        // An empty string returns at once; s must not be null, because length() is called on it.
        if (s.length() == 0) {
            return "";
        }
        // The result is built one character at a time and every non-digit is kept, so "Tel: 021-5"
        // keeps "Tel: " and "-" and only its digits change.
        String out = "";
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            // Only ASCII '0' to '9' are mapped, so digits that are already Persian or Arabic-Indic
            // pass through unchanged. The next branch replaces the Arabic decimal separator with
            // the Arabic comma.
            if ('0' <= ch && ch <= '9') {
                int number = Integer.parseInt(String.valueOf(ch));
                out += persianNumbers[number];
            } else if (ch == '٫') {
                out += '،';
            } else {
                out += ch;
            }
        }
        return out;
    }

    /**
     * method for formatting a number as money and translating it to persian
     *
     * @param s - string to convert to persian number
     * @return - string of number in persian
     */
    public static String toPersianMoney(String s) {
        String priceResult;

        // The pattern groups the integer part in threes and has no fraction digits, so "1234567.8"
        // becomes "1,234,568" (DecimalFormat rounds half-even). The grouping symbol comes from the
        // default locale.
        try {
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            priceResult = formatter.format(Double.parseDouble(s));
            // If parsing fails, the empty catch leaves s as it was, so text such as "free" only
            // goes through the digit swap below.
            s = priceResult;
        } catch (Exception ex) {
        }

        // Same digit mapping as toPersianNumber, applied to the formatted text. An empty s gives
        // "" because parseDouble fails on it and the loop never runs.
        String out = "";
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            if ('0' <= ch && ch <= '9') {
                int number = Integer.parseInt(String.valueOf(ch));
                out += persianNumbers[number];
            } else if (ch == '٫') {
                out += '،';
            } else {
                out += ch;
            }
        }
        return out;
    }

    // Draws the basket_layout view offscreen into a bitmap, so a count badge can be used where
    // only a Drawable is accepted. A count of 0 hides the count view, and any other count is shown
    // in Persian digits over the given background resource.
    public static Drawable buildCounterDrawable(Context context, int count, int backgroundImageId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.basket_layout, null);
        view.setBackgroundResource(backgroundImageId);

        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.count);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TypefacedTextView textView = (TypefacedTextView) view.findViewById(R.id.count);
            textView.setText(GC.toPersianNumber(String.valueOf(count)));
        }

        // An inflated view with no parent has zero size until it is measured and laid out.
        // UNSPECIFIED lets it take its natural size, which then sets the bitmap size.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The bitmap is copied from the drawing cache before the next line turns the cache off.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // Truncates toward zero and uses the system display density, not a context's. Example: 1080 px
    // at density 2.75 gives 392 dp.
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    // Adding 0.5 before the int cast rounds positive results to the nearest pixel. Example: 30 dp
    // at density 2.75 is 82.5 + 0.5 = 83 px.
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    // Counts how many cells of thumbWidthPx plus one strokePx gap fit in the space, then shares the
    // leftover among them. Example: thumbWidthPx 100, strokePx 10, widthTotal 360 gives 350 usable,
    // cell 110, 3 cells and 20 left over; each cell gets 20 / 3 = 6 more, and round((20 % 3) / 3)
    // = round(0.67) adds 1, so the result is 107. refinement is never read. widthTotal - strokePx
    // must be at least thumbWidthPx + strokePx so that devize is not zero.
    public static int getDynamicThumbWidthInPx(int thumbWidthPx, boolean refinement, int strokePx, int widthTotal) {
        int usableWidth = widthTotal - strokePx;
        int cellWidth = thumbWidthPx + strokePx;
        int reminder = usableWidth % cellWidth;
        int devize = usableWidth / cellWidth;
        int mWidthPxStroke = thumbWidthPx + (reminder / devize);
        float remind = (float) (reminder % devize) / devize;
        mWidthPxStroke += Math.round(remind);
        return mWidthPxStroke;
    }

    // Widens a thumbnail so a whole number of them fills the screen after padding. Example: width
    // 100, padding 20, scrn 360 gives 340 usable, 3 fit with 40 left; each gets 40 / 3 = 13, and
    // round((40 % 3) / 3) = round(0.33) adds 0, so the result is 113. scrn - padding must be at
    // least width so that howManyFit is not zero.
    public static int getCategoryThumbWidth(int width, int padding, int scrn) {
        int adjustment = scrn - padding; //allow for padding
        int remind = adjustment % width;
        int howManyFit = adjustment / width;
        int extraPerBox = remind / howManyFit;
        int fillingForAll = remind % howManyFit;
        int extraPerPic = Math.round(((float) fillingForAll) / howManyFit);
        return width + extraPerBox + extraPerPic;
    }

    // Prefixes urlAddress with the siteApiUrl resource and appends the session as a query
    // parameter. Example: "products?page=2" with session "abc" gives siteApiUrl +
    // "products?page=2&session=abc". An empty Session adds nothing; Session must not be null.
    // Neither part is URL-encoded.
    public static String makeFullAddress(String urlAddress, String Session, Context context) {
        boolean noQuestionMark;
        // The separator depends only on whether a '?' already appears anywhere in urlAddress.
        noQuestionMark = !urlAddress.contains("?");
        String addressToService = "";
        if (!Session.isEmpty())
            addressToService += (noQuestionMark ? "?session=" + Session : "&session=" + Session);
        return context.getResources().getString(R.string.siteApiUrl) + urlAddress + addressToService;
    }

    // Appends name=value after '?' or '&', the same way makeFullAddress picks its separator, with
    // no encoding; context is not used. Example: "list?page=2" with ("q", "tv") gives
    // "list?page=2&q=tv".
    public static String addParameterToAddress(String currentAddress, String name, String value, Context context) {
        boolean noQuestionMark;
        noQuestionMark = !currentAddress.contains("?");
        String addressToService = "";
        addressToService += (noQuestionMark ? "?" + name + "=" + value : "&" + name + "=" + value);
        return currentAddress + addressToService;
    }

    // Depends on the toast's default view being a LinearLayout whose first child is the message
    // TextView, and on the application object being an AppStarter that supplies the light font. If
    // either does not hold, a cast throws before show is reached.
    public static void makeToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        TextView toastTextView = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
        Typeface font = ((AppStarter) context.getApplicationContext()).getFontLite();
        toastTextView.setTypeface(font);
        toast.show();
    }


    // Accepts unsigned digits with an optional fractional part: "12" and "3.5" match, while "-1",
    // ".5", "1." and "" do not. strNum must not be null.
    public static boolean isNum(String strNum) {
        String pattern = "\\d+(?:\\.\\d+)?";
        boolean isNumber;

        if (strNum.matches(pattern)) {
            isNumber = true;
        } else {
            isNumber = false;
        }

        return isNumber;
    }

    // Offers every outside app that can view url in a chooser and leaves this app out, so a link
    // is never sent back to the app itself.
    public static void urlChooser(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ArrayList<Intent> otherApps = new ArrayList<>();
        String currentPackage = context.getPackageName();
        // queryIntentActivities lists every activity that can handle the view intent; each one
        // gets its own explicit intent through its ComponentName.
        for (ResolveInfo resInfo : context.getPackageManager().queryIntentActivities(browserIntent, 0)) {
            String packageName = resInfo.activityInfo.packageName;
            if (!currentPackage.equalsIgnoreCase(packageName)) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setDataAndType(browserIntent.getData(), browserIntent.getType());
                // browserIntent never had a package set, so this sets null, and the component set
                // on the next line chooses the target.
                i.setPackage(browserIntent.getPackage());
                i.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                otherApps.add(i);
            }
        }
        // If no outside handler exists, nothing starts and nothing is reported. The first intent
        // becomes the chooser's main target and the rest go into EXTRA_INITIAL_INTENTS, so every
        // handler appears once.
        if (otherApps.size() > 0) {
            try {
                Intent chooserIntent = Intent.createChooser(otherApps.remove(0), context.getString(R.string.choose_activity_select_app_for_payment_msg));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherApps.toArray(new Parcelable[]{}));
                // NEW_TASK lets the chooser start from a Context that is not an Activity; setFlags
                // replaces any flags set before.
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooserIntent);
            } catch (Exception ex) {
                GC.monitorLog("Error in Site Link");
            }
        }

    }

    // Routes a PageInfoItem to a screen. Order: "home" does nothing; a "task" page opens a brand
    // or search product list, or otherwise its URL; a "page" opens HtmlPagesShow. After that,
    // module code 2102 with a page id opens a product, a sub-category or a category product list;
    // module code 2101 opens an Article; anything else opens the page URL. Every screen started
    // here gets backToHome set to true.
    public static void gotoPageByInfo(Context context, PageInfoItem pageItem) {

        try {
            // Built before the type checks so every CategoryProducts route receives the same
            // filter map, even on routes that never use it.
            HashMap<String, String> settings = makeItemSetting(pageItem);

            if (pageItem.getPageType().equalsIgnoreCase("home")) {
                return;
            }

            if (pageItem.getPageType().equalsIgnoreCase("task")) {
                // For task pages a non-empty brand id takes priority over the task name: the
                // filtered product list opens whatever the task field holds.
                if (!pageItem.getBrandId().isEmpty()) {
                    Intent brand_intent = new Intent(context, CategoryProducts.class);
                    brand_intent.putExtra("backToHome", true);
                    brand_intent.putExtra("pageTitle", pageItem.getTitle());
                    brand_intent.putExtra("itemSetting", settings);
                    context.startActivity(brand_intent);
                    return;
                } else {
                    if (pageItem.getTask().equalsIgnoreCase("search")) {
                        Intent searchIntent = new Intent(context, CategoryProducts.class);
                        searchIntent.putExtra("backToHome", true);
                        // The title falls back from the page title, to the search query, to the
                        // items_of_search string resource.
                        if (!pageItem.getTitle().isEmpty()) {
                            searchIntent.putExtra("pageTitle", pageItem.getTitle());
                        } else if (!pageItem.getQ().isEmpty()) {
                            searchIntent.putExtra("pageTitle", pageItem.getQ());
                        } else {
                            searchIntent.putExtra("pageTitle", context.getString(R.string.items_of_search));
                        }
                        searchIntent.putExtra("itemSetting", settings);
                        context.startActivity(searchIntent);
                        return;
                    } else {
                        // Any task other than search has no screen of its own here, so its page
                        // URL is opened instead.
                        gotoWebAddress(pageItem.getPageUrl(), context);
                        return;
                    }
                }
            }

            if (pageItem.getPageType().equalsIgnoreCase("page")) {
                Intent page = new Intent(context, HtmlPagesShow.class);
                page.putExtra("whichHtmlPage", "HtmlPage");
                page.putExtra("backToHome", true);
                page.putExtra("pageId", pageItem.getPageId());
                context.startActivity(page);
                return;
            }
            // The condition is true unless the module code is 2102 and the page id is non-empty;
            // only that pair reaches the product and category branch below.
            if (!pageItem.getModuleCode().equalsIgnoreCase("2102") || pageItem.getPageId().isEmpty()) {
                if (pageItem.getModuleCode().equalsIgnoreCase("2101")) {
                    // The Article branch has no return of its own, but nothing runs after this
                    // if-else, so the method ends here as well.
                    Intent blogPost = new Intent(context, Article.class);
                    blogPost.putExtra("uniqueId", pageItem.getPostId());
                    blogPost.putExtra("title", pageItem.getTitle());
                    blogPost.putExtra("backToHome", true);
                    context.startActivity(blogPost);
                } else {
                    gotoWebAddress(pageItem.getPageUrl(), context);
                    return;
                }
            } else {
                // A post id other than empty or "0" names a single product; otherwise the page id
                // is treated as a category.
                if (!pageItem.getPostId().isEmpty() && !pageItem.getPostId().equalsIgnoreCase("0")) {
                    Intent productPage = new Intent(context, ProductPage.class);
                    productPage.putExtra("uniqueId", pageItem.getPostId());
                    productPage.putExtra("backToHome", true);
                    productPage.putExtra("productTitle", pageItem.getTitle());
                    context.startActivity(productPage);
                    return;
                } else {
                    AppStarter appStarter = ((AppStarter) context.getApplicationContext());
                    // A page counts as having children when the local database holds pages under
                    // this page id. Such a page opens as a sub-category screen; any other page
                    // opens as a product list filtered by the settings map.
                    boolean hasChild = appStarter.appDB.getPagesCount(pageItem.getPageId()) > 0;
                    if (hasChild) {
                        Intent showCategory = new Intent(context, ShowCategory.class);
                        showCategory.putExtra("uniqueId", pageItem.getPageId());
                        showCategory.putExtra("backToHome", true);
                        showCategory.putExtra("categoryTitle", pageItem.getTitle());
                        context.startActivity(showCategory);
                        return;
                    } else {
                        Intent categoryProducts = new Intent(context, CategoryProducts.class);
                        categoryProducts.putExtra("pageTitle", pageItem.getTitle());
                        categoryProducts.putExtra("itemSetting", settings);
                        categoryProducts.putExtra("backToHome", true);
                        context.startActivity(categoryProducts);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception thrown while routing, for example from a null field of pageItem, falls
            // back to opening the page URL through gotoWebAddress.
            gotoWebAddress(pageItem.getPageUrl(), context);
        }
    }

    // Copies each non-null, non-empty filter field of pageItem into the map under the key
    // makeQuery reads. Absent fields add no key, so makeQuery leaves them out. limit, relateto and
    // ids are never set here.
    public static HashMap<String, String> makeItemSetting(PageInfoItem pageItem) {
        HashMap<String, String> settings = new HashMap<>();
        if (pageItem.getSort() != null && !pageItem.getSort().isEmpty()) {
            settings.put("sort", pageItem.getSort());
        }
        if (pageItem.getOrder() != null && !pageItem.getOrder().isEmpty()) {
            settings.put("order", pageItem.getOrder());
        }
        if (pageItem.getOff() != null && !pageItem.getOff().isEmpty()) {
            settings.put("off", pageItem.getOff());
        }
        if (pageItem.getSpecial() != null && !pageItem.getSpecial().isEmpty()) {
            settings.put("special", pageItem.getSpecial());
        }
        if (pageItem.getStatus() != null && !pageItem.getStatus().isEmpty()) {
            settings.put("status", pageItem.getStatus());
        }
        if (pageItem.getBrandId() != null && !pageItem.getBrandId().isEmpty()) {
            settings.put("brand_id", pageItem.getBrandId());
        }
        if (pageItem.getPageId() != null && !pageItem.getPageId().isEmpty()) {
            settings.put("page_id", pageItem.getPageId());
        }
        if (pageItem.getQ() != null && !pageItem.getQ().isEmpty()) {
            settings.put("q", pageItem.getQ());
        }
        return settings;
    }

    // Parses an ampersand-separated query into the same filter keys. Example:
    // "sort=price&q=phone&x=1" gives {sort=price, q=phone}, because unknown keys are dropped. A
    // key that appears twice keeps its last value. The query must not contain a leading '?', or
    // the first parameter will not match.
    public static HashMap<String, String> convertQueryToSetting(String query) {
        HashMap<String, String> setting = new HashMap<>();
        String Amp = "&";
        String[] parameters = query.split(Amp);
        for (int i = 0; i < parameters.length; i++) {
            String equ = "=";
            // The split is on every '=', so "q=a=b" keeps only "a". Trailing empty parts are kept,
            // so "q=" gives an empty value.
            String[] vValue = parameters[i].split(equ, -1);
            // Matching includes the trailing '=', so "sorted=x" does not count as sort.
            if (!parameters[i].isEmpty() && parameters[i].startsWith("sort=")) {
                setting.put("sort", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("order=")) {
                setting.put("order", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("status=")) {
                setting.put("status", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("off=")) {
                // A query sends the flags as 1 or 0; a setting keeps them as "true" or "false",
                // which makeQuery reads.
                setting.put("off", vValue[1].equals("1") ? "true" : vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("special=")) {
                setting.put("special", vValue[1].equals("1") ? "true" : vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("relateto=")) {
                setting.put("relateto", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("brand_id=")) {
                setting.put("brand_id", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("page_id=")) {
                setting.put("page_id", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("q=")) {
                setting.put("q", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("limit=")) {
                setting.put("limit", vValue[1]);
            } else if (!parameters[i].isEmpty() && parameters[i].startsWith("ids=")) {
                setting.put("ids", vValue[1]);
            }
        }
        return setting;
    }

    // Reads the filter attributes of the parser's current element without moving the parser, so
    // the parser must be on a START_TAG. This covers limit and relateto but not ids; missing or
    // empty attributes add no key.
    public static HashMap<String, String> convertXmlToSetting(XmlPullParser parser) {
        HashMap<String, String> setting = new HashMap<>();
        String sort = parser.getAttributeValue(null, "sort");
        if (sort != null && !sort.isEmpty()) {
            setting.put("sort", sort);
        }
        String order = parser.getAttributeValue(null, "order");
        if (order != null && !order.isEmpty()) {
            setting.put("order", order);
        }
        String off = parser.getAttributeValue(null, "off");
        if (off != null && !off.isEmpty()) {
            setting.put("off", off);
        }
        String special = parser.getAttributeValue(null, "special");
        if (special != null && !special.isEmpty()) {
            setting.put("special", special);
        }
        String status = parser.getAttributeValue(null, "status");
        if (status != null && !status.isEmpty()) {
            setting.put("status", status);
        }
        String brand_id = parser.getAttributeValue(null, "brand_id");
        if (brand_id != null && !brand_id.isEmpty()) {
            setting.put("brand_id", brand_id);
        }
        String page_id = parser.getAttributeValue(null, "page_id");
        if (page_id != null && !page_id.isEmpty()) {
            setting.put("page_id", page_id);
        }
        String q = parser.getAttributeValue(null, "q");
        if (q != null && !q.isEmpty()) {
            setting.put("q", q);
        }
        String limit = parser.getAttributeValue(null, "limit");
        if (limit != null && !limit.isEmpty()) {
            setting.put("limit", limit);
        }
        String relateto = parser.getAttributeValue(null, "relateto");
        if (relateto != null && !relateto.isEmpty()) {
            setting.put("relateto", relateto);
        }
        return setting;
    }

    // Joins the present filters into a fixed-order string in which every part starts with '&', so
    // the result is meant to follow a URL that already has a query. Example: {sort=price,
    // off=true, ids=5,6} gives "&sort=price&off=1&id=5,6". Values are not encoded.
    public static String makeQuery(HashMap<String, String> itemSetting) {
        String moduleQuery = "";
        moduleQuery += (itemSetting.get("sort") != null && !itemSetting.get("sort").isEmpty()) ? ("&sort=" + itemSetting.get("sort")) : "";
        moduleQuery += (itemSetting.get("order") != null && !itemSetting.get("order").isEmpty()) ? ("&order=" + itemSetting.get("order")) : "";
        // off and special are sent as 1 or 0. Only "true", in any case, gives 1 under
        // Boolean.parseBoolean, so a stored "1" is sent as 0.
        if (itemSetting.get("off") != null && !itemSetting.get("off").isEmpty()) {
            Boolean isOff = Boolean.parseBoolean(itemSetting.get("off"));
            moduleQuery += ("&off=" + (isOff ? "1" : "0"));
        }

        if (itemSetting.get("special") != null && !itemSetting.get("special").isEmpty()) {
            Boolean isSpecial = Boolean.parseBoolean(itemSetting.get("special"));
            moduleQuery += ("&special=" + (isSpecial ? "1" : "0"));
        }
        moduleQuery += (itemSetting.get("status") != null && !itemSetting.get("status").isEmpty()) ? ("&status=" + itemSetting.get("status")) : "";
        moduleQuery += (itemSetting.get("relateto") != null && !itemSetting.get("relateto").isEmpty()) ? ("&relateto=" + itemSetting.get("relateto")) : "";
        moduleQuery += (itemSetting.get("brand_id") != null && !itemSetting.get("brand_id").isEmpty()) ? ("&brand_id=" + itemSetting.get("brand_id")) : "";
        moduleQuery += (itemSetting.get("page_id") != null && !itemSetting.get("page_id").isEmpty()) ? ("&page_id=" + itemSetting.get("page_id")) : "";
        moduleQuery += (itemSetting.get("q") != null && !itemSetting.get("q").isEmpty()) ? ("&q=" + itemSetting.get("q")) : "";
        moduleQuery += (itemSetting.get("limit") != null && !itemSetting.get("limit").isEmpty()) ? ("&limit=" + itemSetting.get("limit")) : "";
        // The ids key is written under the parameter name id.
        moduleQuery += (itemSetting.get("ids") != null && !itemSetting.get("ids").isEmpty()) ? ("&id=" + itemSetting.get("ids")) : "";

        return moduleQuery;
    }

    // Reads each key in its own try, because getString throws JSONException for an absent name; a
    // missing key only skips that key. Unlike makeItemSetting, empty strings are stored. ids is
    // not read.
    public static HashMap<String, String> convertJsonToSetting(JSONObject obj) {
        HashMap<String, String> itemSetting = new HashMap<>();
        try {
            itemSetting.put("sort", obj.getString("sort"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("order", obj.getString("order"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("off", obj.getString("off"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("special", obj.getString("special"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("status", obj.getString("status"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("brand_id", obj.getString("brand_id"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("page_id", obj.getString("page_id"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("q", obj.getString("q"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("limit", obj.getString("limit"));
        } catch (JSONException ex) {
        }
        try {
            itemSetting.put("relateto", obj.getString("relateto"));
        } catch (JSONException ex) {
        }
        return itemSetting;
    }

    // Plain holder for five sign-in and basket values, all strings including the count. The
    // constructor's log call goes to monitorLog, which does nothing.
    static public class mimimumFields {
        public String Signin;
        public String privatekey;
        public String userNickName;
        public String basketSession;
        public String basketCount;

        public mimimumFields(String signIn, String privateKey, String nickName, String basketSes, String basketCon) {
            GC.monitorLog("Database Version Changed!!!");
            this.Signin = signIn;
            this.privatekey = privateKey;
            this.userNickName = nickName;
            this.basketSession = basketSes;
            this.basketCount = basketCon;
        }
    }

    // Looks up the browser package named in pkg and takes the text before the first dot of its
    // versionName as the major version. "45.0.2454.94" gives 45, which passes. A package that is
    // not installed, a null versionName or a non-numeric major part ends in the catch and gives
    // false.
    public static boolean isSupportCustomTab(Context context) {
        try {
            String pkg = "com.android.chrome";
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
            String majorVersion = pi.versionName;
            majorVersion = majorVersion.contains(".") ? majorVersion.substring(0, majorVersion.indexOf('.')) : majorVersion;
            int iMajorVer = Integer.valueOf(majorVersion);
            return (iMajorVer >= 45);
        } catch (Exception ignored) {
        }
        return false;
    }

    // Keeps hue and saturation and scales brightness to 80%; for example, a value of 1.0 becomes
    // 0.8. HSVToColor(float[]) returns a fully opaque color, so any alpha in the input is lost.
    public static int makeColorDark(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    // Resolves selectableItemBackground from the given context's theme, so the result follows that
    // context's theme. The TypedArray is recycled only after the drawable has been read from it.
    public static Drawable getSelectedItemDrawable(Context context) {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        return drawableFromTheme;
    }

    // Turns markup into plain text by replacing tags and two entities with spaces. Example:
    // "<p>Hi&nbsp;there</p>" becomes " Hi there ". Entities other than &nbsp; and &amp;, such as
    // &lt;, stay as written.
    public static String removeHtml(String html) {
        String regexTagsStart = "<(.*?)\\>";
        // In the Java source this pattern ends in a backslash and a newline, which is an escaped
        // literal newline. It replaces an unclosed tag from its '<' through the end of its line.
        String regexTagsStart_Rn = "<(.*?)\\\n";
        String regexTags = "(.*?)\\>";
        String regexBtn = "&nbsp;";
        String regAmp = "&amp;";
        String cleanHtml = "";
        cleanHtml = html.replaceAll(regexTagsStart, " ");
        cleanHtml = cleanHtml.replaceAll(regexTagsStart_Rn, " ");
        // replaceFirst runs once: from the start of the line holding the first remaining '>', up
        // to and including that '>', which removes the tail of a tag opened on an earlier line.
        // Because '.' does not cross newlines, a plain '>' left in the text also removes
        // everything before it on its line.
        cleanHtml = cleanHtml.replaceFirst(regexTags, " ");
        cleanHtml = cleanHtml.replaceAll(regexBtn, " ");
        cleanHtml = cleanHtml.replaceAll(regAmp, " ");
        return cleanHtml;
    }

    public static String numberToDate(String unixNumber, Context context, int typeConvert) {
        // unixNumber must be whole seconds as decimal text. timeZone * 3600 is cast to int and
        // subtracted; for example, a timeZone of 3.5 removes 12,600 seconds.
        long dv = Long.parseLong(unixNumber) - (int) (((AppStarter) context.getApplicationContext()).timeZone * 3600);
        // The seconds become milliseconds for Date, and Calendar then reads the fields in the
        // device's default time zone.
        Date df = new java.util.Date(dv * 1000);
        Calendar cl = Calendar.getInstance();
        cl.setTime(df);
        // Calendar.MONTH is zero-based and is passed to YearMonthDate unchanged.
        JalaliCalendar.YearMonthDate yearMonthDay = new JalaliCalendar.YearMonthDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DATE));
        String textDate = JalaliCalendar.gregorianToJalali(yearMonthDay).toString();
        // typeConvert 0 appends the hour and the zero-padded minute, for example ", 9:05"; any
        // other value gives the date only. The whole text is then converted to Persian digits.
        textDate += ((typeConvert == 0) ? ", " + cl.get(Calendar.HOUR_OF_DAY) + ":" + (cl.get(Calendar.MINUTE) < 10 ? "0" : "") + cl.get(Calendar.MINUTE) : "");
        return toPersianNumber(textDate);
    }

    // Wraps markup in a minimal HTML page that loads bootstrap.js, global.css and theme.css by
    // relative name, so those files resolve against whatever base URL the page is shown with. The
    // parameter named header goes inside body. The builder itself is returned, not a String.
    public static StringBuilder makeHtml(String header) {
        String openHeaderTag = "<HTML ><HEAD>";
        String cssLocalDir = "<LINK href=\"global.css\" type=\"text/css\" rel=\"stylesheet\"/><LINK href=\"theme.css\" type=\"text/css\" rel=\"stylesheet\"/>";
        String scriptLocalDir = "<script type=\"text/javascript\" src=\"bootstrap.js\"></script>";
        String closeHeaderTag = "</HEAD><body>";
        String openFooterTag = "</body></HTML>";
        StringBuilder htmlOut = new StringBuilder();
        htmlOut.append(openHeaderTag);
        htmlOut.append(scriptLocalDir);
        htmlOut.append(cssLocalDir);
        htmlOut.append(closeHeaderTag);
        htmlOut.append(header);
        htmlOut.append(openFooterTag);
        return htmlOut;
    }

    public static void gotoWebAddress(String address, Context context) {
        // Every exception, including a failed cast to Activity, is swallowed, so a failure opens
        // nothing and reports nothing.
        try {
            boolean internalBrowser = internalBrowserIsActive(context);
            // A custom tab is used only when all three checks pass: the internalBrowserStatus
            // preference (true by default), an address starting with site_address, and the browser
            // version check. On that path the context must be an Activity for the cast below.
            if (internalBrowser && address.startsWith(context.getString(R.string.site_address)) && isSupportCustomTab(context)) {// if internal browser is active
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                intentBuilder.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                Uri browserUri = Uri.parse(address);
                // The fallback given here opens the URI with a plain ACTION_VIEW intent;
                // CustomTabActivityHelper decides when to call it.
                CustomTabActivityHelper.openCustomTab((Activity) context, customTabsIntent, browserUri, new CustomTabActivityHelper.CustomTabFallback() {
                    @Override
                    public void openUri(Activity activity, Uri uri) {
                        // Try to open in normal mode
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    }
                });
            } else {// else use normal browser
                // Addresses outside the site, and every address while custom tabs are off or
                // unsupported, go through urlChooser.
                urlChooser(context, address);
            }
        } catch (Exception e) {
        }
    }

    public static String repeairQKey(String address) {
        String toReplace = "?q=";
        int indexOfQKey = address.lastIndexOf(toReplace);
        // The check is > 0 and not >= 0, so an address that starts with "?q=" is left as it is,
        // like one with no such key. Only the last "?q=" counts, and everything after it,
        // including any later "&" parameters, is encoded as one value. Example: "…/search?q=red
        // shoes" becomes "…/search?q=red+shoes".
        if (indexOfQKey > 0) {
            int indexOf_q = indexOfQKey + toReplace.length();
            String urlPart1 = address.substring(0, indexOf_q);
            String urlPart2 = address.substring(indexOf_q);
            try {
                urlPart2 = URLEncoder.encode(urlPart2, "utf-8");
            } catch (Exception ex) {

            }
            address = urlPart1 + urlPart2;
        }
        return address;
    }

    // Builds a row of numbered step circles joined by thin bars and adds it to linearLayout.
    // activeStep is 1-based: earlier steps show a check icon, that step and earlier ones use their
    // own gradient, and later steps are grey. stepCount can be at most 4, because PURCHASE_SCORE
    // has four labels. Each step gets an equal share of the screen width.
    public static void showScore(Context context, int activeStep, int stepCount, LinearLayout linearLayout) {
        /*
           نمایش امتیاز (مراحل) روند پرداخت
           تعداد مراحل ورود داده با پارامتر کل است
           برای تعیین مرحله جاری از پارامتر مرحله استفاده می شود
        */
        String PURCHASE_SCORE[] = {"بررسی سبد", "ارسال اطلاعات", "اطلاعات پرداخت", "تکمیل سفارش "};
        // start and end gradient colors of each step
        int gradientColors[][] = {
                {-83896, -21442,},
                {-31682, -953526,},
                {-3717018, -5290118,},
                {-7445829, -7904052,},
                {-12995254, -14126030,}
        };
        // widthDif is how many dp narrower a connector bar is than a step column; inActiveColor is
        // reset to opaque grey on each pass.
        int inActiveColor, widthDif = 30;

        // Each column gets the screen width in dp divided by stepCount; 360 dp over 4 steps gives
        // 90 dp. The 80 dp default is kept only when the width reads as 0.
        int scrnWidthDip = getScreenWidthInDIP(context);
        int internalMarginDip = 80;
        if (scrnWidthDip > 0) {
            internalMarginDip = scrnWidthDip / stepCount;
        }

        // Ids of each column and each bar are kept so the next one can be placed LEFT_OF the
        // previous one; there are five slots, one for each id resource.
        int linearId[] = new int[5];
        int linkId[] = new int[5];

        LayoutInflater inflater = LayoutInflater.from(context);
        View mView = inflater.inflate(R.layout.score_layout, null);
        RelativeLayout scoreLayout = (RelativeLayout) mView.findViewById(R.id.payment_score);
        for (int i = 0; i < stepCount; i++) {
            inActiveColor = 0xFFc6c6c6;
            LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(dpToPx(internalMarginDip), LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout topLinerLayout = new LinearLayout(context);

            // Fixed view ids let RelativeLayout rules refer to earlier siblings; index 0 falls to
            // the default case and gets the first id.
            switch (i) {
                case 1: {
                    linearId[i] = R.id.scoreNumber2;
                }
                break;
                case 2: {
                    linearId[i] = R.id.scoreNumber3;
                }
                break;
                case 3: {
                    linearId[i] = R.id.scoreNumber4;
                }
                break;
                case 4: {
                    linearId[i] = R.id.scoreNumber5;
                }
                break;
                default: {
                    linearId[i] = R.id.scoreNumber1;
                }
                break;
            }
            topLinerLayout.setId(linearId[i]);
            LinearLayout linearLayoutVert = new LinearLayout(context);
            linearLayoutVert.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            linearLayoutVert.setOrientation(LinearLayout.VERTICAL);
            linearLayoutVert.setLayoutParams(paramsLinear);
            LinearLayout.LayoutParams paramsRound = new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30));
            LinearLayout roundNumber = new LinearLayout(context);
            roundNumber.setLayoutParams(paramsRound);
            roundNumber.setGravity(Gravity.CENTER);
            // Turns activeStep into the 0-based loop index: activeStep 2 marks step 0 done, step 1
            // current, and steps 2 and 3 pending.
            int activePlace = activeStep - 1;
            if (i < activePlace) {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.ic_done_24dp);
                roundNumber.addView(imageView);
            } else {
                TypefacedTextView textView = new TypefacedTextView(context);
                textView.setText(GC.toPersianNumber(String.valueOf(i + 1)));
                textView.setTextColor(0xFFffffff);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                roundNumber.addView(textView);
            }
            GradientDrawable gradient;
            // Done and current steps (i <= activePlace) get their own gradient pair; later steps
            // get flat grey.
            if (i == activePlace || i < activePlace) {
                //selected
                gradient = new GradientDrawable(
                        GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[]{gradientColors[i][0], gradientColors[i][1]});
            } else {
                //disable
                gradient = new GradientDrawable(
                        GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[]{inActiveColor, inActiveColor});
            }
            gradient.setShape(GradientDrawable.OVAL);
            roundNumber.setBackgroundDrawable(gradient);
            TypefacedTextView textView2 = new TypefacedTextView(context);
            textView2.setTextColor(Color.parseColor("#272727"));
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            textView2.setText(PURCHASE_SCORE[i]);
            textView2.setPadding(dpToPx(2), dpToPx(5), dpToPx(2), dpToPx(0));
            textView2.setGravity(Gravity.CENTER);
            linearLayoutVert.addView(roundNumber);
            linearLayoutVert.addView(textView2);
            topLinerLayout.addView(linearLayoutVert);
            // Every step except the last is followed by a bar, so stepCount steps get stepCount -
            // 1 bars.
            if (i < stepCount - 1) {
                android.view.View linerView = new android.view.View(context);
                android.widget.RelativeLayout.LayoutParams estimatedWidth;
                switch (i) {
                    case 1: {
                        linkId[i] = R.id.scoreConnector2;
                    }
                    break;
                    case 2: {
                        linkId[i] = R.id.scoreConnector3;
                    }
                    break;
                    case 3: {
                        linkId[i] = R.id.scoreConnector4;
                    }
                    break;
                    case 4: {
                        linkId[i] = R.id.scoreConnector5;
                    }
                    break;
                    default: {
                        linkId[i] = R.id.scoreConnector1;
                    }
                    break;
                }
                linerView.setId(linkId[i]);

                // Bars are 2 dp high and widthDif narrower than a column. The 15 dp top margin is
                // half of the 30 dp circle, which puts the bar level with the circle centres.
                estimatedWidth = new RelativeLayout.LayoutParams(dpToPx(internalMarginDip - widthDif), dpToPx(2));
                // Worked with 90 dp columns, measured from the row's start edge: circle 1 spans
                // 30–60 dp, so the first bar's margin of (90 - 30) / 2 + 30 = 60 dp sets it at
                // 60–120 dp, where circle 2 begins. Each later bar sits LEFT_OF the previous bar
                // with a 30 dp gap for the circle between them, for example 150–210 dp.
                if (i > 0) {
                    estimatedWidth.setMargins(0, dpToPx(15), dpToPx(30), 0);
                    estimatedWidth.addRule(RelativeLayout.LEFT_OF, linkId[i - 1]);
                } else {
                    estimatedWidth.setMargins(0, dpToPx(15), dpToPx((internalMarginDip - widthDif) / 2 + 30), 0);
                }
                linerView.setLayoutParams(estimatedWidth);

                // A bar between two done-or-current steps blends from this step's end color into
                // the next step's start color. The bar leaving the current step fades into grey,
                // and bars after that are grey.
                if (i < activePlace) {
                    gradient = new GradientDrawable(
                            GradientDrawable.Orientation.RIGHT_LEFT,
                            new int[]{gradientColors[i][1], gradientColors[i + 1][0]});
                } else if (i == activePlace) {
                    gradient = new GradientDrawable(
                            GradientDrawable.Orientation.RIGHT_LEFT,
                            new int[]{gradientColors[i][0], inActiveColor});
                } else {
                    gradient = new GradientDrawable(
                            GradientDrawable.Orientation.RIGHT_LEFT,
                            new int[]{inActiveColor, inActiveColor});
                }
                gradient.setShape(GradientDrawable.RECTANGLE);
                linerView.setBackgroundDrawable(gradient);

                scoreLayout.addView(linerView);
            }
            // Each column after the first is placed LEFT_OF the previous column, so the steps run
            // leftward. The first column and the first bar have no position rule, so where the row
            // starts depends on the score_layout resource.
            if (i > 0) {
                RelativeLayout.LayoutParams paramsView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsView.addRule(RelativeLayout.LEFT_OF, linearId[i - 1]);
                topLinerLayout.setLayoutParams(paramsView);
            }
            scoreLayout.addView(topLinerLayout);
        }
        // Only this call attaches the finished row; before it, none of the views are on screen.
        linearLayout.addView(mView);
    }

    // Maps a numeric template id to its layout. 8 and 9 reuse template 5, and any unlisted id,
    // including 0 or a negative number, gets template 1.
    public static int getXmlId(int templateId) {
        switch (templateId) {
            case 1:
                return R.layout.infinity_template1;
            case 2:
                return R.layout.infinity_template2;
            case 3:
                return R.layout.infinity_template3;
            case 4:
                return R.layout.infinity_template4;
            case 5:
                return R.layout.infinity_template5;
            case 6:
                return R.layout.infinity_template6;
            case 7:
                return R.layout.infinity_template7;
            case 8:
                return R.layout.infinity_template5;
            case 9:
                return R.layout.infinity_template5;
            default:
                return R.layout.infinity_template1;
        }
    }

    // The same lookup keyed by style name. A switch on String matches case-sensitively and throws
    // NullPointerException for a null templateId. "article" is the only name that maps to a header
    // layout instead of an infinity template.
    public static int getXmlIdByTheme(String templateId) {
        switch (templateId) {
            case "border":
                return R.layout.infinity_template5;
            case "normal":
                return R.layout.infinity_template1;
            case "special":
                return R.layout.infinity_template7;
            case "article":
                return R.layout.widget_header5;
            case "box_in_head":
                return R.layout.infinity_template4;
            case "box_in_all":
                return R.layout.infinity_template8;
            case "box_in_body":
                return R.layout.infinity_template3;
            default:
                return R.layout.infinity_template1;
        }
    }

    // Uses the same child-page test as gotoPageByInfo, but sets no backToHome flag, and the
    // product list's filter map holds only page_id.
    public static void showCategoryPage(Context context, String pageId, String title) {
        AppStarter appStarter = ((AppStarter) context.getApplicationContext());
        boolean hasChild = appStarter.appDB.getPagesCount(pageId) > 0;
        if (hasChild) {
            Intent showCategory = new Intent(context, ShowCategory.class);
            showCategory.putExtra("uniqueId", pageId);
            showCategory.putExtra("categoryTitle", title);
            context.startActivity(showCategory);
        } else {
            Intent categoryProducts = new Intent(context, CategoryProducts.class);
            HashMap<String, String> itemSetting = new HashMap<>();
            itemSetting.put("page_id", pageId);
            categoryProducts.putExtra("itemSetting", itemSetting);
            categoryProducts.putExtra("pageTitle", title);
            context.startActivity(categoryProducts);
        }
    }

    // True when the local database holds at least one page under pageId, which is the same test
    // the navigation methods use to choose ShowCategory.
    public static boolean pageIsCategory(Context context, String pageId) {
        AppStarter appStarter = ((AppStarter) context.getApplicationContext());
        return appStarter.appDB.getPagesCount(pageId) > 0;
    }

    // Matches site_address exactly, ignoring case, with or without one trailing slash, so "…/?x=1"
    // or "…/index" do not count as home.
    public static boolean checkUrlIsHome(Context context, String url) {
        return url.equalsIgnoreCase(context.getString(R.string.site_address)) || url.equalsIgnoreCase(context.getString(R.string.site_address) + "/");
    }

    // URL-encodes the whole text as a single query value; for example, "red shoes&x" becomes
    // "red+shoes%26x". If encoding throws, the text is returned unchanged.
    public static String repairKeys(String text) {
        try {
            text = URLEncoder.encode(text, "utf-8");
        } catch (Exception ex) {
        }
        return text;
    }

    public static boolean isEmailValid(String email) {
        String regExpn = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }


    // Every preference helper here uses the one private file named by preference_key; boolean
    // reads take their default from the caller.
    public static boolean getBooleanPreference(Context context, String tag, Boolean defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(tag, defaultValue);
    }

    // commit writes synchronously on the calling thread, and its boolean result is ignored.
    public static void setBooleanPreference(Context context, String tag, boolean prefData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(tag, prefData);
        editor.commit();
    }

    // A missing key reads as an empty string; a key stored as another type makes SharedPreferences
    // throw ClassCastException.
    public static String getStringPreference(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return sharedPreferences.getString(tag, "");
    }

    public static void setStringPreference(Context context, String tag, String prefData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, prefData);
        editor.commit();
    }

    // Defaults to 0; this class has no matching int setter.
    public static int getIntPreference(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(tag, 0);
    }

    // Defaults to 0 when the key has never been stored.
    public static long getLongPreference(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return sharedPreferences.getLong(tag, 0);
    }

    public static void setLongPreference(Context context, String tag, long prefData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(tag, prefData);
        editor.commit();
    }

    public static int getScreenWidth(Context context) {
        // Physical pixels taken from the given context's resources.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidthInDIP(Context context) {
        // Combines this context's pixel width with the system density that pxToDp uses.
        return pxToDp(getScreenWidth(context));
    }

    public static boolean internalBrowserIsActive(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        // Defaults to true when the key has never been stored, so custom tabs are tried until the
        // preference is turned off.
        return sharedPreferences.getBoolean("internalBrowserStatus", true);
    }

    // Inserts a width bucket before the file extension. Example: "img/a.jpg" with a 480 bucket
    // becomes "img/a_480x.jpg". An address with no dot, or with a dot only at index 0, is returned
    // unchanged. The last dot anywhere counts, even one in the host name.
    public static String makeImageUrlByDeviceWidth(Context context, String address, int divideBy) {
        String imageFormat;
        int imgUrlLastDelimiter = address.lastIndexOf(".");
        if (imgUrlLastDelimiter > 0) {
            imageFormat = address.substring(imgUrlLastDelimiter);
            address = address.substring(0, imgUrlLastDelimiter);
            int imgSize = getScreenBounds(context, divideBy);
            address += "_" + imgSize + "x" + imageFormat;
        }
        return address;
    }

    // Divides the screen width by divideBy, raises the result to at least 160, then rounds down to
    // a multiple of 160. Example: 1080 / 2 = 540 gives 480, and 1080 / 8 = 135 gives 160. divideBy
    // must not be 0.
    public static int getScreenBounds(Context context, int divideBy) {
        int imgSize = getScreenWidth(context) / divideBy;
        if (imgSize < 160) {
            imgSize = 160;
        }
        imgSize = imgSize / 160;
        imgSize = imgSize * 160;
        return imgSize;
    }

    // Resets the basket session and count both on AppStarter and in the database, so the in-memory
    // copy and the stored copy keep matching.
    public static void clearSession(Context context) {
        DBHelper appDB = ((AppStarter) context.getApplicationContext()).appDB;
        ((AppStarter) context.getApplicationContext()).basketSession = "";
        ((AppStarter) context.getApplicationContext()).basketCount = 0;
        appDB.updateInfo(15, "basketCount", "0");
        appDB.updateInfo(14, "basketSession", "");
    }

    // Undoes signInDone: it clears the key, the nickname and the sign-in flag, plus the active
    // address and payment method, both on AppStarter and in the database. The in-memory
    // paymentMethodId goes with the stored bankPostMethodId field. Each updateInfo call pairs a
    // fixed number with a field name, and signInDone uses the same pairs, so any change must be
    // made in both. The email, mobile and username that signInDone stored in the preferences
    // stay in place.
    public static void signOut(Context context) {
        AppStarter appStarter = ((AppStarter) context.getApplicationContext());
        DBHelper appDB = appStarter.appDB;
        appStarter.signIn = false;
        appStarter.privateKey = "";
        appStarter.userNickName = "";
        appStarter.activeAddressId = "";
        appStarter.paymentMethodId = "";
        appDB.updateInfo(11, "privatekey", "");
        appDB.updateInfo(12, "userNickName", "");
        appDB.updateInfo(9, "signin", "0");
        appDB.updateInfo(18, "activeAddressId", "");
        appDB.updateInfo(19, "bankPostMethodId", "");
        // The basket goes with the account, so the badges the caller refreshes show it emptied.
        clearSession(context);
    }

    // separator is the one the caller supplies, "?" or "&". Example: ("list?p=1", "&") with
    // a stored uid "abc" gives "list?p=1&uid=abc". With no stored uid the address comes back
    // unchanged.
    public static String addUidToAddress(Context context, String urlAddress, String separator) {
        SharedPreferences siteBaseInfo = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        String deviceToken = siteBaseInfo.getString("uid", "");
        String addressToService = "";
        if (deviceToken != null && !deviceToken.isEmpty()) {
            addressToService += separator + "uid=" + deviceToken;
        }
        return urlAddress + addressToService;
    }

    // Records a successful sign-in on AppStarter and in the database, shows a toast, sends the
    // stored registration id to the server if there is one, and saves the user's email, mobile and
    // username.
    public static void signInDone(Context context, String privateKey, SiteUserItem siteUserInfo) {
        ((AppStarter) context.getApplicationContext()).privateKey = privateKey;
        ((AppStarter) context.getApplicationContext()).userNickName = siteUserInfo.getNickname();
        ((AppStarter) context.getApplicationContext()).signIn = true;

        DBHelper appdb = new DBHelper(context);
        appdb.updateInfo(11, "privatekey", privateKey);
        // The username takes the place of an empty nickname before the nickname is stored.
        if (siteUserInfo.getNickname().isEmpty()) {
            siteUserInfo.setNickname(siteUserInfo.getUsername());
        }
        appdb.updateInfo(12, "userNickName", siteUserInfo.getNickname());
        appdb.updateInfo(9, "signin", "1");

        makeToast(context, context.getString(R.string.login_done));

        // The registration id is in the separate ah_firebase preference file; the contact fields
        // go to the main preference_key file, where the screens read them.
        SharedPreferences sharedPreferences = context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = sharedPreferences.getString("regId", null);//Firebase
        // A stored registration id is sent on a new background thread, and sign-in does not wait
        // for that call to finish.
        if (regId != null) {
            GC.monitorLog("Login With FireBase Reg Id");
            RegisterFirebaseRegId registerFirebaseRegId = new RegisterFirebaseRegId(context, regId);
            registerFirebaseRegId.start();//Send Token to Server
        } else {
            GC.monitorLog("Login Without FireBase Reg Id");
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE).edit();
        editor.putString("signInEmail", siteUserInfo.getEmail());
        editor.putString("signInMobile", siteUserInfo.getMobile());
        editor.putString("signInUser", siteUserInfo.getUsername());
        editor.commit();
    }

    // Finds the first element named elemName in document order and parses its atrName attribute. A
    // missing attribute, any value other than "true" in any case, no matching element, or a read
    // error all give false.
    public static Boolean getBoolConfig(Context context, String elemName, String atrName) {
        boolean boolValue = false;
        try {
            // we need to create a new instance of XmlPullParserFactory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // we initiate the parser instance
            XmlPullParser parser = factory.newPullParser();

            // get_config_from_net selects the source: true parses AppStarter.dynamicConfigXml,
            // false the bundled config.xml asset. Every XML reader in this class uses the same
            // switch, so both sources need the same element layout.
            boolean configFromNet = context.getResources().getBoolean(R.bool.get_config_from_net);
            if (configFromNet) {
                // parse the dynamic config held by the application
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {// read the bundled config file
                InputStream input = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
            }

            // we get the current event
            int event = parser.getEventType();
            // The loop stops at the first match, so a later element with the same name is never
            // read.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals(elemName)) {
                            boolValue = Boolean.parseBoolean(parser.getAttributeValue(null, atrName));
                            return boolValue;
                        }
                        break;
                }
                // We get the following event in the file
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return boolValue;
    }

    // Reads config.json from assets on every call, takes the object named address, and returns the
    // value of the first key equal to key, ignoring case. A missing object or key, or a value that
    // can't be read as a boolean, gives false. Unlike the XML readers, this one ignores
    // get_config_from_net.
    public static Boolean getAppBoolConfig(Context context, String address, String key) {
        boolean retValue = false;

        String configJson = loadJSONFromAsset(context, "config.json");
        JSONObject obj;
        try {
            obj = new JSONObject(configJson);
            JSONObject settings = obj.getJSONObject(address);

            for (Iterator iterator = settings.keys(); iterator.hasNext(); ) {
                String keyStr = (String) iterator.next();
                if (keyStr.equalsIgnoreCase(key)) {
                    return settings.getBoolean(keyStr);
                }
            }

        } catch (JSONException e) {
        }
        return retValue;
    }

    // Returns -1 when no element matches or the XML can't be read. A matching element that lacks
    // the attribute or holds a non-integer value makes parseInt throw NumberFormatException, and
    // the catch blocks here do not handle that exception.
    public static int getIntConfig(Context context, String elemName, String atrName) {
        int intValue = -1;
        try {
            // we need to create a new instance of XmlPullParserFactory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // we initiate the parser instance
            XmlPullParser parser = factory.newPullParser();

            boolean configFromNet = context.getResources().getBoolean(R.bool.get_config_from_net);
            if (configFromNet) {
                // parse the dynamic config held by the application
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {// read the bundled config file
                InputStream input = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
            }

            // we get the current event
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals(elemName)) {
                            intValue = Integer.parseInt(parser.getAttributeValue(null, atrName));
                            return intValue;
                        }
                        break;
                }
                // We get the following event in the file
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return intValue;
    }

    // Returns -1 when nothing matches; getInt also accepts numeric strings such as "3" and coerces
    // them.
    public static int getAppIntConfig(Context context, String address, String key) {
        int intValue = -1;

        String configJson = loadJSONFromAsset(context, "config.json");
        JSONObject obj;
        try {
            obj = new JSONObject(configJson);
            JSONObject settings = obj.getJSONObject(address);

            for (Iterator iterator = settings.keys(); iterator.hasNext(); ) {
                String keyStr = (String) iterator.next();
                if (keyStr.equalsIgnoreCase(key)) {
                    return settings.getInt(keyStr);
                }
            }

        } catch (JSONException e) {
        }
        return intValue;
    }

    // Returns an empty string when nothing matches, but null when the matching element lacks
    // atrName, because getAttributeValue returns null in that case. getCategoriesParentId checks
    // for both.
    public static String getStringConfig(Context context, String elemName, String atrName) {
        String stringValue = "";
        try {
            // we need to create a new instance of XmlPullParserFactory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // we initiate the parser instance
            XmlPullParser parser = factory.newPullParser();

            boolean configFromNet = context.getResources().getBoolean(R.bool.get_config_from_net);
            if (configFromNet) {
                // parse the dynamic config held by the application
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {// read the bundled config file
                InputStream input = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
            }

            // we get the current event
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals(elemName)) {
                            stringValue = parser.getAttributeValue(null, atrName);
                            return stringValue;
                        }
                        break;
                }
                // We get the following event in the file
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringValue;
    }

    // getString turns values that are not strings into text, so a number 5 comes back as "5". The
    // result is empty when nothing matches.
    public static String getAppStringConfig(Context context, String address, String key) {
        String retString = "";

        String configJson = loadJSONFromAsset(context, "config.json");
        JSONObject obj;
        try {
            obj = new JSONObject(configJson);
            JSONObject settings = obj.getJSONObject(address);

            for (Iterator iterator = settings.keys(); iterator.hasNext(); ) {
                String keyStr = (String) iterator.next();
                if (keyStr.equalsIgnoreCase(key)) {
                    return settings.getString(keyStr);
                }
            }

        } catch (JSONException e) {
        }
        return retString;
    }

    // Scans for the first element named sectionName and collects the attributes of item elements
    // inside it. Example: <home><item1 show="true" type="x"/><item2 show="false"/></home> with
    // "home" gives one map, {show=true, type=x}.
    public static List<HashMap<String, String>> getItemsConfig(Context context, String sectionName) {

        List<HashMap<String, String>> retValue = new ArrayList<>();

        try {
            // we need to create a new instance of XmlPullParserFactory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // we initiate the parser instance
            XmlPullParser parser = factory.newPullParser();

            boolean configFromNet = context.getResources().getBoolean(R.bool.get_config_from_net);
            if (configFromNet) {
                // parse the dynamic config held by the application
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {// read the bundled config file
                InputStream input = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
            }

            // we get the current event
            int event = parser.getEventType();
            boolean done = false;
            boolean match = false;
            int itemCount = 0;
            while (event != XmlPullParser.END_DOCUMENT && !done) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // match turns on at the first sectionName start tag. After that, every
                        // start tag whose name begins with "item" is read as an item, at any depth
                        // and including a tag named "items".
                        if (!match && name.equals(sectionName)) {
                            match = true;
                        } else if (match && name.startsWith("item")) {
                            int attrCount = parser.getAttributeCount();
                            HashMap<String, String> item = new HashMap<>();

                            boolean show = false;
                            // All attributes are copied, and the item is kept only if it has an
                            // attribute named show (in any case) whose value parses as true.
                            for (int i = 0; i <= (attrCount - 1); i++) {
                                item.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                                if (!show && parser.getAttributeName(i).equalsIgnoreCase("show") && Boolean.parseBoolean(parser.getAttributeValue(i))) {
                                    show = true;
                                }
                            }

                            if (show) {
                                // itemCount always equals the list size, so this adds items in
                                // document order.
                                retValue.add(itemCount, item);
                                itemCount++;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // the section has been read completely
                        if (parser.getName().equals(sectionName) && match) {
                            done = true;
                            match = false;
                        }
                        break;
                }
                // We get the following event in the file
                event = parser.next();
            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    // JSON version of getItemsConfig: sectionName names an array in config.json. Each object's
    // values are stored as strings, and an object is kept only when a show key (in any case) reads
    // true. A missing or non-array section gives an empty list. An entry that is not an object
    // ends the scan with the items gathered up to that point.
    public static List<HashMap<String, String>> getAppConfig(Context context, String sectionName) {

        List<HashMap<String, String>> retValue = new ArrayList<>();
        String jsonStartInfo = loadJSONFromAsset(context, "config.json");

        try {
            JSONObject obj = new JSONObject(jsonStartInfo);
            JSONArray jsonArray = obj.getJSONArray(sectionName);

            int itemCount = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject listItem = jsonArray.getJSONObject(i);

                HashMap<String, String> item = new HashMap<>();

                boolean show = false;
                for (Iterator iterator = listItem.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    try {
                        String value = listItem.getString(key);
                        item.put(key, value);
                        if (!show && key.equalsIgnoreCase("show") && Boolean.parseBoolean(value)) {
                            show = true;
                        }
                    } catch (JSONException ex) {
                    }
                }
                if (show) {
                    retValue.add(itemCount, item);
                    itemCount++;
                }
            }

        } catch (JSONException e) {
        }
        return retValue;
    }

    // Reads the whole asset in a single read whose size comes from available(), then decodes it as
    // UTF-8. Returns null when the asset can't be opened or read. The JSON readers pass the result
    // directly to new JSONObject.
    public static String loadJSONFromAsset(Context context, String file) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(file);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    // Collects every attribute, including name itself, of each items element whose name attribute
    // equals itemTag. When several elements match, later values overwrite earlier ones under the
    // same key. The map is empty when nothing matches or reading fails.
    public static HashMap<String, String> getTagConfig(Context context, String itemTag) {

        HashMap<String, String> item = new HashMap<String, String>();

        try {
            // we need to create a new instance of XmlPullParserFactory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // we initiate the parser instance
            XmlPullParser parser = factory.newPullParser();

            boolean configFromNet = context.getResources().getBoolean(R.bool.get_config_from_net);
            if (configFromNet) {
                // parse the dynamic config held by the application
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {// read the bundled config file
                InputStream input = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
            }

            // we get the current event
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                String attrValue = parser.getAttributeValue(null, "name");

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // if current tag is starting
                        if (name.equals("items") && attrValue.equals(itemTag)) {
                            int attrCount = parser.getAttributeCount();
                            for (int i = 0; i <= (attrCount - 1); i++) {
                                item.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        // This END_TAG check has an empty body, so the scan always continues to
                        // the end of the document.
                        if (parser.getName().equals("items")) {
                        }
                        break;
                }
                // We get the following event in the file
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return item;
    }

    // True for any stored string, even "false" or an empty one; checkConfigTag below also requires
    // the text "true" in any case.
    public static boolean checkConfigTagExist(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        String routeAction = sharedPreferences.getString(key, null);
        return routeAction != null;
    }

    public static boolean checkConfigTag(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        String routeAction = sharedPreferences.getString(key, null);
        return routeAction != null && routeAction.equalsIgnoreCase("true");
    }

    // Scales only the alpha channel and keeps r, g and b. Example: an opaque color with ratio 0.5
    // gives round(255 × 0.5) = round(127.5) = 128.
    public static int getColorWithAlpha(int color, float ratio) {
        int newColor;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }

    // Splits tD into days, hours, minutes and seconds, using 60, 3600 and 86400 as the unit sizes,
    // and shows them as d:hh:mm:ss in Persian digits. Example: 93784 gives 1 day, 2 hours, 3
    // minutes and 4 seconds, so "1:02:03:04".
    public static String makeIncredibleTime(Context context, Date s, long timeStamp) {
        Long tD = getTimeDifferent(context, s, timeStamp);

        long second = (tD) % 60;
        long minute = (tD / 60) % 60;
        long hour = (tD / (60 * 60)) % 24;
        long day = (tD / (24 * 60 * 60));
        NumberFormat formatter = new DecimalFormat("00");

        String text = day + ":" + formatter.format(hour) + ":" + formatter.format(minute) + ":" + formatter.format(second);

        return toPersianNumber(text);
    }

    // Subtracts timeZone * 3600, cast to int, from timeStamp before wrapping it in a Date, then
    // returns s.getTime() minus that Date's getTime(). The result is positive when s is later.
    public static long getTimeDifferent(Context context, Date s, long timeStamp) {
        Date d = new Date(timeStamp - (int) (((AppStarter) context.getApplicationContext()).timeZone * 3600));//timezone
        return s.getTime() - d.getTime();
    }

    public static boolean StringIsNullOrEmpty(String value) {
        // The literal text "null" in any case also counts as empty, alongside a real null and "".
        return ((value == null) || (value.equalsIgnoreCase("null")) || (value.isEmpty()));
    }

    public static boolean urlHasProtocol(String url) {
        // Looks for "http" anywhere in the lowercased text, not only at the start; any URL
        // containing "https" also contains "http".
        url = url.toLowerCase();
        return (url.contains("http") || url.contains("https"));
    }

    // Returns the categories_parent_id attribute of global_config, or "0" when that attribute is
    // missing (null) or empty.
    public static String getCategoriesParentId(Context context) {
        String parentId = getStringConfig(context, "global_config", "categories_parent_id");
        if (parentId == null || parentId.isEmpty()) {
            parentId = "0";
        }
        return parentId;
    }

    // The body is empty, so every monitorLog call in this class, including those on error paths,
    // produces no output.
    public static void monitorLog(String msg) {
    }

    // Thread, started by signInDone, that sends the device model, registration id and app version
    // to siteApiUrl plus firebase_device_url through WebRequest1 with method POST. Android rejects
    // network I/O on the main thread, so callers use start() and not run().
    public static class RegisterFirebaseRegId extends Thread {

        Context mContext;
        String regId;

        public RegisterFirebaseRegId(Context context, String regId) {
            this.mContext = context;
            this.regId = regId;
        }

        @Override
        public void run() {// we need a thread for internet commute
            GC.monitorLog("Firebase reg id: " + regId);
            // TextUtils.isEmpty covers both null and "", so in either case nothing is sent.
            if (TextUtils.isEmpty(regId)) {
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("device_model", Build.MODEL);
            params.put("reg_id", regId);
            // The application object must be an AppStarter, because appVersion is read from it.
            params.put("version", ((AppStarter) mContext.getApplicationContext()).appVersion);
            try {
                WebRequest1 webRequest = new WebRequest1();
                webRequest.makeWebServiceCall(mContext.getApplicationContext(), mContext.getResources()
                        .getString(R.string.siteApiUrl) + mContext.getResources().getString(R.string.firebase_device_url), "POST", params);
            } catch (Exception ex) {
                // Failures go only to monitorLog, which does nothing, so a failed registration
                // makes no sound and is not tried again.
                GC.monitorLog("Error in Register Device Reg_id");
            }
        }
    }
}
