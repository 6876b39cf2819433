/*
 * Runs app start-up: it fetches site info into the local database, gets a dynamic menu and config
 * from cache or network, fetches shopping info, then either routes an incoming deep link or
 * notification URL or loads the home widgets and opens MainActivity with them. Each step is an
 * AsyncTask or callback that starts the next one on success, so the order is fixed: LoadSiteInfo,
 * then the menu and config loads, then LoadShoppingInfo, then runBaseCode. Two counters act as
 * joins: dynamicObjectCounter waits for the menu and config, and onlineWidgetCounter waits for the
 * banner and slider tasks. When the app is already running, only link routing happens. Failures
 * reported by the loading tasks go through goToErrorPage, whose fatalError flag keeps a second
 * error screen from opening.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customclasses.LoadBanners;
import com.brareza.pishgammobile.customclasses.LoadSliderImage;
import com.brareza.pishgammobile.customclasses.SendNotificationStatus;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.items.BannerImageItem;
import com.brareza.pishgammobile.items.InfoFieldsItem;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.brareza.pishgammobile.items.ProductHorizontalItem;
import com.brareza.pishgammobile.items.SiteFieldsItem;
import com.brareza.pishgammobile.items.SliderImageItem;
import com.brareza.pishgammobile.tools.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three interfaces let the banner, page-info and slider loader tasks report their results back
 * to this activity.
 */
public class SplashActivity extends Activity implements
        LoadBanners.getBanners,
        GetPageInfo.GetInfo,
        LoadSliderImage.getSliderImages
{

    /**
     * Counts home widgets of type product or vertical_products. getItemsOfConfig fills it, it
     * sizes productsThread and horizontalList, and it is passed to MainActivity.
     */
    byte countHorizontalProducts = 0;
    byte countHomeItems = 0;
    ArrayList<BannerImageItem> bannerImagesList;
    /**
     * Default slider size sent to MainActivity. getSliderOutput replaces both values only when a
     * slider result holds at least one image.
     */
    int sliderDimensionX = 855;
    int sliderDimensionY = 314;

    ArrayList<SliderImageItem> sliderImagesList;
    ArrayList<ProductHorizontalItem>[] horizontalList;
    /**
     * Set by goToErrorPage and by the failed-version path, so callbacks that fail later do not
     * open a second error screen.
     */
    boolean fatalError = false;
    boolean siteUpdate = false;
    boolean pageUpdate = false;
    /**
     * True when AppStarter reports the app as already running. In that case this screen only
     * routes an incoming link and never reads or loads the home widgets.
     */
    boolean appIsRunned;
    /**
     * Mirrors !dbExist at start. While it is true, LoadSiteInfo inserts every info row instead of
     * updating; saveGlobalFieldsFromDB(1) clears it.
     */
    boolean dbNoCreated = true;
    String notificationUrl;

    Intent extraIntent;
    Uri webUrl;
    /**
     * Phone page id, read from info row 29 or from the model lookup and copied into AppStarter.
     */
    String phonePageId = "";


    private DBHelper localDB = null;
    boolean dbExist;
    CircularProgressView loadingProgress;
    /**
     * Start time in milliseconds, used by gotoMainActivity to log how long the splash took.
     */
    long tickCount = 0;
    Thread[] productsThread;
    /**
     * Home widget maps from the "home_items" config. Each map needs a "type" entry because the
     * loops call equalsIgnoreCase on it directly. The list stays null until getItemsOfConfig runs.
     */
    List<HashMap<String, String>> listOfWidgets;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Taken before any setup, so the logged splash time includes layout inflation and the
        // whole load chain.
        tickCount = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // The database object belongs to the application, so the rows written here are the same
        // ones later screens read.
        localDB = ((AppStarter) getApplication()).appDB;
        loadingProgress = (CircularProgressView) findViewById(R.id.progress_view);
        loadingProgress.setColor(ContextCompat.getColor(this, R.color.colorSplashProgress));
        loadingProgress.startAnimation();
        startCode();
    }
    /**
     * Chooses between link routing for an app that is already running and the full start chain for
     * a fresh start.
     */
    private void startCode(){
        //check is app Running
        appIsRunned = ((AppStarter) getApplication()).getAppStatus();
        extraIntent = getIntent();
        GC.monitorLog("appIsRunning: " + appIsRunned);

        //count app runs
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
        // Launch counter. For example, a first run reads 0 and stores 1. commit writes
        // synchronously, so the new count is saved before any loading begins.
        int runCount = sharedPref.getInt("app_running_counter", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("app_running_counter", runCount + 1);
        editor.commit();

        fatalError = false;
        dbExist = localDB.checkDataBase();
        webUrl = extraIntent.getData();
        notificationUrl = extraIntent.getStringExtra("notificationUrl");
        // A running app with neither a data URI nor a notification URL has nothing to route, so
        // this screen closes at once.
        if (appIsRunned){
            if (webUrl == null && notificationUrl == null){
                finish();
            }else{
                checkIfExternalLink();
            }
        }else{
            // Tells LoadSiteInfo whether to seed all info rows (no database yet) or to compare and
            // update the existing ones.
            if (!dbExist){
                dbNoCreated = true;
            }else{
                dbNoCreated = false;
            }
            GC.monitorLog("DataBase Is Exists: " + dbExist);
            // Starts the chain. Its success leads through the menu and config loads and
            // LoadShoppingInfo to runBaseCode.
            new LoadSiteInfo().execute();
        }


    }
    /**
     * Reached only after LoadShoppingInfo succeeds. The widget config is read first because
     * runHomeAsync, and the home paths of checkIfExternalLink, use listOfWidgets and the counts it
     * sets.
     */
    private void runBaseCode(){
        //read home widgets from config
        getItemsOfConfig();
        if (webUrl == null && notificationUrl == null){
            runHomeAsync();
        }else{
            checkIfExternalLink();
        }
    }

    @Override
    public void onDestroy(){
        GC.monitorLog("Splash On DEstroy!!!");
        super.onDestroy();
    }
    /**
     * A notification URL takes priority over a deep link. Site URLs outside the static folder are
     * resolved through GetPageInfo, whose answer comes back in getPageInfoFinished; any other URL
     * is opened through GC.gotoWebAddress.
     */
    private void checkIfExternalLink(){
        GC.monitorLog("extraIntent: " + extraIntent.toString());
        String msg = extraIntent.getStringExtra("message");
        String msgId= extraIntent.getStringExtra("message_id");

        try {
            if (notificationUrl != null) {
                GC.monitorLog("Firebase Message: " + msg + ", Firebase notificationUrl is: " + notificationUrl);
                if (notificationUrl.startsWith(getString(R.string.site_address)) && !notificationUrl.startsWith(getString(R.string.site_static_folder))) {
                    new GetPageInfo(this).execute(GC.repeairQKey(notificationUrl) ,"");
                } else {
                    GC.gotoWebAddress(notificationUrl, this);
                }
                // The delivery status goes out only when a non-empty message id came with the
                // notification. The thread pool lets it run alongside GetPageInfo instead of
                // queuing behind it.
                if (msgId != null && !msgId.isEmpty()) {
                    new SendNotificationStatus(this, getResources().getString(R.string.notification_url), msgId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                if (webUrl != null) {
                    String linkPath = webUrl.toString();
                    GC.monitorLog("Deep Link, Url Path is " + linkPath );
                    // A home link on a fresh start loads the home widgets. A home link while the
                    // app is running matches neither branch, so nothing further is started here.
                    if (!appIsRunned && GC.checkUrlIsHome(this, linkPath)){
                        runHomeAsync();
                    }else if (!GC.checkUrlIsHome(this, linkPath)){
                        //goto url
                        if (linkPath.startsWith(getString(R.string.site_address)) && !linkPath.startsWith(getString(R.string.site_static_folder))){
                            new GetPageInfo(this).execute(GC.repeairQKey(linkPath) ,"");

                        }else{
                            GC.gotoWebAddress(linkPath, this);
                        }
                        // The screen closes as soon as the page lookup or browser open has been
                        // started, without waiting for the lookup result.
                        finish();
                    }

                }else{
                    // Only a fresh start gets here, because a running app with neither a link nor
                    // a notification already finished in startCode.
                    runHomeAsync();
                }
            }
        }catch (Exception x) {
            // A running app has not read its home widgets here, so this screen just closes, as
            // it does with nothing to route.
            if (appIsRunned)
                finish();
            else
                runHomeAsync();
        }

    }
    /**
     * needGetDeviceModel is set by getItemsOfConfig when a product widget has the key phone_model.
     * Row 29 is the one seeded as "phone_page_id"; if it is empty or "0", getMobileModel runs the
     * WebView lookup, which calls loadHomeWidget itself. Otherwise the widgets load directly.
     */
    private void runHomeAsync(){
        if (((AppStarter)getApplicationContext()).needGetDeviceModel) {
            if (localDB.getInfoData(29).isEmpty() || localDB.getInfoData(29).equalsIgnoreCase("0")) {
                GC.monitorLog("Phone Model Not saved!!");
                getMobileModel();
            }
            else{
                GC.monitorLog("Phone Model saved!!");
                loadHomeWidget();
            }
        }else{
            loadHomeWidget();
        }
    }

    @Override
    public void getBannersOutput(int errorCode, String errorString, boolean result, int position, ArrayList<BannerImageItem> itemsList) {
        if (result){
            onlineWidgetCounter--;
            bannerImagesList = itemsList;
            if (onlineWidgetCounter== 0){
                initFinishSplash();
            }

        }else{
            if (!fatalError)
                goToErrorPage(-1, errorCode);
        }
    }

    @Override
    public void getSliderOutput(int errorCode, String errorString, boolean result, int position, ArrayList<SliderImageItem> sliderList, int x, int y){

        if (result){
            onlineWidgetCounter--;
            if (sliderList != null) {
                if (sliderList.size() > 0) {
                    sliderImagesList = sliderList;
                    sliderDimensionX = x;
                    sliderDimensionY = y;
                }
            }
            if (onlineWidgetCounter== 0){
                initFinishSplash();
            }
        }else{
            if (!fatalError)
                goToErrorPage(-1, errorCode);
        }
    }

    /**
     * Each widget map goes into its own Bundle, which is merged into the intent under an indexed
     * key. For example, three widgets give homeItem0 to homeItem2 with countHomeItems 3, so
     * MainActivity can read them back by index. Banner and slider lists are added only when
     * non-empty. This activity does not finish itself here.
     */
    private void gotoMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        for (int i = 0; i < listOfWidgets.size(); i++){
            Bundle params = new Bundle();
            params.putSerializable("homeItem" + i, listOfWidgets.get(i));
            intent.putExtras(params);
        }
        if (bannerImagesList != null) {
            if (bannerImagesList.size() > 0) {
                Bundle params = new Bundle();
                params.putSerializable("bannerImages", bannerImagesList);
                intent.putExtras(params);
            }
        }

        if (sliderImagesList != null){
            if (sliderImagesList.size() > 0){
                Bundle params = new Bundle();
                params.putSerializable("sliderImages", sliderImagesList);
                intent.putExtras(params);
            }
        }

        intent.putExtra("sliderDimensionX", sliderDimensionX);
        intent.putExtra("sliderDimensionY", sliderDimensionY);
        intent.putExtra("countHomeItems", countHomeItems);
        intent.putExtra("countHorizontalProducts", countHorizontalProducts);

        intent.putExtra("pageNeedUpdate", pageUpdate);
        intent.putExtra("dbIsExist", dbExist);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        GC.monitorLog("Splash Time: " + (System.currentTimeMillis() - tickCount));
    }
    /**
     * Reads the widget list and the default category view type, then counts the product widgets
     * that MainActivity fills later.
     */
    private void getItemsOfConfig(){
        listOfWidgets = GC.getItemsConfig(this, "home_items");
        ((AppStarter)getApplication()).categoryViewStatus = GC.getStringConfig(this, "global_config","category_product_type_default");
        for(int i = 0; i < listOfWidgets.size(); i++){
            HashMap<String, String> item = listOfWidgets.get(i);
            // Both product kinds count toward countHorizontalProducts. A phone_model key on one of
            // them means the device model must be looked up before the home widgets load.
            if (item.get("type").equalsIgnoreCase("product") || item.get("type").equalsIgnoreCase("vertical_products")){
                countHorizontalProducts++;
                if (item.get("key") != null) {
                    if (item.get("key").equalsIgnoreCase("phone_model")) {
                        ((AppStarter) getApplicationContext()).needGetDeviceModel = true;
                    }
                }
            }
        }
        countHomeItems = (byte)listOfWidgets.size();
        // One slot per product widget. For example, widgets banners, product and vertical_products
        // give an array of length 2.
        productsThread = new Thread[countHorizontalProducts];
    }

    /**
     * Posts the device model to the site's phone-detect address in a hidden WebView and reads the
     * JSON reply from the page body through the HtmlViewer JavaScript bridge. The bridge's
     * showHTML then starts loadHomeWidget.
     */
    protected void getMobileModel() {
        GC.monitorLog("Run getMobileModel");
        try {
            WebView webView = (WebView) findViewById(R.id.model_web_view);
            webView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                // hand the page body back to MyJavaScriptInterface.showHTML
                public void onPageFinished(WebView view, String url) {
                    view.loadUrl("javascript:HtmlViewer.showHTML" +
                            "(document.getElementsByTagName('body')[0].innerHTML);");
                }
            });
            // JavaScript must be enabled, or the script injected in onPageFinished cannot call the
            // HtmlViewer bridge.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
            // The POST body is the Base64 encoding of "model=" followed by Build.MODEL.
            String data = "model=" + Build.MODEL;
            GC.monitorLog("deviceName: " + data);
            GC.monitorLog("phone Detect Url: "+ getResources().getString(R.string.siteApiUrl) +getResources().getString(R.string.phone_detect_url));
            webView.postUrl(getResources().getString(R.string.siteApiUrl) +
                    getResources().getString(R.string.phone_detect_url),
                    Base64.encode(data.getBytes(), Base64.DEFAULT));

        } catch (Exception ex) {
            // If the WebView setup fails, the lookup is skipped and the widgets load directly, so
            // start-up does not stall waiting for a bridge call that will never come.
            loadHomeWidget();
        }
    }

    /**
     * Only banners and slider widgets start network tasks here, and onlineWidgetCounter counts
     * each one started. For example, one banners and one slider widget set it to 2; the first
     * callback lowers it to 1 and the second to 0, which opens MainActivity.
     */
    private void loadHomeWidget(){
        horizontalList = new ArrayList[countHorizontalProducts];
        HashMap<String, String> widgetItem;
        boolean loaded = false;
        GC.monitorLog("getHomeWidget Run");
        for (int i = 0; i < listOfWidgets.size(); i++){
            widgetItem = listOfWidgets.get(i);
            GC.monitorLog("Run Home Item " + i);
            if (widgetItem.get("type").equalsIgnoreCase("banners")){
                loaded = true;
                onlineWidgetCounter++;
                new LoadBanners(this, String.valueOf(i), widgetItem.get("query"), getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }else if(widgetItem.get("type").equalsIgnoreCase("slider")){
                loaded = true;
                onlineWidgetCounter++;
                new LoadSliderImage(this, String.valueOf(i),widgetItem.get("query"), getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
        // With no online widget there is no callback to wait for, so MainActivity opens right
        // away.
        if (!loaded){
            initFinishSplash();
        }

    }
    private void initFinishSplash(){
        gotoMainActivity();
    }
    //Load Site Info
    class LoadSiteInfo extends AsyncTask<String, Void, Boolean>{
        /**
         * Stays -1 unless the server sends an error_code. It is passed to the error page on
         * failure.
         */
        private int errorCode = -1;
        private String errorString = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            String regId = getSharedPreferences("ah_firebase", MODE_PRIVATE).getString("regId", null);
            // The query carries the app version and, when a Firebase registration id is stored
            // under "ah_firebase", also a reg_id parameter. Without a stored id, only version is
            // sent.
            String url = GC.makeFullAddress(getResources().getString(R.string.infoPageURL) + "?version=" + ((AppStarter)getApplication()).appVersion + (regId != null ? "&reg_id=" + regId : ""),"", getApplicationContext());
            GC.monitorLog(url);

            JSONObject jsonObject = new WebRequest1().makeWebServiceCall(getApplicationContext(), url, "GET");
            // No response counts as a failure, and errorCode stays -1.
            if(jsonObject == null)
                return false;
            try
            {
                // A response with both error and error_code is a server error. If either key is
                // missing, a read throws, and the catch below handles the response as a success.
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                }catch (Exception e) {
                    ((AppStarter)getApplication()).updateVersionCode = Integer.parseInt(jsonObject.getString("update_version"));
                    // An update_version of 2 opens FailVersion, finishes this activity and ends
                    // the start chain here.
                    if (((AppStarter)getApplication()).updateVersionCode == 2){
                        GC.monitorLog("app version fail!!!");
                        Intent failVersion = new Intent(SplashActivity.this, FailVersion.class);
                        startActivity(failVersion);
                        finish();
                        fatalError = true;
                        return false;
                    }
                    // Kept in fields so onPostExecute can compare them with the timestamps saved
                    // beside the cached menu and config XML.
                    menuUpdateTime = jsonObject.getString("menu_update");
                    configUpdateTime = jsonObject.getString("config_update");

                    // A fresh database gets rows 0 to 31 in fixed slots. Other code reads by these
                    // numbers, for example row 29 in runHomeAsync and rows 9, 11, 12, 14, 15 and
                    // 18 to 20 in saveGlobalFieldsFromDB. The server time is stored in both row 10
                    // and row 30.
                    if (dbNoCreated) {
                        GC.monitorLog("Save DataBase");
                        localDB.insertInfo( 0,"domain", jsonObject.getString("domain"));
                        localDB.insertInfo( 1,"id", jsonObject.getString("id"));
                        localDB.insertInfo( 2,"plan", jsonObject.getString("plan"));
                        localDB.insertInfo( 3,"root", jsonObject.getString("root"));
                        localDB.insertInfo( 4,"status", jsonObject.getString("status"));
                        localDB.insertInfo( 5,"time", jsonObject.getString("time"));
                        localDB.insertInfo( 6,"title", jsonObject.getString("title"));
                        localDB.insertInfo( 7,"update", jsonObject.getString("update"));
                        localDB.insertInfo( 8,"url", jsonObject.getString("url"));
                        localDB.insertInfo( 9,"Signin", "0");
                        String serverTime = jsonObject.getString("server_time");
                        localDB.insertInfo(10,"server_time", serverTime);
                        localDB.insertInfo(11,"privatekey", "");
                        localDB.insertInfo(12,"userNickName", "");
                        localDB.insertInfo(13,"pagesSaved", "false");
                        ((AppStarter)getApplication()).pagesSaved = false;
                        localDB.insertInfo(14,"basketSession", "");
                        localDB.insertInfo(15,"basketCount", "0");
                        localDB.insertInfo(16,"timeZone", jsonObject.getString("timezone"));
                        localDB.insertInfo(17,"pageUpdate", jsonObject.getString("page_update"));
                        localDB.insertInfo(18,"activeAddressId", "");
                        localDB.insertInfo(19,"paymentMethodId", "");
                        localDB.insertInfo(20,"phoneModel", "");
                        localDB.insertInfo(21, "db_version", String.valueOf(localDB.getVersion()));
                        localDB.insertInfo(22, "update_message", "no");
                        localDB.insertInfo(23, "app_version", ((AppStarter)getApplication()).appVersion);
                        localDB.insertInfo(24, "phone_correct", "");
                        localDB.insertInfo(25, "phone_detect", "");
                        localDB.insertInfo(26, "phone_id", "");
                        localDB.insertInfo(27, "phone_image", "");
                        localDB.insertInfo(28, "phone_model", "");
                        localDB.insertInfo(29, "phone_page_id", "");
                        localDB.insertInfo(30, "week_server_time", serverTime);
                        localDB.insertInfo(31, "postMethodId", "");
                        // When GC.databaseUpdateStatus is set, the user fields held in
                        // GC.minFields overwrite the defaults just inserted and are loaded into
                        // AppStarter by path 2.
                        if(GC.databaseUpdateStatus){
                            localDB.updateInfo( 9, "Signin", GC.minFields.Signin);
                            localDB.updateInfo(11, "privatekey", GC.minFields.privatekey);
                            localDB.updateInfo(12, "userNickName", GC.minFields.userNickName);
                            localDB.updateInfo(14, "basketSession", GC.minFields.basketSession);
                            localDB.updateInfo(15, "basketCount", GC.minFields.basketCount);
                            saveGlobalFieldsFromDB(2);
                        }


                    }else{
                        // For an existing database, row 10 is always refreshed. Rows 7 and 17 are
                        // compared case-insensitively with the server values, and a different
                        // value is stored and raises siteUpdate or pageUpdate. The timezone row is
                        // rewritten only together with row 7.
                        localDB.updateInfo(10, "server_time", jsonObject.getString("server_time"));
                        if (!jsonObject.getString("update").equalsIgnoreCase(localDB.getInfoData(7))){
                            GC.monitorLog("Site Update Need");
                            localDB.updateInfo(7, "update", jsonObject.getString("update"));
                            siteUpdate = true;
                            localDB.updateInfo(16, "timeZone", jsonObject.getString("timezone"));
                        }
                        if (!jsonObject.getString("page_update").equalsIgnoreCase(localDB.getInfoData(17))){
                            GC.monitorLog("Page Update Need");
                            localDB.updateInfo(17, "pageUpdate", jsonObject.getString("page_update"));
                            pageUpdate = true;
                        }
                        ((AppStarter)getApplication()).timeZone = jsonObject.getDouble("timezone");
                        ((AppStarter)getApplication()).pagesSaved = localDB.getInfoData(13).equalsIgnoreCase("true");
                    }
                    // Loads the global fields from the rows unless path 2 already did. On a fresh
                    // database this reads the defaults just inserted, so Signin "0" gives signIn
                    // false and basketCount "0" gives 0.
                    if (!GC.databaseUpdateStatus) {
                        saveGlobalFieldsFromDB(1);
                    }
                    result = true;
                }

            }
            catch (JSONException e)
            {
                // A missing key leaves result false, so onPostExecute opens the error page with
                // the errorCode read so far.
                e.printStackTrace();

            }
            return result;
        }
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute after it has
         * finished.
         */
        String menuUpdateTime = "";
        String configUpdateTime = "";
        /**
         * On success, it works out how many of menu and config must be fetched or taken from the
         * cache, and starts LoadShoppingInfo once none are left. onPostExecute already runs on the
         * UI thread, so runOnUiThread runs the block at once.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(success)
                    {
                        // Each enabled source adds one to the counter before any load starts, so a
                        // quick cache hit cannot bring it to 0 while another load is still
                        // pending. With both enabled, the counter starts at 2.
                        if (getResources().getBoolean(R.bool.get_menu_from_net)){
                            dynamicObjectCounter ++;
                        }
                        if (getResources().getBoolean(R.bool.get_config_from_net)){
                            dynamicObjectCounter++;
                        }

                        if (dynamicObjectCounter > 0){
                            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
                            String menuXml = sharedPref.getString("dynamicMenu", null);
                            String oldMenuUpdateTime = sharedPref.getString("menuUpdate", null);
                            String configXml = sharedPref.getString("dynamicConfig", null);
                            String oldConfigUpdateTime = sharedPref.getString("configUpdate", null);
                            if (getResources().getBoolean(R.bool.get_menu_from_net)){
                                if (menuXml != null){
                                    // Cached XML is reused unless a stored timestamp exists and
                                    // differs from the server's. For example, stored "a" against
                                    // server "b" downloads again; cached XML with no stored
                                    // timestamp is reused; no cached XML always downloads.
                                    if (oldMenuUpdateTime != null && !oldMenuUpdateTime.equalsIgnoreCase(menuUpdateTime)){
                                        new LoadDynamicMenu().execute(getString(R.string.siteApiUrl) + getString(R.string.menu_url),menuUpdateTime);
                                    }else{
                                        ((AppStarter) getApplication()).dynamicMenuXml = menuXml;
                                        GC.monitorLog("dynamicMenu: " + menuXml);
                                        dynamicObjectCounter--;
                                        if (dynamicObjectCounter == 0)
                                            new LoadShoppingInfo().execute();
                                    }
                                }else{
                                    new LoadDynamicMenu().execute(getString(R.string.siteApiUrl) + getString(R.string.menu_url),menuUpdateTime);
                                }
                            }
                            if (getResources().getBoolean(R.bool.get_config_from_net)){
                                if (configXml != null){
                                    // Same cache rule as the menu: reuse unless the stored config
                                    // timestamp exists and differs from config_update.
                                    if (oldConfigUpdateTime != null && !oldConfigUpdateTime.equalsIgnoreCase(configUpdateTime)){
                                        new LoadDynamicConfig().execute(getString(R.string.siteApiUrl) + getString(R.string.config_url),configUpdateTime);
                                    }else{
                                        ((AppStarter) getApplication()).dynamicConfigXml = configXml;
                                        dynamicObjectCounter--;
                                        if (dynamicObjectCounter == 0)
                                            new LoadShoppingInfo().execute();
                                    }
                                }else{
                                    new LoadDynamicConfig().execute(getString(R.string.siteApiUrl) + getString(R.string.config_url),configUpdateTime);
                                }
                            }
                        }else {
                            // Neither source is enabled, so shopping info is fetched directly.
                            new LoadShoppingInfo().execute();
                        }

                        GC.monitorLog("Finish Load Info!!!");
                    }else
                    {
                        // Skipped when fatalError is already set, which is the case after the
                        // failed-version path has opened FailVersion.
                        if (!fatalError)
                            goToErrorPage(-1, errorCode);
                        GC.monitorLog("Finish Load Info!!! By Error");
                    }
                }
            });
        }

    }
    //Load Shipping Info
    class LoadShoppingInfo extends AsyncTask<String, Void, Boolean>{
        /**
         * Stays -1 unless the server sends an error_code, and goes to the error page on failure.
         */
        private int errorCode = -1;
        private String errorString = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            String url = GC.makeFullAddress(getResources().getString(R.string.shoppingInfoURL),"", getApplicationContext());
            GC.monitorLog(url);

            JSONObject jsonObject = new WebRequest1().makeWebServiceCall(getApplicationContext(), url, "GET");
            if(jsonObject != null)
            {
                try
                {
                    try {
                        errorString = jsonObject.getString("error");
                        errorCode = jsonObject.getInt("error_code");
                        return false;
                    }catch (Exception e) {
                        // All three objects and every listed key are required. A missing one
                        // throws JSONException, which leaves result false.
                        JSONObject fileFields = jsonObject.getJSONObject("file_fields");
                        JSONObject infoField = jsonObject.getJSONObject("info");
                        JSONObject stuffFields = jsonObject.getJSONObject("stuff_fields");
                        SiteFieldsItem siteFieldsItem = new SiteFieldsItem();
                        siteFieldsItem.setAddress(fileFields.getString("address"));
                        siteFieldsItem.setDescription(fileFields.getString("description"));
                        siteFieldsItem.setEmail(fileFields.getString("email"));
                        siteFieldsItem.setFamily(fileFields.getString("family"));
                        siteFieldsItem.setLocation(fileFields.getString("location"));
                        siteFieldsItem.setMobile(fileFields.getString("mobile"));
                        siteFieldsItem.setName(fileFields.getString("name"));
                        siteFieldsItem.setPostalcode(fileFields.getString("postalcode"));
                        siteFieldsItem.setTel(fileFields.getString("tel"));
                        InfoFieldsItem infoFieldsItem = new InfoFieldsItem();
                        infoFieldsItem.setCity(infoField.getString("city"));
                        infoFieldsItem.setName(infoField.getString("name"));
                        infoFieldsItem.setPhone(infoField.getString("phone"));
                        infoFieldsItem.setPostalbox(infoField.getString("postalbox"));
                        infoFieldsItem.setPostalcode(infoField.getString("postalcode"));
                        infoFieldsItem.setShortname(infoField.getString("shortname"));
                        infoFieldsItem.setState(infoField.getString("state"));

                        SiteFieldsItem stuffFieldsItem = new SiteFieldsItem();
                        stuffFieldsItem.setAddress(stuffFields.getString("address"));
                        stuffFieldsItem.setDescription(stuffFields.getString("description"));
                        stuffFieldsItem.setEmail(stuffFields.getString("email"));
                        stuffFieldsItem.setFamily(stuffFields.getString("family"));
                        stuffFieldsItem.setLocation(stuffFields.getString("location"));
                        stuffFieldsItem.setMobile(stuffFields.getString("mobile"));
                        stuffFieldsItem.setName(stuffFields.getString("name"));
                        stuffFieldsItem.setPostalcode(stuffFields.getString("postalcode"));
                        stuffFieldsItem.setTel(stuffFields.getString("tel"));
                        ((AppStarter) getApplicationContext()).shippingInfoItem.setFileFields(siteFieldsItem);
                        ((AppStarter) getApplicationContext()).shippingInfoItem.setInfoField(infoFieldsItem);
                        ((AppStarter) getApplicationContext()).shippingInfoItem.setStuffFields(stuffFieldsItem);




                        result = true;
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            runOnUiThread(new Runnable()
            {
                public void run()
                {

                    if(success)
                    {
                        // The last step of the network chain: it hands over to the widget config
                        // and the link or home routing.
                        runBaseCode();
                        GC.monitorLog("Finish Load Shopping Info!!!");
                    }else
                    {
                        if (!fatalError)
                            goToErrorPage(-1, errorCode);
                    }
                }
            });
        }

    }

    /**
     * Downloads the menu XML. params[0] is the URL and params[1] is the server's menu_update time,
     * saved with the XML.
     */
    class LoadDynamicMenu extends AsyncTask<String, Void, Boolean>{
        String menuUpdateTime;
        String menuXml = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String menuUrl = params[0];
            menuUpdateTime = params[1];
            XMLParser loadXml = new XMLParser();
            GC.monitorLog("menuUrl: " + menuUrl);
            try{
                menuXml = loadXml.getXmlFromUrl(menuUrl);
                return true;

            }catch (Exception e){
                // Any download or parse exception counts as a failure and leads to the error page.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            runOnUiThread(new Runnable()
            {
                public void run()
                {

                    if(success)
                    {
                        ((AppStarter) getApplication()).dynamicMenuXml = menuXml;
                        // The XML and its timestamp are saved together, so the next start can
                        // compare menuUpdate with the server's menu_update and skip the download
                        // when they match.
                        Context context = getApplicationContext();
                        SharedPreferences.Editor sharePref = context.getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE).edit();
                        sharePref.putString("dynamicMenu", menuXml);
                        sharePref.putString("menuUpdate", menuUpdateTime);
                        sharePref.commit();

                        // Whichever of the menu and config loads finishes last starts
                        // LoadShoppingInfo.
                        dynamicObjectCounter--;
                        if (dynamicObjectCounter == 0)
                            new LoadShoppingInfo().execute();
                    }else
                    {
                        // Opens the error page with code -1, without checking fatalError first.
                        goToErrorPage(-1, -1);
                    }
                }
            });
        }

    }

    /**
     * Downloads the config XML. params[0] is the URL and params[1] is the server's config_update
     * time, saved with the XML.
     */
    class LoadDynamicConfig extends AsyncTask<String, Void, Boolean>{
        String configXml = "";
        String configUpdateTime;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String configUrl = params[0];
            configUpdateTime = params[1];
            XMLParser loadXml = new XMLParser();
            GC.monitorLog("configUrl: " + configUrl);
            try{
                configXml = loadXml.getXmlFromUrl(configUrl);
                return true;

            }catch (Exception e){
                // Any exception counts as a failure and leads to the error page with code -1.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            runOnUiThread(new Runnable()
            {
                public void run()
                {

                    if(success)
                    {
                        ((AppStarter) getApplication()).dynamicConfigXml = configXml;
                        // Saving configUpdate next to the XML lets the next start reuse the cache
                        // when the server time is unchanged.
                        Context context = getApplicationContext();
                        SharedPreferences.Editor sharePref = context.getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE).edit();
                        sharePref.putString("dynamicConfig", configXml);
                        sharePref.putString("configUpdate", configUpdateTime);
                        sharePref.commit();
                        dynamicObjectCounter--;
                        if (dynamicObjectCounter == 0)
                            new LoadShoppingInfo().execute();

                    }else
                    {
                        goToErrorPage(-1, -1);
                    }
                }
            });
        }

    }

    /**
     * Number of banner and slider tasks started by loadHomeWidget that have not yet reported
     * success.
     */
    int onlineWidgetCounter = 0;
    /**
     * Number of menu and config loads still pending; LoadShoppingInfo starts when it reaches 0.
     */
    int dynamicObjectCounter = 0;

    /**
     * Path 1 loads the user, address, payment, phone and basket fields from the info rows into
     * AppStarter. Any other value takes the sign-in, key, nickname and basket fields from
     * GC.minFields. basketCount must hold an integer string, since both paths parse it.
     */
    private void saveGlobalFieldsFromDB(int from){
        if (from == 1){
            dbNoCreated = false;
            ((AppStarter) getApplication()).signIn = localDB.getInfoData(9).equalsIgnoreCase("1");
            ((AppStarter) getApplication()).activeAddressId = localDB.getInfoData(18);
            ((AppStarter) getApplication()).paymentMethodId = localDB.getInfoData(19);
            ((AppStarter) getApplication()).phoneModel = localDB.getInfoData(20);
            phonePageId = localDB.getInfoData(29);
            ((AppStarter)getApplication()).phonePageId = phonePageId;
            // The private key and nickname are copied only for a signed-in user.
            if (((AppStarter) getApplication()).signIn) {
                ((AppStarter) getApplication()).privateKey = localDB.getInfoData(11);
                ((AppStarter) getApplication()).userNickName = localDB.getInfoData(12);
            }

            ((AppStarter) getApplication()).basketSession = localDB.getInfoData(14);
            ((AppStarter) getApplication()).basketCount = Integer.parseInt(localDB.getInfoData(15));
        }else{
            ((AppStarter) getApplication()).signIn = GC.minFields.Signin.equalsIgnoreCase("1");
            ((AppStarter) getApplication()).privateKey = GC.minFields.privatekey;
            ((AppStarter) getApplication()).userNickName = GC.minFields.userNickName;
            ((AppStarter) getApplication()).basketSession = GC.minFields.basketSession;
            ((AppStarter) getApplication()).basketCount = Integer.parseInt(GC.minFields.basketCount);
        }
    }
    /**
     * A fresh start that resolves to the home page loads the home widgets. Any other result, or
     * any result while the app is running, opens the matching screen through GC.gotoPageByInfo.
     */
    @Override
    public void getPageInfoFinished(PageInfoItem pageInfoItem) {
        if (!appIsRunned && pageInfoItem.getPageType() != null && pageInfoItem.getPageType().equalsIgnoreCase("home")){
            runHomeAsync();
        }else {
            GC.gotoPageByInfo(this, pageInfoItem);
        }
    }

    /**
     * A productId of -1 skips the log line.
     */
    private void goToErrorPage(int productId, int errorCode) {

        if (productId != -1)
            GC.monitorLog("Products "+ productId + " Internet Error!!");

        // Set before leaving, so other callbacks that fail after this see it and do not open
        // NoInternet again.
        fatalError = true;
        Intent iNoInternet = new Intent(this, NoInternet.class);
        iNoInternet.putExtra("whichActivity", "SplashActivity");
        iNoInternet.putExtra("errorCode", errorCode);
        // Passes the notification URL from the launching intent on to NoInternet.
        iNoInternet.putExtra("notificationUrl", extraIntent.getStringExtra("notificationUrl"));
        // A 401 code adds the account_deleted message; other codes send only the code.
        if (errorCode == 401){
            iNoInternet.putExtra("errorMessage", getResources().getString(R.string.account_deleted));
        }
        startActivity(iNoInternet);
        finish();
    }

    /**
     * Bridge object registered as "HtmlViewer" in getMobileModel. It receives the lookup page's
     * body text and stores the device model fields.
     */
    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String pHtml) {
            GC.monitorLog("Run getMobileModel showHTML");
            try{
                // Html.fromHtml turns the body markup into plain text with entities decoded, so
                // the JSON inside can be parsed.
                String objectStr = Html.fromHtml(pHtml).toString();
                JSONObject jsonRootObject = new JSONObject(objectStr);
                String correct = jsonRootObject.getString("phone_correct");
                String detect = jsonRootObject.getString("phone_detect");
                String model = jsonRootObject.getString("phone_model");
                ((AppStarter) getApplication()).phoneModel = correct.isEmpty() ? detect : correct;

                // Model fallback order is phone_correct, then phone_detect, then phone_model. For
                // example, correct "" and detect "X" give "X"; all three empty give "".
                if (((AppStarter) getApplication()).phoneModel.isEmpty()){
                    ((AppStarter) getApplication()).phoneModel = model;
                }
                phonePageId = jsonRootObject.getString("phone_page_id");
                ((AppStarter)getApplication()).phonePageId = phonePageId;
                // Rows 20 and 24 to 29 are written, so on the next start runHomeAsync finds row 29
                // filled and skips the lookup, unless the stored page id is empty or "0".
                localDB.updateInfo(20, "phoneModel", ((AppStarter) getApplication()).phoneModel);
                localDB.updateInfo(24, "phone_correct", jsonRootObject.getString("phone_correct"));
                localDB.updateInfo(25, "phone_detect", jsonRootObject.getString("phone_detect"));
                localDB.updateInfo(26, "phone_id", jsonRootObject.getString("phone_id"));
                localDB.updateInfo(27, "phone_image", jsonRootObject.getString("phone_image"));
                localDB.updateInfo(28, "phone_model", jsonRootObject.getString("phone_model"));
                localDB.updateInfo(29, "phone_page_id", phonePageId);
            }catch (Exception e){
                GC.monitorLog("Detect Phone Model Error: " + e.toString());
            }
            // This always runs, even after an error, so the splash keeps going without a model.
            // The bridge calls this off the UI thread, so the widgets load on the UI thread.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    loadHomeWidget();
                }
            });
        }

    }

}
