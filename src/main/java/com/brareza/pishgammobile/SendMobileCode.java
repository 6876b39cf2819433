/*
 * Checks the verification code sent to the mobile number passed in the "user_mobile" extra. When
 * the field reaches four characters, SendMobileDigitCode sends the mobile number and code to the
 * sign-in URL. On success it parses a private key and a user record, hands them to GC.signInDone,
 * and returns RESULT_OK with privateKey, userNickName and the caller's "extra" value. The resend
 * button runs GetMobileCode, which reports back through getMobileCode. The two task fields serve
 * as guards: each is non-null while its request runs, and each is reset only when that request
 * completes.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetMobileCode;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.SiteUserItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMobileCode extends AppCompatActivity implements GetMobileCode.GetCodeI {

    EditText codeTxt;
    String signInMobileUrl;
    CircularProgressView progressView;
    /**
     * Non-null while a code check is running; it blocks both a new check and a resend.
     */
    SendMobileDigitCode mSendCodeAsynTask = null;
    /**
     * Compared in onActivityResult; only results with this request code are forwarded.
     */
    private static int REQ_CODE_LOGIN = 1;
    String userMobile, userCode;
    /**
     * Passed back unchanged to the caller in both result paths.
     */
    String extraIntent;

    private DBHelper localDB = null;
    /**
     * Non-null while a resend is running; it is reset in getMobileCode.
     */
    GetMobileCode mGetCodeAsynTask = null;
    /**
     * Count of characters still needed, shown under the field. It starts at 4.
     */
    int numRestCharacter = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mobile_code);

        codeTxt = (EditText) findViewById(R.id.code_edt);
        signInMobileUrl = getString(R.string.signin_mobile_number_url);
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        // retreive user mobile number
        Intent myIntent = getIntent();
        userMobile = myIntent.getStringExtra("user_mobile");
        extraIntent = myIntent.getStringExtra("extra");

        TypefacedTextView codeDescription = (TypefacedTextView) findViewById(R.id.code_description_txt);
        String descriptionPaagraph = codeDescription.getText().toString();
        // The mobile number and the "sent" string are appended to the layout's own text, then the
        // digits are converted to Persian.
        descriptionPaagraph = descriptionPaagraph + " " + userMobile + " " + getString(R.string.sent);
        codeDescription.setText(GC.toPersianNumber(descriptionPaagraph));

        final TypefacedTextView restChars = (TypefacedTextView) findViewById(R.id.rest_chars_txt);
        String restChar = GC.toPersianNumber(String.valueOf(numRestCharacter)) + " " + getString(R.string.rest_chars);
        restChars.setText(restChar);

        codeTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                userCode = editable.toString();
                // A check fires only at exactly 4 characters. It is blocked while a resend or an
                // earlier check is running.
                if (userCode.length() == 4) {
                    // The check starts only when neither task is running.
                    if (mGetCodeAsynTask == null && mSendCodeAsynTask == null) {
                        if (codeTxt.getText().length() > 0) {
                            mSendCodeAsynTask = new SendMobileDigitCode();
                            // The argument order (url, mobile, code) matches params[0] through
                            // params[2] in doInBackground.
                            mSendCodeAsynTask.execute(signInMobileUrl, userMobile, userCode);
                        } else {
                            GC.makeToast(getApplicationContext(), getString(R.string.please_enter_code));
                        }
                    } else {
                        // The typed code is not retried later; the field must be edited back to
                        // four characters to try again.
                        GC.makeToast(getApplicationContext(), getString(R.string.please_wait));
                    }
                } else {
                    // For example, one typed character shows 3 remaining.
                    numRestCharacter = 4 - userCode.length();
                    String restChar = GC.toPersianNumber(String.valueOf(numRestCharacter)) + " " + getString(R.string.rest_chars);
                    restChars.setText(restChar);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                // Forwards the private key, nickname and saved extra from the returned intent to
                // this screen's caller.
                Intent retIntent = new Intent();
                retIntent.putExtra("privateKey", data.getStringExtra("privateKey"));
                retIntent.putExtra("userNickName", data.getStringExtra("userNickName"));
                retIntent.putExtra("extra", extraIntent);
                this.setResult(RESULT_OK, retIntent);
                finish();
            }
        }
    }

    @Override
    public void getMobileCode(Boolean success, String error) {
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        if (!success) {
            if (!error.isEmpty()) {
                GC.makeToast(getApplicationContext(), error);
            } else {
                GC.makeToast(getApplicationContext(), getString(R.string.connect_to_server_not_possible));
            }
        }
        mGetCodeAsynTask = null;
    }

    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.resend_code:
                // Resend is refused while a check is running; while a resend is already running,
                // the tap is silently ignored.
                if (mSendCodeAsynTask == null) {
                    if (userMobile.length() > 0) {
                        if (mGetCodeAsynTask == null) {
                            progressView.setVisibility(View.VISIBLE);
                            progressView.startAnimation();
                            // This activity is passed as the GetCodeI listener, so the result
                            // comes back through getMobileCode.
                            mGetCodeAsynTask = new GetMobileCode(this);
                            mGetCodeAsynTask.execute(signInMobileUrl, userMobile);
                        }
                    } else {
                        GC.makeToast(getApplicationContext(), getString(R.string.please_enter_mobile_number));
                    }
                } else {
                    GC.makeToast(getApplicationContext(), getString(R.string.please_wait));
                }
                break;
        }
    }

    class SendMobileDigitCode extends AsyncTask<String, Void, Boolean> {
        private int errorCode = -1;
        /**
         * Holds the server's error text; it is shown in onPostExecute when not empty.
         */
        private String errorString = "";
        /**
         * Set only on the success path and read in onPostExecute.
         */
        String recievePrivateKey;
        SiteUserItem siteUser;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the request, so the spinner is visible for
            // the whole call.
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean resultBoolean = false;
            // The mobile number is URL-encoded into the query string; the code goes as is.
            String url = params[0] + "?user_mobile=" + GC.repairKeys(params[1]) + "&user_code=" + params[2];
            url = GC.makeFullAddress(url, "", getApplicationContext());
            GC.monitorLog(url);
            WebRequest1 webRequest1 = new WebRequest1();
            JSONObject jsonObjectResponseStream = webRequest1.makeWebServiceCall(getApplicationContext(), url, "GET");
            // A null response returns false, which leads to the generic "try again" toast.
            if (jsonObjectResponseStream == null) {
                return resultBoolean;
            }
            try {
                try {
                    // An "error" key means failure; only its absence leads on to parsing the
                    // user.
                    errorString = jsonObjectResponseStream.getString("error");
                    // If "error" is present but "error_code" is missing, getInt throws and control
                    // moves to the parse branch. There, a missing "private_key" fails the parse,
                    // and the server's error text, already stored in errorString, is what gets
                    // shown.
                    errorCode = jsonObjectResponseStream.getInt("error_code");
                    return resultBoolean;
                } catch (Exception ex) {
                    // دریافت پرایوت کی
                    recievePrivateKey = jsonObjectResponseStream.getString("private_key");

                    // Every user field is required; any missing key throws a JSONException, which
                    // the outer catch turns into a failed check.
                    JSONObject userObject = jsonObjectResponseStream.getJSONObject("user");
                    siteUser = new SiteUserItem();
                    siteUser.setId(userObject.getString("id"));
                    siteUser.setUsername(userObject.getString("username"));
                    siteUser.setUrl(userObject.getString("url"));
                    siteUser.setRegdate(userObject.getString("regdate"));
                    siteUser.setNickname(userObject.getString("nickname"));
                    siteUser.setMobile(userObject.getString("mobile"));
                    siteUser.setGender(userObject.getString("gender"));
                    siteUser.setEmail(userObject.getString("email"));
                    siteUser.setAvatar(userObject.getString("avatar"));
                    siteUser.setAbout(userObject.getString("about"));

                    GC.monitorLog("userObject: " + userObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return resultBoolean;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            if (result) {
                // The key and user record go to GC.signInDone before the result is returned.
                GC.signInDone(SendMobileCode.this, recievePrivateKey, siteUser);

                Intent output = new Intent();
                output.putExtra("privateKey", recievePrivateKey);
                // The "userNickName" extra is filled from the username, not from the nickname
                // field.
                output.putExtra("userNickName", siteUser.getUsername());
                output.putExtra("extra", extraIntent);
                setResult(RESULT_OK, output);
                finish();
            } else {
                // Shows the server's error text when there is one; otherwise a generic retry
                // message.
                if (!errorString.isEmpty()) {
                    GC.makeToast(getApplicationContext(), errorString);
                } else {
                    GC.makeToast(getApplicationContext(), getString(R.string.try_again));
                }
            }
            // Reset on both success and failure so a later four-character entry can start a new
            // check.
            mSendCodeAsynTask = null;
        }
    }
}
