/*
 * Runs the checkout step that shows the buyer's delivery address, lets them pick a shipping method
 * and an optional delivery day and hour, and checks an optional coupon before opening Payment.
 * onCreate takes the address list from the launching Intent and hands it to
 * setAddressInFormFields, which fills the summary views and starts LoadShipping for that address's
 * state and city. LoadShipping parses the response on a worker thread into shippingList and the
 * delivery-time lists, then builds one radio row per method on the UI thread, setting postMethod,
 * the shown total and the day/hour JSON fragments. manageClicks reads those fields when the user
 * continues, going to Payment directly or after CheckCoupon or CheckCouponNoAddress confirms the
 * coupon. Address edits return through onActivityResult, and a refreshed list from
 * GetUserAddresses arrives in GetAddresses, which starts a new Shipping screen with it.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.TypefacedArrayAdapter;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetUserAddresses;
import com.brareza.pishgammobile.customclasses.ShowFailLayout;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.CustomerAddressesItem;
import com.brareza.pishgammobile.items.DeliveryTimesItem;
import com.brareza.pishgammobile.items.ShippingItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClickedTryAgainI so the fail layout's retry button can repeat whichever request
 * failed, and GetAddressesInterface to receive the list fetched by GetUserAddresses.
 */
public class Shipping extends AppCompatActivity implements ShowFailLayout.ClickedTryAgainI, GetUserAddresses.GetAddressesInterface {

    /**
     * Request code for the PropertyForm edit opened when privateKey is empty; it differs from
     * REQ_CODE_ChangeAddress (1) so onActivityResult can tell the two results apart.
     */
    private static int REQ_CODE_EDIT_ADDRESS_WHEN_NOT_LOGIN=2;

    /**
     * Set from string resources in onCreate; shippingUrl later gets "?state=..&city=.." appended,
     * and basketUrl is used bare by the coupon checks.
     */
    String addressUrl="",shippingUrl="",basketUrl="";
    CircularProgressView progressView;

    TypefacedTextView stateText,cityText,addressText,postalcodeText,mobileText,telText,receiverText;
    Spinner spinnerState,spinnerCity;

    /**
     * Must hold at least one entry before setAddressInFormFields runs, because that method reads
     * an index without a bounds check; it is replaced whenever an edit screen returns a new list.
     */
    ArrayList<CustomerAddressesItem> customerAddressesList=new ArrayList<>();
    /**
     * Written by LoadShipping on its worker thread and read on the UI thread when rows are built
     * and when a radio is clicked; it is cleared at the start of each successful parse of items.
     */
    ArrayList<ShippingItem> shippingList;

    private EditText userNameView,familyView,emailView,telView,mobileView,addressView,descriptionView,postalCodeView;

    /**
     * The address shown on screen, sent to Payment as the serializable extra "paymentAddressItem".
     */
    CustomerAddressesItem paymentAddressItem;
    /**
     * Stay null until a shipping response contains a "days" or "hours" key; the UI code checks for
     * null before using them.
     */
    ArrayList<DeliveryTimesItem> deliveryTimeDays,deliveryTimeHours;
    /**
     * JSON key/value fragments such as "day":"2" and "hour":"10", later joined and wrapped in
     * braces into the delivery_time extra, e.g. {"day":"2","hour":"10"}.
     */
    String deliveryTimeDaysString="",deliveryTimeHoursString="";
    boolean deliveryTimeStatus=false;
    /**
     * postMethod holds the id taken from the checked radio's tag; while it is empty, continuing is
     * refused unless basketType is 2. addressId is set only when privateKey is non-empty.
     */
    String stateName="",cityName="",stateId="",cityId="",postMethod="",addressId="";
    /**
     * True once an address was chosen with a non-empty privateKey; onResume skips its address
     * refresh while it is true, and continue_buy uses it to pick the Payment path.
     */
    boolean addressIdExist=false;

    CircularProgressView sendingProgressView,basketInfoLoading;
    /**
     * Records which request failed last so ClickedTryAgain can repeat it: 1 is the address fetch,
     * 4 is the shipping load; 0 means nothing to retry.
     */
    int whichError=0;
    /**
     * Price of the selected method, added to the app's fullPrice for the shown total; it falls
     * back to 0 when the price text is not a parseable long.
     */
    Long postPrice=0L;

    /**
     * Both come from the shipping response; when enabled, the coupon box is shown and prefilled
     * with basketDiscountCoupon.
     */
    boolean enableDiscountCoupon=false;
    String basketDiscountCoupon="";
    private DBHelper localDB = null;

    private final int REQ_CODE_ChangeAddress=1;
    /**
     * failLayoutStatus and failLayoutR are filled by ClickedTryAgain and handed back to
     * ShowFailLayout on the next failure.
     */
    private boolean failLayoutStatus=false;
    LinearLayout failLayout;
    RelativeLayout failLayoutR=null;
    String locationUrl;

    /**
     * Precondition: the launching Intent carries extras with a serializable "addressList";
     * getExtras() returns null without any extras, and the call below would then throw. An empty
     * list closes the screen through onBackPressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both theme layouts must contain every view id looked up in this class; only the
        // post-method container id differs between them (see the end of LoadShipping).
        String globalTheme=GC.getStringConfig(Shipping.this,"global_config","global_theme");
        if (globalTheme.equalsIgnoreCase("normal")){
            setContentView(R.layout.activity_shipping1);
        }else{
            setContentView(R.layout.activity_shipping2);
        }
        // The application's database, used by setAddressInFormFields to store the chosen
        // activeAddressId.
        localDB = ((AppStarter) this.getApplication()).appDB;

        addressUrl=getString(R.string.customer_address_url);
        shippingUrl=getString(R.string.shipping_url);
        basketUrl=getString(R.string.basket_url);
        shippingList=new ArrayList<>();
        stateText=(TypefacedTextView) findViewById(R.id.state_text);
        cityText=(TypefacedTextView) findViewById(R.id.city_text);
        addressText=(TypefacedTextView) findViewById(R.id.address_text);
        postalcodeText=(TypefacedTextView) findViewById(R.id.postalcode_text);
        mobileText=(TypefacedTextView) findViewById(R.id.mobile_text);
        receiverText=(TypefacedTextView) findViewById(R.id.receiver_text);
        telText=(TypefacedTextView) findViewById(R.id.tel_text);
        progressView=(CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));
        sendingProgressView=(CircularProgressView) findViewById(R.id.sendding_progress_view);
        sendingProgressView.setColor(getResources().getColor(R.color.colorPrimary));
        basketInfoLoading=(CircularProgressView) findViewById(R.id.basket_info_loading);
        basketInfoLoading.setColor(getResources().getColor(R.color.colorPrimary));

        //Calling Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Replaces the default title with the inflated appbar_title view, which shows the
        // register_order string.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView title=(TextView) v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.register_order));
        actionBar.setCustomView(v);
        //Font Config
        ((EditText) findViewById(R.id.coupon_code)).setTypeface(((AppStarter)getApplicationContext()).getFontLite());
        ((EditText) findViewById(R.id.send_message)).setTypeface(((AppStarter)getApplicationContext()).getFontLite());
        paymentAddressItem=new CustomerAddressesItem();
        LinearLayout dynamicLayout=(LinearLayout)findViewById(R.id.dynamicLayout);
        failLayout=(LinearLayout) findViewById(R.id.fail_layout);
        // Score strip shown only when the show_score flag in global_config is set.
        if(GC.getBoolConfig(Shipping.this,"global_config","show_score")){
            GC.showScore(Shipping.this,2,4,dynamicLayout);
        }
        customerAddressesList = (ArrayList<CustomerAddressesItem>) this.getIntent().getExtras().getSerializable("addressList");
        // With an empty privateKey, change_address opens PropertyForm to edit the address rather
        // than ChangeAddress to switch among saved ones (see manageClicks), so the label is
        // changed to match.
        if(((AppStarter)getApplication()).privateKey.isEmpty()){
            ((Button)findViewById(R.id.change_address)).setText(R.string.edit_address);
        }
        // -1 tells setAddressInFormFields to select the stored active address; an empty list
        // leaves at once, since index 0 would not exist.
        if(customerAddressesList.size()>0){
                ((LinearLayout) findViewById(R.id.login_panel)).setVisibility(View.VISIBLE);
                setAddressInFormFields(-1);
        }else{
            onBackPressed();
        }
    }
    /**
     * Refreshes the address list only when no address id has been chosen yet and the app has both
     * a private key and its refreshAddress flag set. The flag is cleared before the request so
     * later resumes do not fetch again; old method rows are removed and no_login_panel hidden, and
     * the result arrives in GetAddresses.
     */
    @Override
    public void onResume() {
        super.onResume();

            if(!addressIdExist) {
                if (!((AppStarter) getApplication()).privateKey.isEmpty() && ((AppStarter) getApplication()).refreshAddress) {
                    ((AppStarter) getApplication()).refreshAddress = false;
                    ((LinearLayout) findViewById(R.id.login_panel)).setVisibility(View.VISIBLE);
                    LinearLayout llSendingPanel = (LinearLayout) findViewById(R.id.llSendingPanel);
                    if (llSendingPanel.getChildCount() > 0) {
                        llSendingPanel.removeAllViews();
                    }
                    ((LinearLayout) findViewById(R.id.no_login_panel)).setVisibility(View.GONE);
                    new GetUserAddresses(Shipping.this).execute(addressUrl);
                }
            }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * On success with addresses, a new Shipping activity is started with the fresh list rather
     * than updating this one in place; an empty list leaves this screen. On failure a toast and
     * the fail layout appear, and whichError 1 lets the retry button repeat the fetch.
     */
    @Override
    public void GetAddresses(boolean addressStatus, int errorCode, String error, ArrayList<CustomerAddressesItem> addressList) {
        if(addressStatus){
            if(addressList.size()>0){
                Intent ch=new Intent(this,Shipping.class);
                Bundle ba=new Bundle();
                ba.putSerializable("addressList",addressList);
                ch.putExtras(ba);
                startActivity(ch);
            }else{
                onBackPressed();
            }
        }else{
            // -1 gets the generic internet-failure message; any other code shows the error text
            // the server returned.
            if(errorCode == -1){
                GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
            }else{
                GC.makeToast(getApplicationContext(), error);
            }
            new ShowFailLayout(this,failLayout,failLayoutStatus,failLayoutR).mainCode();
            whichError=1;
        }
    }
    /**
     * Handles both address editors. A ChangeAddress result replaces the list and selects the
     * "activeAddress" index (0 if absent), first clearing postMethod, addressId and the old method
     * rows, so no previous method stays selected while the new LoadShipping runs.
     * setAddressInFormFields sets addressId and addressIdExist again when a private key exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GC.monitorLog("Phasing");
        if (requestCode == REQ_CODE_ChangeAddress) {
            if (resultCode == RESULT_OK) {
                customerAddressesList=(ArrayList<CustomerAddressesItem>) data.getExtras().getSerializable("addressList");
                int addressPosition=data.getIntExtra("activeAddress",0);
                postMethod="";
                addressId="";
                addressIdExist=false;
                LinearLayout llSendingPanel = (LinearLayout) findViewById(R.id.llSendingPanel);
                if (llSendingPanel.getChildCount() > 0) {
                    llSendingPanel.removeAllViews();
                }
                if(customerAddressesList.size()>0){
                    setAddressInFormFields(addressPosition);
                }else{
                    onBackPressed();
                }
            }
        }else if(requestCode == REQ_CODE_EDIT_ADDRESS_WHEN_NOT_LOGIN){
            // The PropertyForm result only swaps the list and reselects via -1; postMethod is not
            // cleared here and is replaced when the new LoadShipping succeeds with at least one
            // method.
            if(resultCode == RESULT_OK){
                customerAddressesList=(ArrayList<CustomerAddressesItem>) data.getExtras().getSerializable("addressList");
                ((LinearLayout) findViewById(R.id.login_panel)).setVisibility(View.VISIBLE);

                setAddressInFormFields(-1);
            }
        }
    }

    /**
     * Resolves the position, then shows that address and requests its shipping methods. -1 means
     * look up the app's activeAddressId: with ids a, b, c and active id "b", the loop breaks with
     * addressPosition 1 because the counter only grows after a mismatch; with active id "z"
     * nothing matches and it falls back to 0, as it does when activeAddressId is empty. Other
     * positions are used as given and must lie inside customerAddressesList.
     */
    private void setAddressInFormFields(int addressPosition){
        boolean addressFind=false;
        if(addressPosition == -1){
            if(!((AppStarter) getApplication()).activeAddressId.isEmpty()) {
                addressPosition=0;
                for (CustomerAddressesItem addressItem : customerAddressesList) {
                    //find active address and select it
                    if(addressItem.getAddress_id().equalsIgnoreCase(((AppStarter) getApplication()).activeAddressId)){
                        addressFind=true;
                        break;
                    }
                    addressPosition++;
                }
                if(!addressFind){
                    addressPosition=0;
                }

            }else{
                addressPosition=0;
            }
        }
        CustomerAddressesItem item=customerAddressesList.get(addressPosition);
        // With a private key, the chosen address becomes the app's active one and is written to
        // localDB, so the next -1 lookup finds it.
        if(!((AppStarter) getApplication()).privateKey.isEmpty()) {
            addressIdExist = true;
            addressId = item.getAddress_id();
            ((AppStarter) getApplication()).activeAddressId = item.getAddress_id();
            localDB.updateInfo(18, "activeAddressId", ((AppStarter) getApplication()).activeAddressId);
        }
        receiverText.setText(item.getName()+" "+item.getFamily());
        stateText.setText(item.getState());
        cityText.setText(item.getCity());
        addressText.setText(item.getAddress());
        postalcodeText.setText(GC.toPersianNumber(item.getPostalcode()));
        mobileText.setText(GC.toPersianNumber(item.getMobile()));
        telText.setText(GC.toPersianNumber(item.getTel()));
        // Hides the first-load spinner once the address summary is filled in.
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        paymentAddressItem=item;
        // Kept so ClickedTryAgain can rebuild the same request; e.g. state id 7 and city id 12
        // give shippingUrl + "?state=7&city=12".
        stateId = item.getState_id();
        cityId = item.getCity_id();
        //calculate shipping cost
        new LoadShipping().execute(new String[]{shippingUrl + "?state=" + item.getState_id() + "&city=" + item.getCity_id()});
    }

    /**
     * Dispatches the screen's buttons by view id. continue_buy first requires a shipping method
     * unless basketType is 2, then takes one of two paths by addressIdExist, and in each path an
     * empty coupon goes straight to Payment while a typed coupon is verified by a background check
     * first.
     */
    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
            break;
            case R.id.change_address:
                // Both editors get the current list; the request code decides how onActivityResult
                // reads the answer.
                if(((AppStarter) getApplication()).privateKey.isEmpty()){
                    Intent iAddress = new Intent(this, PropertyForm.class);
                    iAddress.putExtra("whichOperation","editAddress");
                    Bundle basket = new Bundle();
                    GC.monitorLog("customerAddressesList Size: "+customerAddressesList.size());
                    GC.monitorLog("Come Here 1");
                    basket.putSerializable("addressList", customerAddressesList);
                    iAddress.putExtras(basket);
                    startActivityForResult(iAddress,REQ_CODE_EDIT_ADDRESS_WHEN_NOT_LOGIN);
                }else {
                    Intent changeAddressIntent = new Intent(this, ChangeAddress.class);
                    Bundle basket = new Bundle();
                    basket.putSerializable("addressList", customerAddressesList);
                    changeAddressIntent.putExtras(basket);
                    startActivityForResult(changeAddressIntent, REQ_CODE_ChangeAddress);
                }
            break;

            case R.id.continue_buy:

                GC.monitorLog(""+((AppStarter)getApplicationContext()).basketType);
                // E.g. basketType 1 with no method rows returned leaves postMethod empty, so this
                // toast appears and nothing else happens.
                if(postMethod.isEmpty() && ((AppStarter)getApplicationContext()).basketType != 2 ){
                    GC.makeToast(getApplicationContext(),getString(R.string.post_method_error));
                }else if(addressIdExist){
                    if(((EditText) findViewById(R.id.coupon_code)).getText().toString().isEmpty()){
                        GC.monitorLog("addressId: "+addressId);
                        Intent paymentIntent = new Intent(this, Payment.class);
                        // postMethod is attached here only for basketType 1; the coupon path in
                        // CheckCoupon attaches it for every type.
                        if(((AppStarter)getApplicationContext()).basketType == 1){
                            paymentIntent.putExtra("postMethod",postMethod);
                        }
                        paymentIntent.putExtra("addressIdExist",addressIdExist);
                        paymentIntent.putExtra("addressId",addressId);
                        paymentIntent.putExtra("enableDiscountCoupon",enableDiscountCoupon);
                        paymentIntent.putExtra("basketDiscountCoupon",((EditText) findViewById(R.id.coupon_code)).getText().toString());
                            // A comma is inserted only when both parts exist: day "2" with no hour
                            // gives {"day":"2"}, and both empty omits the extra. The parts are set
                            // whenever the last response had day or hour lists, even if
                            // delivery_time_box is hidden for the chosen method.
                            String deliveryJson=deliveryTimeDaysString+((!deliveryTimeDaysString.isEmpty() && !deliveryTimeHoursString.isEmpty())?",":"")+deliveryTimeHoursString;
                            GC.monitorLog("deliveryJson: "+deliveryJson);
                            if(!deliveryJson.isEmpty()){
                                paymentIntent.putExtra("delivery_time","{"+deliveryJson+"}");
                            }
                        if( ! ((EditText) findViewById(R.id.send_message)).getText().toString().isEmpty() ){
                            paymentIntent.putExtra("basketMessage",((EditText) findViewById(R.id.send_message)).getText().toString());
                        }

                        Bundle basket = new Bundle();
                        basket.putSerializable("paymentAddressItem", paymentAddressItem);
                        paymentIntent.putExtras(basket);
                        startActivity(paymentIntent);
                    }else{
                        //Check Coupon Code
                        new CheckCoupon().execute(new String[]{basketUrl,((EditText) findViewById(R.id.coupon_code)).getText().toString()});
                    }
                }else{
                    // Path used without an address id; the address reaches Payment only as the
                    // paymentAddressItem object.
                    if(((EditText) findViewById(R.id.coupon_code)).getText().toString().isEmpty()){
                        gotoPaymentPageWhenNoAddress();

                    }else {
                        //Check Coupon Code
                        new CheckCouponNoAddress().execute(new String[]{basketUrl, ((EditText) findViewById(R.id.coupon_code)).getText().toString()});
                    }
                }
            break;
        }
    }
    /**
     * Builds the Payment intent for the path without an address id: postMethod is always attached,
     * even when empty for basketType 2, addressIdExist is sent as false, and delivery_time follows
     * the same comma and empty rules as in manageClicks.
     */
    private void gotoPaymentPageWhenNoAddress(){
        Intent paymentIntent = new Intent(Shipping.this, Payment.class);
        Bundle basket = new Bundle();
        basket.putSerializable("paymentAddressItem", paymentAddressItem);
        paymentIntent.putExtras(basket);
        paymentIntent.putExtra("enableDiscountCoupon",enableDiscountCoupon);
        paymentIntent.putExtra("basketDiscountCoupon",((EditText) findViewById(R.id.coupon_code)).getText().toString());
        if( ! ((EditText) findViewById(R.id.send_message)).getText().toString().isEmpty() ){
            paymentIntent.putExtra("basketMessage",((EditText) findViewById(R.id.send_message)).getText().toString());
        }
        paymentIntent.putExtra("postMethod",postMethod);
        String deliveryJson=deliveryTimeDaysString+((!deliveryTimeDaysString.isEmpty() && !deliveryTimeHoursString.isEmpty())?",":"")+deliveryTimeHoursString;
        if(!deliveryJson.isEmpty()){
            paymentIntent.putExtra("delivery_time","{"+deliveryJson+"}");
        }
        paymentIntent.putExtra("addressIdExist",false);
        startActivity(paymentIntent);
    }
    /**
     * Stores the retry view and status for the next ShowFailLayout call, then repeats the request
     * named by whichError; with any value other than 1 or 4 the click does nothing. The shipping
     * retry reuses the stateId and cityId saved by setAddressInFormFields.
     */
    @Override
    public void ClickedTryAgain(RelativeLayout failLayoutRel) {
        failLayoutStatus=true;
        failLayoutR=failLayoutRel;
        if(whichError == 1){
            new GetUserAddresses(Shipping.this).execute(addressUrl);
        }else if(whichError == 4){
            new LoadShipping().execute(new String[]{shippingUrl + "?state=" + stateId + "&city=" + cityId});
        }
    }

    /**
     * Asks the basket endpoint whether the coupon is valid, then goes to Payment through
     * gotoPaymentPageWhenNoAddress only when the request succeeded and check_coupon was true. A
     * null response or a missing check_coupon key returns false, and then nothing is shown to the
     * user.
     */
    class CheckCouponNoAddress extends AsyncTask<String, String, Boolean> {
        private boolean couponStatus = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String url=args[0];
            String checkCoupon=args[1];
            // The separator argument is "?" here because basketUrl carries no query yet, whereas
            // LoadShipping, whose URL already has ?state=, passes "&".
            url = GC.addUidToAddress(Shipping.this, url, "?");
            url = GC.makeFullAddress(url, ((AppStarter) getApplication()).basketSession, getApplicationContext());
            // The coupon text is added as the check_coupon query parameter after passing through
            // GC.repairKeys.
            if(!checkCoupon.isEmpty()){
                url+="&check_coupon=" + GC.repairKeys(checkCoupon);
            }
            GC.monitorLog(url);
            JSONObject json = null;
            WebRequest1 webreq = new WebRequest1();

            json = webreq.makeWebServiceCall(getApplicationContext(), url, "GET");

            if (json == null) {
                return false;
            } else {
                try {
                    // A missing or non-boolean check_coupon throws JSONException, which is
                    // reported as a failed request.
                    couponStatus=json.getBoolean("check_coupon");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success){
                        if(couponStatus) {
                            gotoPaymentPageWhenNoAddress();
                        }else{
                            GC.makeToast(getApplicationContext(),getString(R.string.coupon_code_error));
                        }
                    }
                }
            });
        }
    }

    /**
     * Same request as CheckCouponNoAddress, used when an address id exists; on a valid coupon it
     * builds the Payment intent with addressId and the shipping choice, otherwise it shows the
     * coupon error toast.
     */
    class CheckCoupon extends AsyncTask<String, String, Boolean> {
        private boolean couponStatus = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String url=args[0];
            String checkCoupon=args[1];
            url = GC.addUidToAddress(Shipping.this, url, "?");
            url = GC.makeFullAddress(url, ((AppStarter) getApplication()).basketSession, getApplicationContext());
            if(!checkCoupon.isEmpty()){
                url+="&check_coupon=" + GC.repairKeys(checkCoupon);
            }
            GC.monitorLog(url);
            JSONObject json = null;
            WebRequest1 webreq = new WebRequest1();

            json = webreq.makeWebServiceCall(getApplicationContext(), url, "GET");

            if (json == null) {
                return false;
            } else {
                try {
                    couponStatus=json.getBoolean("check_coupon");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success){
                        if(couponStatus) {
                            Intent paymentIntent = new Intent(Shipping.this, Payment.class);
                                paymentIntent.putExtra("postMethod",postMethod);
                            paymentIntent.putExtra("addressIdExist",addressIdExist);
                            paymentIntent.putExtra("addressId",addressId);
                            paymentIntent.putExtra("enableDiscountCoupon",enableDiscountCoupon);
                            paymentIntent.putExtra("basketDiscountCoupon",((EditText) findViewById(R.id.coupon_code)).getText().toString());
                            // Braces are added before the empty test, so the string is at least
                            // "{}" and delivery_time is attached even when neither part is set;
                            // with only an hour it is {"hour":"10"}.
                            String deliveryJson="{"+deliveryTimeDaysString+((!deliveryTimeDaysString.isEmpty() && !deliveryTimeHoursString.isEmpty())?",":"")+deliveryTimeHoursString+"}";
                            GC.monitorLog("deliveryJson: "+deliveryJson);
                            if(!deliveryJson.isEmpty()){
                                paymentIntent.putExtra("delivery_time",deliveryJson);
                            }
                            if( ! ((EditText) findViewById(R.id.send_message)).getText().toString().isEmpty() ){
                                paymentIntent.putExtra("basketMessage",((EditText) findViewById(R.id.send_message)).getText().toString());
                            }

                            Bundle basket = new Bundle();
                            basket.putSerializable("paymentAddressItem", paymentAddressItem);
                            paymentIntent.putExtras(basket);
                            startActivity(paymentIntent);
                        }else{
                            GC.makeToast(getApplicationContext(),getString(R.string.coupon_code_error));
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads shipping methods and delivery times for one state and city. errorCode stays -1 unless
     * the response carries error_code, so -1 in onPostExecute covers a null response and a
     * malformed one. doInBackground writes activity fields (enableDiscountCoupon,
     * basketDiscountCoupon, deliveryTimeStatus, the delivery lists and shippingList) that
     * onPostExecute then reads.
     */
    class LoadShipping extends AsyncTask<String, String, Boolean> {
        private int errorCode=-1;
        private String errorString="";
        @Override
        protected void onPreExecute() {
            // Spinner shown before the request and hidden at the end of onPostExecute for success
            // and failure alike.
            sendingProgressView.setVisibility(View.VISIBLE);
            sendingProgressView.startAnimation();
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(String... args) {
            String url=args[0];

            // "&" because the URL already contains the ?state= query.
            url=GC.addUidToAddress(Shipping.this,url,"&");
            url=GC.makeFullAddress(url,((AppStarter) getApplication()).basketSession,getApplicationContext());
            GC.monitorLog(url);
            JSONObject json=null;
            WebRequest1 webreq = new WebRequest1();

            json = webreq.makeWebServiceCall(getApplicationContext(),url, "GET");
            if (json != null) {
                GC.monitorLog("response: "+json.toString());
            } else {
                GC.monitorLog("response Not Exist");
            }
            if (json == null) {
                return false;
            }else {
                try {
                    // An error reply is detected by reading error_code and error: if both exist,
                    // their values are kept and false is returned, e.g. {"error_code":5,...} leads
                    // to the session reset in onPostExecute. If either key is missing the getter
                    // throws and the catch block parses the normal payload instead.
                    try {
                        errorCode = json.getInt("error_code");
                        errorString = json.getString("error");
                        return false;
                    }catch (Exception e) {
                        // enable_discount_coupon, basket_discount_coupon, delivery_time and items
                        // are all required; a JSONException thrown inside this catch block reaches
                        // the outer catch, so the task returns false with errorCode still -1 and
                        // the user sees the internet-failure toast.
                        enableDiscountCoupon=json.getBoolean("enable_discount_coupon");
                        basketDiscountCoupon=json.getString("basket_discount_coupon");

                        // Reset for each response, so no earlier address's delivery time stays.
                        deliveryTimeStatus=false;
                        JSONObject deliveryTimesJson=json.getJSONObject("delivery_time");
                        if(deliveryTimesJson!=null){
                            // Keys other than days and hours are ignored; key matching ignores
                            // case.
                            Iterator<String> deliveryTimesJsonIter = deliveryTimesJson.keys();
                            while (deliveryTimesJsonIter.hasNext()) {
                                String key = deliveryTimesJsonIter.next();
                                if(key.equalsIgnoreCase("days")){
                                    // Each call replaces the lists, so values from an earlier
                                    // address do not carry over; deliveryTimeStatus is reset
                                    // above.
                                    deliveryTimeDays = new ArrayList<>();
                                    JSONArray days=deliveryTimesJson.getJSONArray(key);
                                    if(days.length()>0){
                                        deliveryTimeStatus=true;
                                    }
                                    // Each entry needs string "value" and "title" fields; the
                                    // title is what the spinner shows and the value is what gets
                                    // sent.
                                    for (int i = 0; i < days.length(); i++) {
                                        JSONObject item = days.getJSONObject(i);

                                        DeliveryTimesItem newDeliveryTimeDay = new DeliveryTimesItem();
                                        newDeliveryTimeDay.setValue(item.getString("value"));
                                        newDeliveryTimeDay.setTitle(item.getString("title"));
                                        deliveryTimeDays.add(newDeliveryTimeDay);
                                    }
                                }
                                if(key.equalsIgnoreCase("hours")){
                                    deliveryTimeHours = new ArrayList<>();
                                    JSONArray hours=deliveryTimesJson.getJSONArray(key);
                                    if(hours.length()>0){
                                        deliveryTimeStatus=true;
                                    }
                                    for (int i = 0; i < hours.length(); i++) {
                                        JSONObject item = hours.getJSONObject(i);

                                        DeliveryTimesItem newDeliveryTimeHour = new DeliveryTimesItem();
                                        newDeliveryTimeHour.setValue(item.getString("value"));
                                        newDeliveryTimeHour.setTitle(item.getString("title"));
                                        deliveryTimeHours.add(newDeliveryTimeHour);
                                    }
                                }
                            }
                        }
                        // Prices are kept as strings and only parsed when a row is selected, so a
                        // non-numeric price such as a note still gets a row.
                        JSONArray items=json.getJSONArray("items");
                        shippingList.clear();
                        for (int i = 0; i < items.length(); i++){
                            JSONObject item = items.getJSONObject(i);
                                ShippingItem newShippingItem = new ShippingItem();
                                newShippingItem.setId(item.getString("id"));
                                newShippingItem.setLabel(item.getString("label"));
                                newShippingItem.setName(item.getString("name"));
                                newShippingItem.setPrice(item.getString("price"));
                                shippingList.add(newShippingItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success){
                        // No day or hour is sent until this response's lists set them below.
                        deliveryTimeDaysString="";
                        deliveryTimeHoursString="";
                        ((LinearLayout) findViewById(R.id.delivery_time_box)).setVisibility(View.GONE);
                        // The coupon box is only ever made visible here; a later response with the
                        // flag off leaves it showing.
                        if(enableDiscountCoupon){
                            ((RelativeLayout) findViewById(R.id.coupon_box)).setVisibility(View.VISIBLE);
                            ((EditText) findViewById(R.id.coupon_code)).setText(basketDiscountCoupon);
                        }
                        // With no methods, the post-method container is hidden and postMethod
                        // keeps whatever it held before.
                        if(shippingList.size()>0){
                            LinearLayout llSendingPanel=(LinearLayout) findViewById(R.id.llSendingPanel);
                            TypefacedTextView priceText=(TypefacedTextView) findViewById(R.id.price_text);

                            // Rows from an earlier address are removed so each response produces
                            // exactly one set.
                            if(llSendingPanel.getChildCount() > 0){
                                llSendingPanel.removeAllViews();
                            }
                            //If Need to Show Delivery Time
                            if(deliveryTimeStatus){
                                //Days Delivery Time
                                if (deliveryTimeDays != null && deliveryTimeDays.size() > 0) {
                                    // The string is primed with the first entry because the
                                    // spinner starts on position 0; e.g. values "1","2" give
                                    // "day":"1" until the user picks position 1, which makes it
                                    // "day":"2".
                                    Spinner spinnerDeliveryTimeDays = (Spinner) findViewById(R.id.spinner_days);

                                    List<String> deliveryTimeDaysTitles = new ArrayList<>();
                                    for (int i = 0; i < deliveryTimeDays.size(); i++) {
                                        deliveryTimeDaysTitles.add(deliveryTimeDays.get(i).getTitle());
                                        if (i == 0) {
                                            deliveryTimeDaysString = "\"day\":\"" + deliveryTimeDays.get(i).getValue()+"\"";
                                        }
                                    }

                                    TypefacedArrayAdapter<String> deliveryTimeDaysAdapter = new TypefacedArrayAdapter<String>(getApplicationContext(), R.layout.spinner_place, deliveryTimeDaysTitles);

                                    deliveryTimeDaysAdapter.setDropDownViewResource(R.layout.spinner_item);
                                    // attaching data adapter to spinner
                                    spinnerDeliveryTimeDays.setAdapter(deliveryTimeDaysAdapter);

                                    // position indexes deliveryTimeDays directly, which works
                                    // because the titles list was built in the same order.
                                    spinnerDeliveryTimeDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            deliveryTimeDaysString = "\"day\":\"" + deliveryTimeDays.get(position).getValue()+"\"";

                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                }else{
                                    // Without day entries the whole days section is hidden, and
                                    // this code does not show it again.
                                    findViewById(R.id.days_delivery_time).setVisibility(View.GONE);
                                }

                                //Hours Delivery Time
                                if (deliveryTimeHours != null && deliveryTimeHours.size() > 0) {
                                    // Same scheme as the days spinner: the first hour value is
                                    // preselected and selection replaces deliveryTimeHoursString.
                                    Spinner spinnerDeliveryTimeHours = (Spinner) findViewById(R.id.spinner_hours);
                                    List<String> deliveryTimeHoursTitles = new ArrayList<>();
                                    for (int i = 0; i < deliveryTimeHours.size(); i++) {
                                        deliveryTimeHoursTitles.add(deliveryTimeHours.get(i).getTitle());
                                        if (i == 0) {
                                            deliveryTimeHoursString = "\"hour\":\"" + deliveryTimeHours.get(i).getValue()+"\"";
                                        }
                                    }

                                    TypefacedArrayAdapter<String> deliveryTimeHoursAdapter = new TypefacedArrayAdapter<String>(getApplicationContext(), R.layout.spinner_place, deliveryTimeHoursTitles);

                                    deliveryTimeHoursAdapter.setDropDownViewResource(R.layout.spinner_item);
                                    // attaching data adapter to spinner
                                    spinnerDeliveryTimeHours.setAdapter(deliveryTimeHoursAdapter);

                                    spinnerDeliveryTimeHours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            deliveryTimeHoursString = "\"hour\":\"" + deliveryTimeHours.get(position).getValue()+"\"";

                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                        }
                                    });
                                }else{
                                    findViewById(R.id.hours_delivery_time).setVisibility(View.GONE);
                                }

                            }

                            // One inflated row per method. The radio's tag "postMethod_<id>" links
                            // it to its method and is split on "_" to recover the id: id "4" gives
                            // tag "postMethod_4" and postMethod "4"; only the text between the
                            // first and second underscore is kept, so id "a_b" would come back as
                            // "a".
                            for (int i = 0; i < shippingList.size(); i++){
                                ShippingItem shippingItem = shippingList.get(i);

                                View myView = LayoutInflater.from(Shipping.this).inflate(R.layout.shipping_item_list, null);
                                LinearLayout cart_item_recheckout = (LinearLayout) myView.findViewById(R.id.shipping_item);
                                RadioButton shipping_type_radio = (RadioButton) myView.findViewById(R.id.shipping_type_rdo);
                                TypefacedTextView price_text=(TypefacedTextView) myView.findViewById(R.id.price_txt);
                                shipping_type_radio.setTypeface(((AppStarter)getApplicationContext()).getFontLite());
                                shipping_type_radio.setText(GC.toPersianNumber(shippingItem.getLabel()));
                                shipping_type_radio.setTag("postMethod_"+shippingItem.getId());
                                // The first method is checked by default and sets postMethod and
                                // the total; delivery_time_box appears for it only when delivery
                                // data exists and its id is "4".
                                if(i==0){
                                    if(deliveryTimeStatus && shippingItem.getId().equalsIgnoreCase("4")) {
                                        ((LinearLayout) findViewById(R.id.delivery_time_box)).setVisibility(View.VISIBLE);
                                    }
                                    shipping_type_radio.setChecked(true);

                                    String[] postMethodArr = shipping_type_radio.getTag().toString().split("_");
                                    postMethod = postMethodArr[1];

                                    // An unparseable price counts as 0, so the total then shows
                                    // fullPrice alone.
                                    try {
                                        postPrice = Long.parseLong(shippingItem.getPrice());
                                    }catch (Exception e){
                                        postPrice=0L;
                                    }
                                    if (priceText != null) {
                                        // The total is the app's fullPrice plus this method's
                                        // price: e.g. 120000 + 15000 shows 135000 followed by the
                                        // toman label.
                                        priceText.setText(getString(R.string.sum_price)+" "+GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice + postPrice))+" "+getString(R.string.toman));
                                    }
                                }
                                // All-digit prices are shown as money, with exactly "0" shown as
                                // the free label ("00" still counts as money); any other text is
                                // shown as it is after GC.toPersianNumber.
                                if(shippingItem.getPrice().matches("[0-9]+") && shippingItem.getPrice().length() > 0) {
                                    if(shippingItem.getPrice().equalsIgnoreCase("0")){
                                        price_text.setText(getString(R.string.free));
                                    }else{
                                        price_text.setText(GC.toPersianMoney(shippingItem.getPrice()) + " " + getString(R.string.toman));
                                    }
                                }else{
                                    price_text.setText(GC.toPersianNumber(shippingItem.getPrice()));
                                }
                                llSendingPanel.addView(cart_item_recheckout);

                                // Each radio sits in its own row, so they are not in a shared
                                // RadioGroup; this listener unchecks every other radio by looking
                                // up its tag in llSendingPanel, then updates postMethod, the
                                // delivery box and the total for the clicked one. When
                                // deliveryTimeStatus is false the delivery box is left unchanged.
                                shipping_type_radio.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String[] postMethodArr = v.getTag().toString().split("_");
                                        postMethod  = postMethodArr[1];
                                        GC.monitorLog("postMethod: "+postMethod);
                                        for (int i = 0; i < shippingList.size(); i++) {
                                            ShippingItem shippingItem = shippingList.get(i);
                                            String radio_tag="postMethod_"+shippingItem.getId();
                                            // findViewWithTag returns the first match, so two
                                            // methods with the same id would share one radio here.
                                            RadioButton shipping_type_radio = (RadioButton) llSendingPanel.findViewWithTag(radio_tag);
                                            if(!radio_tag.equalsIgnoreCase(v.getTag().toString())){
                                                shipping_type_radio.setChecked(false);
                                            }else{
                                                if(deliveryTimeStatus) {
                                                    if (shippingItem.getId().equalsIgnoreCase("4")) {
                                                        ((LinearLayout) findViewById(R.id.delivery_time_box)).setVisibility(View.VISIBLE);
                                                    }else{
                                                        ((LinearLayout) findViewById(R.id.delivery_time_box)).setVisibility(View.GONE);
                                                    }
                                                }
                                                try{
                                                    postPrice = Long.parseLong(shippingItem.getPrice());
                                                }catch (Exception e){
                                                    postPrice=0L;
                                                }
                                                if (priceText != null) {
                                                    priceText.setText(getString(R.string.sum_price)+" "+GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice + postPrice))+" "+getString(R.string.toman));
                                                }
                                            }

                                        }
                                    }
                                });
                            }
                        }else {
                            // The container id differs by theme, matching the layout chosen in
                            // onCreate.
                            String globalTheme=GC.getStringConfig(Shipping.this,"global_config","global_theme");
                            if (globalTheme.equalsIgnoreCase("normal")){
                                ((LinearLayout)findViewById(R.id.post_method_layout)).setVisibility(View.GONE);
                            }else{
                                ((LinearLayout)findViewById(R.id.post_method_box)).setVisibility(View.GONE);
                            }
                        }
                    }else{
                        // Code 5 clears the session and returns to MainActivity with
                        // FLAG_ACTIVITY_CLEAR_TOP; the fail layout below is still shown for this
                        // activity. whichError 4 lets the retry button repeat this load.
                        if (errorCode == 5) {

                            GC.clearSession(Shipping.this);

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        } else if (errorCode == -1) {
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        } else {
                            GC.makeToast(getApplicationContext(), errorString);
                        }
                        new ShowFailLayout(Shipping.this,failLayout,failLayoutStatus,failLayoutR).mainCode();
                        whichError=4;
                    }
                    sendingProgressView.setVisibility(View.GONE);
                    sendingProgressView.stopAnimation();
                }
            });
        }
    }

}
