package com.brareza.pishgammobile.customviews;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

/**
 * Opens addresses in a Custom Tab when a browser that supports Custom Tabs is installed.
 */
public class CustomTabActivityHelper {

    /**
     * Opens uri in a Custom Tab of the default browser, or of the first other browser that
     * supports them. With no such browser, fallback is called instead; a null fallback opens
     * nothing.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        String packageName = findCustomTabsPackage(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    private static String findCustomTabsPackage(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultHandler = pm.resolveActivity(browserIntent, 0);
        String defaultPackage = defaultHandler != null ? defaultHandler.activityInfo.packageName : null;
        String firstSupporting = null;
        for (ResolveInfo info : pm.queryIntentActivities(browserIntent, 0)) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                if (info.activityInfo.packageName.equals(defaultPackage)) {
                    return defaultPackage;
                }
                if (firstSupporting == null) {
                    firstSupporting = info.activityInfo.packageName;
                }
            }
        }
        return firstSupporting;
    }

    /**
     * Opens the address some other way when no browser supports Custom Tabs.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
