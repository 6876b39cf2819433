/*
 * Lets the user register an alert for the product named by the "uniqueId" extra, by email, SMS
 * number and/or push notification, and posts it to a server. The dialog-sized activity prefills
 * email and mobile from saved sign-in preferences. It checks that at least one channel is given,
 * disables the send button and passes the inputs to a background task. The task sends a POST form
 * and reads the JSON reply as success or error. Back on the UI thread, it either closes the
 * activity or re-enables the button and shows a message.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedButton;
import com.brareza.pishgammobile.customviews.TypefacedTextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDialog extends Activity {

    /**
     * Kept as a field so the background task can re-enable it after a failed request.
     */
    TypefacedButton sendAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        Intent intent = getIntent();
        // uniqueId is what the server receives as product_id; productTitle is only displayed.
        final String uniqueId = intent.getStringExtra("uniqueId");
        String productTitle = intent.getStringExtra("productTitle");
        final AppStarter appStarter = ((AppStarter)getApplicationContext());
        TypefacedTextView productTitleTextView = (TypefacedTextView)findViewById(R.id.product_title);
        productTitleTextView.setText(productTitle);
        CheckBox alarmNotification = (CheckBox)findViewById(R.id.alarm_notification);
        alarmNotification.setTypeface(appStarter.getFontLite());

        // A missing key yields null, which leaves the matching field empty.
        SharedPreferences settings = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
        String signInEmail = settings.getString("signInEmail", null);
        String signInMobile = settings.getString("signInMobile", null);
        TextInputLayout tiEmail = (TextInputLayout)findViewById(R.id.tiEmail);
        tiEmail.setTypeface(appStarter.getFontLite());
        TextInputLayout tiPhone = (TextInputLayout)findViewById(R.id.tiPhone);
        tiPhone.setTypeface(appStarter.getFontLite());
        final EditText emailAddressEdit = (EditText)findViewById(R.id.email_address);
        final EditText phoneNumberEdit = (EditText)findViewById(R.id.phone_number);
        if(signInEmail!=null)
            emailAddressEdit.setText(signInEmail);
        if(signInMobile!=null)
            phoneNumberEdit.setText(signInMobile);

        final String alarmUrl = getString(R.string.alarm_url);
        sendAlarm = (TypefacedButton)findViewById(R.id.send_alarm);
        sendAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailAddress = emailAddressEdit.getText().toString();
                String phoneNumber = phoneNumberEdit.getText().toString();
                // Notification counts as a channel only when the box is ticked and the
                // firebase_notification resource flag is true, so with the flag false a ticked box
                // alone fails the check below.
                Boolean isAlarmNotification = ((CheckBox) findViewById(R.id.alarm_notification)).isChecked()
                        && getResources().getBoolean(R.bool.firebase_notification);
                // E.g. email "", phone "" and the box unticked show the fill-required toast and
                // send nothing; any one filled channel lets the request go.
                if(emailAddress.isEmpty() && phoneNumber.isEmpty() && !isAlarmNotification){
                    GC.makeToast(AlarmDialog.this, getString(R.string.fill_require_fields));
                }else{
                    // Disabled before the request starts, so repeated taps cannot queue more
                    // requests; only a failure turns it back on.
                    sendAlarm.setEnabled(false);
                    SharedPreferences sharedPreferences = getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
                    // May be null if no registration id was ever stored under "ah_firebase".
                    final String regId = sharedPreferences.getString("regId", null);
                    // Argument order must match the indexes read in doInBackground: url, product
                    // id, email, phone, registration id.
                    new SendAlarmRequest(isAlarmNotification).execute(alarmUrl, uniqueId, emailAddress, phoneNumber, regId);

                }

            }
        });
    }

    /**
     * Runs the POST off the UI thread and records the server's error or alert id in its fields for
     * onPostExecute.
     */
    class SendAlarmRequest extends AsyncTask<String, Void, Boolean> {
        /**
         * -1 means no server error code was parsed, which makes onPostExecute show the generic
         * failure text instead of errorString.
         */
        private int errorCode = -1;
        private String errorString = "";
        private String alarmId = "";
        boolean isAlarmNotification;

        SendAlarmRequest(boolean isAlarmNotification)
        {
            this.isAlarmNotification = isAlarmNotification;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String alarmUrl = params[0];
            String uniqueId = params[1];
            String emailAddress = params[2];
            String phoneNumber = params[3];
            String regId = params[4];
            // product_id is always sent; each channel only when used. E.g. email "a@b", phone ""
            // and the box unticked send product_id and alert_email only.
            HashMap<String, String> data = new HashMap<>();
            data.put("product_id", uniqueId);
            if(!emailAddress.isEmpty())
                data.put("alert_email", emailAddress);
            if(!phoneNumber.isEmpty())
                data.put("alert_sms", phoneNumber);
            if(isAlarmNotification)
                data.put("alert_reg_id", regId);

            String urlAddress = GC.makeFullAddress(alarmUrl, "", getApplicationContext());
            GC.monitorLog(urlAddress);
            JSONObject result = new WebRequest1().makeWebServiceCall(getApplicationContext(), urlAddress, "POST", data);
            // A null reply counts as failure with errorCode still -1, so the generic message is
            // shown.
            if(result==null) return false;

            // A response with "error" means failure; otherwise an "alert_id" is expected
            try {
                // If both "error" and "error_code" are read, their values are kept and the result
                // is failure. If either lookup throws, the inner catch looks for alert_id instead,
                // and errorString may already hold the error text.
                try {
                    errorString = result.getString("error");
                    errorCode = result.getInt("error_code");
                    return false;
                }
                catch (Exception e) {
                    // A missing alert_id throws JSONException to the outer catch, which logs it
                    // and falls through to return false.
                    alarmId = result.getString("alert_id");
                    GC.monitorLog("alertId: " + alarmId);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this wrapper
            // straight away.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        GC.makeToast(AlarmDialog.this, getString(R.string.request_registered));
                        finish();
                    }
                    else{
                        sendAlarm.setEnabled(true);
                        if (errorCode != -1)
                            GC.makeToast(AlarmDialog.this, errorString);
                        else
                            GC.makeToast(AlarmDialog.this, getString(R.string.operations_not_successfull));
                    }
                }
            });
        }

    }

}
