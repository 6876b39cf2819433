/*
 * Shows a connection or server error screen and, on retry, reopens the screen that sent the user
 * here with the extras it was given. The sender names itself in the "whichActivity" extra; an
 * "errorCode" extra swaps the wifi image for the passed error text, and code 401 also signs the
 * user out in both the application object and localDB. Retry does nothing while GC.deviceIsOnline
 * reports no connection, so the user stays here until it succeeds.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;

public class NoInternet extends AppCompatActivity {
    String whichActivity = "";
    Intent inputIntent;
    String notificationUrl;
    int errorCode;
    TypefacedTextView errorText;
    private DBHelper localDB=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        localDB = ((AppStarter) getApplication()).appDB;
        inputIntent = getIntent();
        notificationUrl = inputIntent.getStringExtra("notificationUrl");
        whichActivity = inputIntent.getStringExtra("whichActivity");


        // -1 means no code was passed; then the layout's wifi image and text are left as they are.
        errorCode = inputIntent.getIntExtra("errorCode", -1);
        if(errorCode != -1 ){
            ((ImageView) findViewById(R.id.wifi)).setVisibility(View.GONE);
            errorText=(TypefacedTextView)findViewById(R.id.error_text);
            errorText.setText(inputIntent.getStringExtra("errorMessage"));

            // 401 clears every sign-in and basket field, the active address and the payment
            // method, so the app behaves as signed out.
            if (errorCode == 401) {
                ((AppStarter) getApplication()).signIn = false;
                ((AppStarter) getApplication()).privateKey = "";
                ((AppStarter) getApplication()).userNickName = "";
                ((AppStarter) getApplication()).basketSession = "";
                ((AppStarter) getApplication()).basketCount = 0;
                ((AppStarter) getApplication()).activeAddressId = "";
                ((AppStarter) getApplication()).paymentMethodId = "";

                // Each cleared field is also written to localDB by numeric id and key; basketCount
                // and signin are stored as the string "0".
                localDB.updateInfo(11, "privatekey", "");
                localDB.updateInfo(15, "basketCount", "0");
                localDB.updateInfo(14, "basketSession", "");
                localDB.updateInfo(12, "userNickName", "");
                localDB.updateInfo(9, "signin", "0");
                localDB.updateInfo(18, "activeAddressId", "");
                localDB.updateInfo(19, "bankPostMethodId", "");
            }
        }

        // The splash screen is the only sender that also gets setAppStatus(false) here.
        if (whichActivity.equalsIgnoreCase("SplashActivity")) {
            ((AppStarter) getApplication()).setAppStatus(false);
        }
    }

    public void manageClicks(View v){
        if (v.getId()==R.id.btnAgainTry) {
            backToCurrentActivity();
        }
    }

    private void backToCurrentActivity(){
        Intent intent;
        // When offline, retry leaves the screen unchanged; a sender name not listed below is also
        // ignored.
        if (GC.deviceIsOnline(this)) {
            switch (whichActivity) {
                case "SplashActivity":
                    intent = new Intent(this, SplashActivity.class);
                    // The splash screen is restarted in a new, cleared task so nothing below it
                    // remains.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("notificationUrl",notificationUrl);
                    // Copies every extra of the incoming intent after notificationUrl, so
                    // same-named keys come from inputIntent, including whichActivity and any
                    // errorCode.
                    intent.putExtras(inputIntent);
                    startActivity(intent);
                    finish();
                    break;
                // Each following case rebuilds the target's intent from the matching extras copied
                // out of inputIntent, then finishes this screen so back does not return here.
                case "ProductPage":
                    intent = new Intent(this, ProductPage.class);
                    // productStatus defaults to 0 when the sender gave none.
                    intent.putExtra("productStatus", inputIntent.getIntExtra("productStatus", 0));
                    intent.putExtra("uniqueId", inputIntent.getStringExtra("uniqueId"));
                    intent.putExtra("productTitle", inputIntent.getStringExtra("productTitle"));
                    startActivity(intent);
                    finish();
                    break;
                case "Comment":
                    intent = new Intent(this, Comment.class);
                    intent.putExtra("uniqueId", inputIntent.getStringExtra("uniqueId"));
                    intent.putExtra("itemTitle", inputIntent.getStringExtra("itemTitle"));
                    startActivity(intent);
                    finish();
                    break;
                case "ShowCategory":
                    intent = new Intent(this, ShowCategory.class);
                    intent.putExtra("uniqueId", inputIntent.getStringExtra("uniqueId"));
                    intent.putExtra("categoryTitle", inputIntent.getStringExtra("categoryTitle"));
                    startActivity(intent);
                    finish();
                    break;
                case "Cart":
                    startActivity(new Intent(this, Cart.class));
                    finish();
                    break;
                case "CategoryProducts":
                    intent = new Intent(this, CategoryProducts.class);
                    // itemSetting is carried over as a Serializable value.
                    intent.putExtra("itemSetting", inputIntent.getSerializableExtra("itemSetting"));
                    intent.putExtra("switchExistStatus", inputIntent.getStringExtra("switchExistStatus"));
                    intent.putExtra("pageTitle", inputIntent.getStringExtra("pageTitle"));
                    startActivity(intent);
                    finish();
                    break;
                case "FollowOrders":
                    startActivity(new Intent(this, FollowOrders.class));
                    finish();
                    break;
                case "PurchaseFilesList":
                    startActivity(new Intent(this, PurchaseFilesList.class));
                    finish();
                    break;
                case "HtmlPage":
                    intent = new Intent(this, HtmlPagesShow.class);
                    // whichActivity is "HtmlPage" in this branch, so HtmlPagesShow receives
                    // "HtmlPage" as whichHtmlPage.
                    intent.putExtra("whichHtmlPage", whichActivity);
                    intent.putExtra("pageTitle", inputIntent.getStringExtra("pageTitle"));
                    intent.putExtra("pageUrl", inputIntent.getStringExtra("pageUrl"));
                    intent.putExtra("pageId", inputIntent.getStringExtra("pageId"));
                    startActivity(intent);
                    finish();
                    break;

                case "Brands":
                    startActivity(new Intent(this, Brands.class));
                    finish();
                    break;
                case "Articles":
                    startActivity(new Intent(this, Articles.class));
                    finish();
                    break;
                case "WishProductList":
                    startActivity(new Intent(this, WishProductList.class));
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
