/*
 * Drives the checkout screen. It posts the chosen address, shipping method, delivery time, coupon
 * and message to the payment URL. It then lists the returned payment methods with a price
 * breakdown and runs either an offline checkout or an online one that opens a bank form in a
 * browser. LoadPayments fills paymentMethodList and infoPaymentItem on a background thread, and
 * its onPostExecute hands them to showPaymentInfo, whose click handlers set the shared
 * paymentMethod field that manageClicks later sends to LoadCheckOuts or LoadOfflineCheckOuts. When
 * the browser comes back with an intent whose action equals the package name, raiseFromBrowser
 * reads the result extras. Success opens SuccessShopping; failure shows the error and refetches
 * the basket through GetBasketUserInfo, whose callback getUserInfoLoaded restarts LoadPayments
 * from stored values.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.BanksListAdapter;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetBasketUserInfo;
import com.brareza.pishgammobile.customclasses.ShowFailLayout;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.CustomTabActivityHelper;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.BankListItem;
import com.brareza.pishgammobile.items.CustomerAddressesItem;
import com.brareza.pishgammobile.items.InfoPaymentItem;
import com.brareza.pishgammobile.items.PaymentMethodItem;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity implements GetBasketUserInfo.GetUserInfo, ShowFailLayout.ClickedTryAgainI {
    /**
     * loadPaymentMethod spins while LoadPayments runs and is hidden when it ends; paymentProgress
     * spins only while a checkout task runs.
     */
    CircularProgressView loadPaymentMethod, paymentProgress;
    /**
     * Written by LoadPayments on its background thread and read on the UI thread by
     * showPaymentInfo and the selector click handlers; it is cleared before every reload.
     */
    ArrayList<PaymentMethodItem> paymentMethodList;
    /**
     * Price breakdown and receiver details, parsed from the "update" object of the payment
     * response.
     */
    InfoPaymentItem infoPaymentItem;
    /**
     * paymentMethod is the currently chosen method id as a string. Empty means nothing is chosen,
     * which manageClicks rejects, and the value "1" is routed to the offline checkout.
     * lastOnlinePaymentMethod is only written when a bank is tapped.
     */
    String paymentUrl = "", checkoutUrl = "", postMethod = "", addressId = "",
            paymentMethod = "", lastOnlinePaymentMethod = "";
    /**
     * Sent with LoadPayments and also saved to preferences there, so getUserInfoLoaded can restore
     * them after a browser return.
     */
    String basketDiscountCoupon = "", basketMessage = "";
    /**
     * Raw delivery_time extra, forwarded to the server only when it is non-null and non-empty.
     */
    String deliveryTimeJson = "";
    boolean enableDiscountCoupon;
    View paymentButtonLayout;
    TypefacedTextView paymentButtonText, txtReceiver, txtAddress;
    /**
     * True when the caller passed an existing address id; LoadPayments then sends only address_id
     * instead of the full address fields.
     */
    boolean addressIdExist;
    /**
     * Action of the launching intent; when it equals the package name, the activity was started by
     * the browser returning from payment rather than from the basket.
     */
    String action;
    Intent inputIntent;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Address sent field by field when there is no address id.
     */
    CustomerAddressesItem paymentAddressItem = null;
    /**
     * Set true in onCreate; raiseFromBrowser fetches basket info only while it is true.
     */
    boolean bankActivityNowRunning = false;
    private DBHelper localDB = null;
    /**
     * failLayoutStatus and failLayoutR are handed to every ShowFailLayout; ClickedTryAgain sets
     * them before retrying.
     */
    private boolean failLayoutStatus = false;
    RelativeLayout failLayoutR = null;
    LinearLayout failLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment);

        // Reuses the application-wide database held by AppStarter; the numeric slots passed to
        // getInfoData and updateInfo must match what other screens read and write.
        localDB = ((AppStarter) getApplication()).appDB;
        bankActivityNowRunning = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // A custom title view replaces the toolbar title, which is hidden on the line before.
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.offline_payment_string));
        actionBar.setCustomView(v);

        paymentUrl = getString(R.string.payment_url);
        checkoutUrl = getString(R.string.checkout_url);
        paymentProgress = (CircularProgressView) findViewById(R.id.offline_progress_view);
        paymentProgress.setColor(getResources().getColor(R.color.colorPrimary));
        loadPaymentMethod = (CircularProgressView) findViewById(R.id.payment_progress_view);
        loadPaymentMethod.setColor(getResources().getColor(R.color.colorPrimary));
        paymentButtonLayout = findViewById(R.id.payment_button);
        // pref and editor are used by LoadPayments on its worker thread to persist the coupon and
        // message state.
        pref = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
        editor = pref.edit();

        inputIntent = getIntent();
        action = inputIntent.getAction();

        paymentButtonText = (TypefacedTextView) findViewById(R.id.payment_button_text);
        txtReceiver = (TypefacedTextView) findViewById(R.id.txt_receiver);
        txtAddress = (TypefacedTextView) findViewById(R.id.txt_address);

        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);
        failLayout = (LinearLayout) findViewById(R.id.fail_layout);
        // The score strip is drawn into dynamicLayout only when the global_config flag show_score
        // is set.
        if(GC.getBoolConfig(Payment.this, "global_config", "show_score")) {
            GC.showScore(Payment.this, 3, 4, dynamicLayout);
        }

        GC.monitorLog("action: " + action + ", getPackageName(): " + getPackageName());
        // The action check separates a return from the bank page, handled by raiseFromBrowser,
        // from a normal start that reads basket extras and loads payment methods.
        if (action != null && action.equalsIgnoreCase(getPackageName())) {
            GC.monitorLog("Activity No Normal Run");
            raiseFromBrowser(inputIntent);
        } else {
            GC.monitorLog("Activity Normal Run");
            loadPaymentMethod.startAnimation();

            // addressId stays "" unless the flag is set, which makes LoadPayments send the full
            // paymentAddressItem instead.
            addressIdExist = inputIntent.getBooleanExtra("addressIdExist", false);
            if (addressIdExist)
                addressId = inputIntent.getStringExtra("addressId");
            paymentAddressItem = (CustomerAddressesItem) inputIntent.getExtras().getSerializable("paymentAddressItem");
            paymentMethodList = new ArrayList<PaymentMethodItem>();
            infoPaymentItem = new InfoPaymentItem();
            postMethod = inputIntent.getStringExtra("postMethod");
            deliveryTimeJson = inputIntent.getStringExtra("delivery_time");
            basketDiscountCoupon = inputIntent.getStringExtra("basketDiscountCoupon");
            enableDiscountCoupon = inputIntent.getBooleanExtra("enableDiscountCoupon", false);
            basketMessage = inputIntent.getStringExtra("basketMessage");
            // Arguments are positional: payment URL, address id (possibly empty) and post method,
            // read back as args[0..2] in doInBackground.
            new LoadPayments().execute(new String[]{paymentUrl, addressId, postMethod});
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A browser return delivered to an existing instance lands here instead of onCreate and gets
     * the same result handling.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GC.monitorLog("onNewIntent");
        raiseFromBrowser(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to request code 1 with RESULT_OK. paymentStatus defaults to true, so a
        // result without that extra shows no error card.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                boolean paymentStatus = data.getBooleanExtra("paymentStatus", true);
                if (!paymentStatus) {
                    String errorMessage = data.getStringExtra("paymentError");
                    CardView paymentErr = (CardView) findViewById(R.id.payment_error_cv);
                    paymentErr.setVisibility(View.VISIBLE);
                    TextView statusText = (TextView) findViewById(R.id.payment_status_error);
                    statusText.setText(errorMessage);
                }
            }
        }
    }

    /**
     * Click entry point for the back button and the payment button, dispatched on view id.
     */
    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.payment_button:
                // The button is disabled at once to block a second submit. It is re-enabled here
                // when no method is chosen, by LoadCheckOuts after every attempt, and by
                // LoadOfflineCheckOuts only on failure, since its success finishes the screen.
                paymentButtonLayout.setEnabled(false);
                if (paymentMethod.isEmpty()) {
                    GC.makeToast(getApplicationContext(), getString(R.string.payment_method_error));
                    paymentButtonLayout.setEnabled(true);
                } else {
                    paymentProgress.setVisibility(View.VISIBLE);
                    paymentProgress.startAnimation();
                    // Only the id "1" takes the offline path; for example, "1" runs
                    // LoadOfflineCheckOuts, while "5" runs LoadCheckOuts and ends at the bank
                    // form.
                    if (paymentMethod.equalsIgnoreCase("1"))
                        new LoadOfflineCheckOuts()
                                .execute(new String[]{checkoutUrl, paymentMethod});
                    else
                        new LoadCheckOuts().execute(new String[]{checkoutUrl, paymentMethod});
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When AppStarter reports the app as not running, SplashActivity is started before
        // super.onBackPressed finishes this screen.
        boolean appIsRunned = ((AppStarter) getApplication()).getAppStatus();
        GC.monitorLog("appIsRunned: " + appIsRunned);
        if (!appIsRunned) {
            ((AppStarter) getApplication()).refreshAddress = false;
            Intent homeIntent = new Intent(Payment.this, SplashActivity.class);
            startActivity(homeIntent);
        } else {
            // refreshAddress is set only when all three hold: no existing address id was used,
            // privateKey is non-empty and a payment method has been chosen.
            if (!addressIdExist && !((AppStarter) getApplication()).privateKey.isEmpty()) {
                if (!paymentMethod.isEmpty()) {
                    ((AppStarter) getApplication()).refreshAddress = true;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Fills the price rows and receiver text from infoPaymentItem, then rebuilds the method
     * selectors from paymentMethodList. Online methods share one bank list and offline methods
     * each get a radio row.
     */
    public void showPaymentInfo() {
        if (infoPaymentItem != null) {
            String toman = getString(R.string.toman);
            ((TypefacedTextView) findViewById(R.id.item_payment)).
                    setText(GC.toPersianMoney(infoPaymentItem.getItemPrice()) + " " + toman);
            // Service, tax and post rows stay hidden when the server sends the exact string "0";
            // any other value makes the row visible.
            if (!infoPaymentItem.getServicePrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.service_payment_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.service_payment)).
                        setText(GC.toPersianMoney(infoPaymentItem.getServicePrice()) + " " + toman);
            }

            if (!infoPaymentItem.getTaxPrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.tax_payment_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.tax_payment)).
                        setText(GC.toPersianMoney(infoPaymentItem.getTaxPrice()) + " " + toman);
            }

            if (!infoPaymentItem.getPostPrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.post_payment_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.post_payment)).
                        setText(GC.toPersianMoney(infoPaymentItem.getPostPrice()) + " " + toman);
            }

            // The discount row appears for any value other than "0" and shows the server's
            // description as its title.
            if (!infoPaymentItem.getBasketDiscountPrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.post_discount_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.post_discount_title)).setText
                        (GC.toPersianMoney(infoPaymentItem.getBasketDiscountDescription()));

                // The discount must be an integer string for parseLong. A positive value is shown
                // as is; a negative one is shown as its absolute value followed by "- ". For
                // example, "-5000" becomes "5000" and then "5000- " plus the currency word.
                if (Long.parseLong(infoPaymentItem.getBasketDiscountPrice()) > 0) {
                    ((TypefacedTextView) findViewById(R.id.post_discount_price)).
                            setText(GC.toPersianMoney(infoPaymentItem.getBasketDiscountPrice()) + " " + toman);
                } else {
                    // Math.abs turns the negative amount positive before formatting, so the sign
                    // is written once by the suffix.
                    String discountActual = String.valueOf(Math.abs(Long.parseLong(infoPaymentItem.getBasketDiscountPrice())));
                    ((TypefacedTextView) findViewById(R.id.post_discount_price)).
                            setText(GC.toPersianMoney(discountActual) + "- " + toman);
                }
            }

            ((TypefacedTextView) findViewById(R.id.sum_payment)).
                    setText(GC.toPersianMoney(infoPaymentItem.getSumPrice()) + " " + toman);

            // basketFamily is built in LoadPayments as name plus space plus family.
            txtReceiver.setText(infoPaymentItem.getBasketFamily());
            txtAddress.setText(infoPaymentItem.getBasketAddress());

            // Save In Local DB
            SharedPreferences pref = getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
            // The receiver name is stored as the nickname only when no signInEmail is saved in
            // preferences.
            if (pref.getString("signInEmail", "").isEmpty()) {
                GC.monitorLog("userNickName Saved!!!");
                localDB.updateInfo(12, "userNickName", infoPaymentItem.getBasketFamily());
            }

        }
        // Clearing the panel first keeps repeated calls, such as after a reload, from stacking
        // duplicate selectors.
        final LinearLayout paymentPanel = (LinearLayout) findViewById(R.id.llPaymentPanel);
        if (paymentPanel.getChildCount() > 0) {
            paymentPanel.removeAllViews();
        }

        // Only methods whose online flag is set go into this list, which feeds the single
        // horizontal bank RecyclerView.
        ArrayList<BankListItem> shetabCardsList = new ArrayList<BankListItem>();
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethodItem pay_item = paymentMethodList.get(i);
            if (pay_item.getOnline()) {
                BankListItem bankItem = new BankListItem();
                bankItem.setId(pay_item.getId());
                bankItem.setTitle(pay_item.getTitle());
                shetabCardsList.add(bankItem);
            }
        }

        // The bank list is added only when at least one online method exists, so banks_rv may be
        // absent from the panel.
        if (shetabCardsList.size() > 0) {
            View shetab_cards = LayoutInflater.from(this).
                    inflate(R.layout.shetab_cards_layout2, null);
            paymentPanel.addView(shetab_cards);
            final RecyclerView banksRv = (RecyclerView) shetab_cards.findViewById(R.id.banks_rv);
            banksRv.setLayoutManager(new WrapContentLinearLayoutManager(Payment.this, LinearLayoutManager.HORIZONTAL, false));
            // The first online method is preselected, so the payment button works without a tap.
            // With no online methods, paymentMethod keeps its earlier value until an offline row
            // is tapped.
            paymentMethod = shetabCardsList.get(0).getId();

            banksRv.setAdapter(new BanksListAdapter
                    (shetabCardsList, this, new BanksListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BankListItem item) {
                            //set creditCard Selected BackGround
                            banksRv.setBackgroundResource(R.drawable.payment_method_selected);
                            //Unselected  Offline Methods
                            for (int i = 0; i < paymentMethodList.size(); i++) {
                                // Offline rows are found again by rebuilding the exact tags set
                                // further down ("radioOffline_" and "radioOfflineMethod_" plus id
                                // and list index), so both places must build tags the same way.
                                PaymentMethodItem pay_item = paymentMethodList.get(i);
                                if (!pay_item.getOnline()) {
                                    String boxTag = "radioOffline_" + pay_item.getId() + "_" + i;
                                    String radioTag = "radioOfflineMethod_" + pay_item.getId() + "_" + i;
                                    RadioButton radio = (RadioButton) paymentPanel.findViewWithTag(radioTag);
                                    View box = paymentPanel.findViewWithTag(boxTag);
                                    if (box != null) {
                                        box.setBackgroundResource(0);
                                    }
                                    if (radio != null) {
                                        radio.setChecked(false);
                                    }
                                    // Runs once per offline method inside the loop, so the button
                                    // text changes only when at least one offline method exists.
                                    paymentButtonText.setText(getString(R.string.connect_tobank));
                                }
                            }
                            // The chosen bank id is mirrored to AppStarter.paymentMethodId and to
                            // database slot 19, together with lastOnlinePaymentMethod.
                            paymentMethod = item.getId();
                            lastOnlinePaymentMethod = paymentMethod;
                            ((AppStarter) getApplication()).paymentMethodId = paymentMethod;
                            GC.monitorLog("paymentMethod: " + paymentMethod);
                            //Save paymentMethodId
                            localDB.updateInfo(19, "paymentMethodId",
                                    ((AppStarter) getApplication()).paymentMethodId);
                        }
                    }));
        }

        //set OfflinePayments
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethodItem pay_item = paymentMethodList.get(i);
            if (!pay_item.getOnline()) {
                View offlineMethodView = LayoutInflater.from(this).
                        inflate(R.layout.radiobutton_layout, null);
                ((TypefacedTextView) offlineMethodView.findViewById(R.id.radiobutton_text)).
                        setText(pay_item.getTitle());

                // The box tag encodes the method id and list index; its click handler recovers the
                // id from it.
                final LinearLayout radioBox = (LinearLayout) offlineMethodView.findViewById(R.id.radio_box);
                radioBox.setTag("radioOffline_" + pay_item.getId() + "_" + i);
                final RadioButton radio = (RadioButton) offlineMethodView.findViewById(R.id.radio_circle);
                // The radio tag uses a different prefix but the same id and index, which lets the
                // bank click handler clear this radio.
                radio.setTag("radioOfflineMethod_" + pay_item.getId() + "_" + i);
                radioBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Splitting the tag on "_" gives the id at index 1. For example,
                        // "radioOffline_7_2" gives ["radioOffline","7","2"] and the id "7". An id
                        // containing "_" would split differently.
                        String[] tagStrings = view.getTag().toString().split("_");
                        paymentMethod = tagStrings[1];
                        ((AppStarter) getApplication()).paymentMethodId = paymentMethod;
                        // As with banks, the choice is mirrored to AppStarter and database slot
                        // 19.
                        GC.monitorLog("offlineMethod: " + paymentMethod);
                        //Save paymentMethodId
                        localDB.updateInfo(19, "paymentMethodId",
                                ((AppStarter) getApplication()).paymentMethodId);

                        //Unselected Creadit Card Methods
                        for (int i = 0; i < paymentMethodList.size(); i++) {
                            PaymentMethodItem pay_item = paymentMethodList.get(i);
                            if (pay_item.getOnline()) {
                                // Looks for panel views tagged "online_" plus the id; both that
                                // view and banks_rv must be found before any background is reset.
                                String boxTag = "online_" + pay_item.getId();
                                LinearLayout layout = (LinearLayout) paymentPanel.findViewWithTag(boxTag);
                                RecyclerView banksRv = (RecyclerView) paymentPanel.findViewById(R.id.banks_rv);
                                if (banksRv != null && layout != null) {
                                    layout.setBackgroundResource(R.drawable.radius_border_around);
                                    banksRv.setBackgroundResource(0);
                                }
                            }
                        }

                        // Highlights this row, sets the offline button label and checks its radio;
                        // other offline rows are not touched here.
                        radioBox.setBackgroundResource(R.drawable.payment_method_selected);
                        paymentButtonText.setText(getString(R.string.offline_payment_string));

                        radio.setChecked(true);
                    }
                });
                // Each offline row is appended after the bank list, in list order.
                paymentPanel.addView(offlineMethodView);
            }
        }
    }

    @Override
    public void getUserInfoLoaded(CustomerAddressesItem paymentAddressItem, Boolean isSuccess, int errorCode, String errorString) {
        if (isSuccess) {
            // Database slot 31 holds the post method id that LoadPayments saved from
            // basket_post_method; if it is empty, nothing can be reloaded and the user is sent to
            // the splash screen.
            String public_postMethod = localDB.getInfoData(31);
            if (!public_postMethod.isEmpty()) {
                GC.monitorLog("addressId: " + localDB.getInfoData(18) + ", postMethodId: " + public_postMethod);
                // Restores the coupon and message that LoadPayments committed to preferences,
                // since the browser-return intent does not carry them.
                basketDiscountCoupon = pref.getString("basketDiscountCoupon", null);
                enableDiscountCoupon = pref.getBoolean("enableDiscountCoupon", false);
                basketMessage = pref.getString("basketMessage", null);
                this.paymentAddressItem = paymentAddressItem;
                // Reloads with the address id from database slot 18 in the address position of the
                // argument array.
                new LoadPayments().execute(new String[]{
                        paymentUrl, localDB.getInfoData(18), public_postMethod
                });
            } else {
                GC.monitorLog("Goto Home Page");
                GC.makeToast(getApplicationContext(), getString(R.string.in_payment_dont_signout));
                Intent homeintent = new Intent(Payment.this, SplashActivity.class);
                startActivity(homeintent);
                finish();
            }
        } else {
            // An errorCode of -1 means no server error was parsed, so a generic internet-failure
            // toast is shown instead of the server message.
            if (errorCode != -1) {
                GC.makeToast(getApplicationContext(), errorString);
            } else
                GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
            new ShowFailLayout(Payment.this, failLayout, failLayoutStatus, failLayoutR).mainCode();
        }
    }

    /**
     * Handles the bank page's return intent. An error_code extra marks failure, and any other
     * bundle is treated as success; a bundle with no extras does nothing.
     */
    public void raiseFromBrowser(Intent intent) {
        GC.monitorLog("raiseFromBrowser RUN");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Restores the basket session from database slot 14 when the in-memory copy is empty,
            // since both branches below depend on it.
            if(((AppStarter) getApplication()).basketSession.isEmpty())
                ((AppStarter) getApplication()).basketSession = localDB.getInfoData(14);
            boolean isSuccess = true;
            String errorString = "", success_payment_message = "";
            // Each extra is logged through getString. The scan stops at the first key equal to
            // error_code, ignoring case.
            for (String key : bundle.keySet()) {
                GC.monitorLog(key + ": " + bundle.getString(key));
                if (key.equalsIgnoreCase("error_code")) {
                    isSuccess = false;
                    break;
                }
            }

            if (!isSuccess) {
                try {
                    // The error text arrives URL-encoded. A missing extra makes decode throw, and
                    // the catch leaves an empty message.
                    errorString = bundle.getString("error");
                    errorString = URLDecoder.decode(errorString, "UTF-8");
                } catch (Exception ex) {
                    errorString = "";
                }
                CardView paymentErr = (CardView) findViewById(R.id.payment_error_cv);
                paymentErr.setVisibility(View.VISIBLE);
                TextView statusText = (TextView) findViewById(R.id.payment_status_error);
                statusText.setText(errorString);
                GC.makeToast(this, errorString);
                // Scrolls to the top so the error card is in view.
                ScrollView scroll = (ScrollView) findViewById(R.id.scroll_payment);
                scroll.smoothScrollTo(0, 0);
                // addressIdExist is made to follow whether privateKey is set, which later affects
                // onBackPressed.
                if (!((AppStarter) getApplication()).privateKey.isEmpty()) {
                    addressIdExist = true;
                } else
                    addressIdExist = false;
                // Fresh list and info objects are prepared for the reload that getUserInfoLoaded
                // starts.
                paymentMethodList = new ArrayList<PaymentMethodItem>();
                infoPaymentItem = new InfoPaymentItem();
                loadPaymentMethod.startAnimation();
                // privateKey is restored from database slot 11 when empty.
                if (((AppStarter) getApplication()).privateKey.isEmpty()) {
                    ((AppStarter) getApplication()).privateKey = localDB.getInfoData(11);
                }
                // With a session, the basket info is refetched and getUserInfoLoaded continues the
                // reload; without one, the user is sent to the splash screen.
                if (!((AppStarter) getApplication()).basketSession.isEmpty()) {
                    GC.monitorLog("Goto Get User Info");
                    if (bankActivityNowRunning) {
                        new GetBasketUserInfo(Payment.this, Payment.this).execute(new String[]{
                                getResources().getString(R.string.basket_info_url)
                                        + ((AppStarter) getApplication()).basketSession
                        });
                    }
                } else {
                    GC.monitorLog("Goto Home Page");
                    GC.makeToast(getApplicationContext(), getString(R.string.in_payment_dont_signout));
                    Intent homeintent = new Intent(Payment.this, SplashActivity.class);
                    startActivity(homeintent);
                    finish();
                }
            } else {
                // The success extras must include session, because equalsIgnoreCase is called on
                // it. When it matches the current basket, the basket is cleared in memory and in
                // database slots 14 and 15.
                if (bundle.getString("session").equalsIgnoreCase(((AppStarter) getApplication()).basketSession)) {
                    ((AppStarter) getApplication()).basketSession = "";
                    ((AppStarter) getApplication()).basketCount = 0;
                    localDB.updateInfo(14, "basketSession", "");
                    localDB.updateInfo(15, "basketCount", "0");
                }
                // SuccessShopping receives the decoded message, the sum and the session as the
                // payment code; this screen then finishes.
                Intent psuccess = new Intent(Payment.this, SuccessShopping.class);
                try {
                    success_payment_message = bundle.getString("message");
                    success_payment_message = URLDecoder.decode(success_payment_message, "UTF-8");
                } catch (Exception ex) {
                    success_payment_message = "";
                }
                psuccess.putExtra("successMessage", success_payment_message);
                psuccess.putExtra("sumPayment", bundle.getString("sum"));
                psuccess.putExtra("paymentCode", bundle.getString("session"));
                startActivity(psuccess);
                finish();
            }//end else
        } //end if
    }

    /**
     * Repeats onCreate's start-up branch for retries from the fail layout, reading the same intent
     * again.
     */
    private void paymentStart() {
        if (action != null && action.equalsIgnoreCase(getPackageName())) {
            GC.monitorLog("Activity No Normal Run");
            raiseFromBrowser(inputIntent);
        } else {
            GC.monitorLog("Activity Normal Run");
            loadPaymentMethod.startAnimation();

            addressIdExist = inputIntent.getBooleanExtra("addressIdExist", false);
            if (addressIdExist)
                addressId = inputIntent.getStringExtra("addressId");
            paymentAddressItem = (CustomerAddressesItem) inputIntent.getExtras().getSerializable("paymentAddressItem");
            paymentMethodList = new ArrayList<PaymentMethodItem>();
            infoPaymentItem = new InfoPaymentItem();
            postMethod = inputIntent.getStringExtra("postMethod");
            // Unlike onCreate, delivery_time is read again only when deliveryTimeJson already
            // holds a non-empty value; otherwise the earlier value is kept.
            if (deliveryTimeJson!=null)
                if (!deliveryTimeJson.isEmpty())
                    deliveryTimeJson = inputIntent.getStringExtra("delivery_time");
            basketDiscountCoupon = inputIntent.getStringExtra("basketDiscountCoupon");
            enableDiscountCoupon = inputIntent.getBooleanExtra("enableDiscountCoupon", false);
            basketMessage = inputIntent.getStringExtra("basketMessage");
            new LoadPayments().execute(new String[]{paymentUrl, addressId, postMethod});
        }
    }

    @Override
    public void ClickedTryAgain(RelativeLayout relativeLayout) {
        failLayoutStatus = true;
        failLayoutR = relativeLayout;
        paymentStart();
    }

    /**
     * Loads payment methods and the updated price breakdown for the current basket. It sends
     * either an address id or the full address, and posts results to the UI in onPostExecute.
     */
    class LoadPayments extends AsyncTask<String, String, Boolean> {

        /**
         * Stays -1 unless the response carries error_code; onPostExecute uses -1 to choose between
         * the server message and the internet-failure text.
         */
        private int errorCode = -1;
        private String errorString = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            Boolean result = false;
            String paymentsUrl = args[0];
            String public_addressId = args[1];
            String public_postMethod = args[2];
            HashMap<String, String> data = new HashMap<String, String>();
            // A non-empty id is sent alone; otherwise the address is sent field by field, with
            // postal code, phones, description and email included only when non-null.
            if (!public_addressId.isEmpty()) {
                data.put("address_id", public_addressId);
                GC.monitorLog(public_addressId);
            } else {
                data.put("name", paymentAddressItem.getName());
                data.put("family", paymentAddressItem.getFamily());
                data.put("address", paymentAddressItem.getAddress());
                if (paymentAddressItem.getPostalcode() != null)
                    data.put("postalcode", paymentAddressItem.getPostalcode());
                if (paymentAddressItem.getTel() != null)
                    data.put("tel", paymentAddressItem.getTel());
                if (paymentAddressItem.getMobile() != null)
                    data.put("mobile", paymentAddressItem.getMobile());
                data.put("state_id", paymentAddressItem.getState_id());
                data.put("city_id", paymentAddressItem.getCity_id());
                if (paymentAddressItem.getDescription() != null)
                    data.put("description", paymentAddressItem.getDescription());
                if (paymentAddressItem.getEmail() != null)
                    data.put("email", paymentAddressItem.getEmail());
            }

            // post_method is sent only when non-null.
            if (public_postMethod != null) {
                data.put("post_method", public_postMethod);
            }

            if(deliveryTimeJson !=null)
                if (!deliveryTimeJson.isEmpty())
                    data.put("delivery_time", deliveryTimeJson);

            // The request URL is built by adding the uid to the payment URL and then adding the
            // basket session.
            String addressUrl = GC.makeFullAddress(GC.addUidToAddress(Payment.this, paymentsUrl, "?"), ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(addressUrl);
            // The coupon is sent and persisted only when enabled and non-empty. Otherwise only the
            // disabled flag is stored, and any earlier coupon string stays in preferences. commit
            // writes synchronously on this worker thread.
            if (enableDiscountCoupon && basketDiscountCoupon != null &&
                    !basketDiscountCoupon.isEmpty()) {
                GC.monitorLog("basketDiscountCoupon: " + basketDiscountCoupon);
                data.put("basket_discount_coupon", basketDiscountCoupon);
                editor.putBoolean("enableDiscountCoupon", true);
                editor.putString("basketDiscountCoupon", basketDiscountCoupon);
                editor.commit();
            } else {
                GC.monitorLog("basketDiscountCoupon: no Enabled");
                editor.putBoolean("enableDiscountCoupon", false);
                editor.commit();
            }

            // The basket message is sent and persisted only when non-empty.
            if (basketMessage != null && !basketMessage.isEmpty()) {
                data.put("basket_message", basketMessage);
                editor.putString("basketMessage", basketMessage);
                editor.commit();
            }
            // A null response returns false with errorCode still -1, which leads to the
            // internet-failure toast.
            JSONObject json = new WebRequest1().makeWebServiceCall(getApplicationContext(), addressUrl, "POST", data);
            // The list is cleared before parsing, so a failed parse cannot leave the previous
            // methods behind.
            paymentMethodList.clear();
            if (json == null)
                return result;

            JSONArray items;
            try {
                // Error response
                errorCode = json.getInt("error_code");
                errorString = json.getString("error");

            } catch (Exception ex) {
                // In Success State
                try {
                    // Payment Methods
                    items = json.getJSONArray("items");
                    // Every item must have id, title, name and online. A missing field throws,
                    // leaving result false, possibly with part of the list already filled.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject paymentItem = items.getJSONObject(i);
                        PaymentMethodItem item = new PaymentMethodItem();
                        item.setId(paymentItem.getString("id"));
                        item.setTitle(paymentItem.getString("title"));
                        item.setName(paymentItem.getString("name"));
                        item.setOnline(paymentItem.getBoolean("online"));
                        paymentMethodList.add(item);
                    }
                    // Update Data Of Customer
                    JSONObject update = json.getJSONObject("update");
                    // All listed update fields are required; one missing field makes the whole
                    // load count as failed.
                    infoPaymentItem.setSumPrice(update.getString("basket_sum_price"));
                    infoPaymentItem.setItemPrice(update.getString("basket_item_price"));
                    infoPaymentItem.setServicePrice(update.getString("basket_service_price"));
                    infoPaymentItem.setTaxPrice(update.getString("basket_tax_price"));
                    infoPaymentItem.setPostPrice(update.getString("basket_post_price"));
                    infoPaymentItem.setBasketAddress(update.getString("basket_address"));
                    infoPaymentItem.setBasketFamily(update.getString("basket_name") + " " +
                            update.getString("basket_family"));
                    infoPaymentItem.setBasketDiscountPrice(update.getString("basket_discount_price"));
                    infoPaymentItem.setBasketDiscountDescription(update.getString("basket_discount_description"));

                    //Save Payment UserName in Shared
                    if (((AppStarter) getApplication()).privateKey.isEmpty()) {
                        SharedPreferences.Editor editor = getApplicationContext()
                                .getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE).edit();
                        editor.putString("username_that_payment", update.getString("basket_name") + " " +
                                update.getString("basket_family"));
                        editor.commit();
                    }
                    //Save POst_method ID
                    localDB.updateInfo(31, "postMethodId", update.getString("basket_post_method"));
                    result = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success with an empty method list draws nothing, but the spinner is still
                    // hidden below.
                    if (success) {
                        if (paymentMethodList.size() > 0)
                            showPaymentInfo();
                    } else {
                        // After a failure, the choice is reset to empty, so the payment button
                        // refuses until methods load again.
                        paymentMethod = "";
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                            GC.monitorLog("errorCode: " + errorCode);
                        } else
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        new ShowFailLayout(Payment.this, failLayout, failLayoutStatus, failLayoutR).mainCode();
                    }
                    loadPaymentMethod.setVisibility(View.GONE);
                    loadPaymentMethod.stopAnimation();
                }
            });

        }
    }

    /**
     * Starts an online payment. It posts the chosen method with app version and package name,
     * receives a form object and opens it through the form-data URL in a custom tab or an external
     * browser.
     */
    class LoadCheckOuts extends AsyncTask<String, String, Boolean> {

        private int errorCode = -1;
        private String errorString = "";
        private String formJson = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            Boolean result = false;
            String paymentsUrl = args[0];
            String paymentMethod = args[1];
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("payment_method", paymentMethod);
            data.put("version", ((AppStarter) getApplication()).appVersion);
            data.put("app", getApplicationContext().getPackageName());
            String addressUrl = GC.makeFullAddress(GC.addUidToAddress(Payment.this, paymentsUrl, "?"), ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog("checkoutUrl: " + addressUrl + "&payment_method=" + paymentMethod
                    + "&version=" + ((AppStarter) getApplication()).appVersion +
                    "&app=" + getApplicationContext().getPackageName()
            );
            JSONObject json = new WebRequest1().makeWebServiceCall(getApplicationContext(), addressUrl, "POST", data);
            if (json == null)
                return result;
            try {
                errorCode = json.getInt("error_code");
                errorString = json.getString("error");
            } catch (Exception e) {
                try {
                    // The form object is kept as a JSON string for the URL below; an error
                    // response or a missing form leaves result false.
                    formJson = json.getJSONObject("form").toString();
                    result = true;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            paymentProgress.setVisibility(View.GONE);
            paymentProgress.stopAnimation();
            //Go Bank WebPage
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        GC.monitorLog("checkOut json: " + formJson);
                        try {
                            // The form JSON goes URL-encoded into the data query parameter. If
                            // encoding fails, the raw string is used.
                            formJson = URLEncoder.encode(formJson,"utf-8");
                        }catch (Exception e){}
                        String checkOutUrlByForm = GC.makeFullAddress(getString(R.string.formdata_url),"", getApplicationContext()) +
                                "?data=" + formJson;
                        GC.monitorLog("checkOutUrlByForm: " + checkOutUrlByForm);
                        // A custom tab is used only when the payment_in_internal_browser config
                        // flag is set, the internal browser is active and custom tabs are
                        // supported; openCustomTab falls back to a plain ACTION_VIEW.
                        boolean webPage = GC.getBoolConfig(Payment.this, "global_config", "payment_in_internal_browser");
                        boolean existInternalBrower = GC.internalBrowserIsActive(Payment.this);
                        if (webPage && existInternalBrower && GC.isSupportCustomTab(getApplicationContext())) {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                            builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                            CustomTabsIntent customTab = builder.build();
                            CustomTabActivityHelper.openCustomTab(Payment.this, customTab, Uri.parse(checkOutUrlByForm), new CustomTabActivityHelper.CustomTabFallback() {
                                @Override
                                public void openUri(Activity activity, Uri uri) {
                                    Intent wv = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(wv);
                                }
                            });
                        } else {
                            // Otherwise, every activity that can view the URL is listed, except
                            // those of this app's own package, and each is targeted with an
                            // explicit component.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkOutUrlByForm));
                            final List<Intent> intentList = new ArrayList<>();
                            String ourpackageName = getApplicationContext().getPackageName();
                            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(browserIntent, 0);
                            for (ResolveInfo info : activities) {
                                String packageName = info.activityInfo.packageName;
                                if (!ourpackageName.equalsIgnoreCase(packageName)) {
                                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_VIEW);
                                    targetedShareIntent.setDataAndType(browserIntent.getData(), browserIntent.getType());
                                    targetedShareIntent.setPackage(browserIntent.getPackage());
                                    targetedShareIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                                    intentList.add(targetedShareIntent);
                                }
                            }
                            // The first targeted intent becomes the chooser's main intent, and the
                            // full list is passed as initial intents. If no other app handles the
                            // URL, nothing is started.
                            if (intentList.size() > 0) {
                                Intent chooserIntent = Intent.createChooser(intentList.get(0),
                                        getString(R.string.choose_activity_select_app_for_payment_msg));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                                startActivity(chooserIntent);
                            }
                        }
                    } else {
                        if (errorCode != -1) {
                            // Error code 6 sets changeBasket and opens Cart with CLEAR_TOP and
                            // NEW_TASK, passing the server message. Other server errors only show
                            // a toast, and the fail layout is shown in every error case.
                            if (errorCode == 6) {
                                ((AppStarter) getApplicationContext()).changeBasket = true;
                                Intent intent = new Intent(Payment.this, Cart.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("payment_error", errorString);
                                startActivity(intent);
                            } else
                                GC.makeToast(getApplicationContext(), errorString);
                        } else
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        new ShowFailLayout(Payment.this, failLayout, failLayoutStatus, failLayoutR).mainCode();
                    }
                    // Re-enabled in every outcome, success included, since this screen stays open
                    // while the browser shows the bank page.
                    paymentButtonLayout.setEnabled(true);
                }
            });

        }
    }

    /**
     * Runs an offline checkout. On success the server returns message, sum and session, which are
     * passed to SuccessShopping after the session is cleared.
     */
    class LoadOfflineCheckOuts extends AsyncTask<String, String, Boolean> {

        private int errorCode = -1;
        private String errorString = "";
        private String receiveMessage = "";
        private String sumPayment = "";
        private String basketSession = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            Boolean result = false;
            String paymentsUrl = args[0];
            String paymentMethod = args[1];
            HashMap<String, String> data = new HashMap<>();
            data.put("payment_method", paymentMethod);
            GC.monitorLog("paymentMethod: " + paymentMethod);

            String addressUrl = GC.makeFullAddress(GC.addUidToAddress(Payment.this, paymentsUrl, "?"), ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(addressUrl);
            // A null response returns false with errorCode -1, which shows the internet-failure
            // toast.
            JSONObject json = new WebRequest1().makeWebServiceCall(getApplicationContext(), addressUrl, "POST", data);
            if (json == null) {
                return result;
            }
            try {
                // As in the other tasks, a present error_code marks failure, and its absence leads
                // to parsing message, sum and session, all of which are required.
                errorCode = json.getInt("error_code");
                errorString = json.getString("error");
            } catch (Exception e) {
                //returned data from checkout
                try {
                    receiveMessage = json.getString("message");
                    sumPayment = json.getString("sum");
                    basketSession = json.getString("session");
                    result = true;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            paymentProgress.setVisibility(View.GONE);
            paymentProgress.stopAnimation();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        GC.monitorLog("Payment Successfull");
                        // The session is cleared before opening SuccessShopping, and this screen
                        // finishes so back does not return to payment.
                        GC.clearSession(Payment.this);
                        //go to successShopping Activity
                        Intent psuccess = new Intent(Payment.this, SuccessShopping.class);
                        psuccess.putExtra("successMessage", receiveMessage);
                        psuccess.putExtra("sumPayment", sumPayment);
                        psuccess.putExtra("paymentCode", basketSession);
                        startActivity(psuccess);
                        finish();
                    } else {
                        // On failure the button is re-enabled, and either the server message or
                        // the internet-failure text is shown with the retry layout.
                        paymentButtonLayout.setEnabled(true);
                        if (errorCode != -1) {
                            GC.makeToast(Payment.this, errorString);
                        } else
                            GC.makeToast(Payment.this, getString(R.string.internet_fail));
                        new ShowFailLayout(Payment.this, failLayout, failLayoutStatus, failLayoutR).mainCode();
                    }
                }
            });
        }
    }
}
