/*
 * Application subclass that holds process-wide state for the activities: fonts, the database
 * helper, the app version, and basket, address, sign-in and display fields and flags. Its onCreate
 * measures the screen width and loads the light and bold typefaces from asset files named by
 * string resources. It then stores the static instance, creates the DBHelper and reads the package
 * versionName into appVersion. Activities reach it by casting getApplication() or
 * getApplicationContext(), or through getInstance(), and read and write its public fields
 * directly.
 */
package com.brareza.pishgammobile;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.items.ShippingInfoItem;

import java.util.HashMap;
import java.util.Locale;

public class AppStarter extends Application {

    /**
     * Assigned in onCreate; getInstance returns null until then.
     */
    private static AppStarter mInstance;
    /**
     * Starts false and changes only through setAppStatus.
     */
    private boolean appIsRunned = false;
    public DBHelper appDB = null;
    /**
     * Fallback kept if the package lookup in onCreate fails.
     */
    public String appVersion = "1.0";
    public String basketSession = "";
    public String privateKey = "";
    public String activeAddressId = "";
    public String paymentMethodId = "";
    public String userNickName = "";
    public double timeZone = 0;
    public boolean signIn = false;
    public int basketCount = 0;
    public float[] thumbImage =  new float[] {0f, 0f, 1f};
    public float[] normalImage = new float[] {0f, 0f, 1f};
    public float[] thumbArticlesImage = new float[] {0f, 0f, 1f};
    public boolean pagesSaved = false;
    public boolean changeBasket = false;
    public boolean refreshAddress = false;
    public int activeAddressPosition = 0;
    public String phoneModel = "";
    public String phonePageId = "";
    public int updateVersionCode = 0;
    public int basketManageRunNumber = 0;
    public boolean clearPicassoPageImages = false;
    public String categoryViewStatus = "single";
    public String dynamicMenuXml = "";
    public String phoneModelQuery = "";
    public String siteInfoImageUrl = "";
    public String dynamicConfigXml = "";
    public Long fullPrice = 0L;
    public boolean mainActivityinMemory = false;
    public boolean needGetDeviceModel = false;
    HashMap<String, String> phoneModelSetting;
    public int screenWidthInDIP;

    int basketType = -1;
    ShippingInfoItem shippingInfoItem = new ShippingInfoItem();

    public String basketText = "";

    public boolean getAppStatus() {
        return appIsRunned;
    }

    public void setAppStatus(boolean status) {
        this.appIsRunned = status;
    }

    private Typeface fontLite;

    /**
     * Both fonts are set once in onCreate; getFontLite and getFontBold return null if called
     * before that.
     */
    private void setFontLite(Typeface input) {
        fontLite = input;
    }

    public Typeface getFontLite() {
        return fontLite;
    }

    private Typeface fontBold;

    private void setFontBold(Typeface input) {
        fontBold = input;
    }

    public Typeface getFontBold() {
        return fontBold;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenWidthInDIP = GC.getScreenWidthInDIP(this);
        // The file name under assets/fonts comes from the fontLight string resource; Locale.US
        // keeps the formatting independent of the device locale.
        setFontLite(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", getResources().getString(R.string.fontLight))));
        setFontBold(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", getResources().getString(R.string.fontBold))));
        mInstance = this;
        // Built on the application context, so the helper is not tied to any one activity.
        appDB = new DBHelper(getApplicationContext());
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        // A failure only logs a message and leaves appVersion at "1.0".
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            appVersion = info.versionName;

        }
        catch (Exception e) {
            GC.monitorLog("App Version Requset Error!!!");
        }

    }

    /**
     * Returns the instance stored by onCreate; synchronized on the class object.
     */
    public static synchronized AppStarter getInstance() {
        return mInstance;
    }


}
