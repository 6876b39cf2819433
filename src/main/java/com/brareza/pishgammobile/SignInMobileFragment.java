/*
 * Signs a user in by mobile number in two stages on one form. In stage 0 the mobile number is sent
 * with SignInMobile; when the server answers without an error, the form switches to a code field
 * and thisFragmentStage becomes 1. In stage 1 the entered code is sent with SignInDigitMobile
 * together with the stored userMobile. A successful reply yields a private key and user record,
 * which are passed to GC.signInDone and then to the hosting LoginActivity. Both tasks drive the
 * shared progressView and treat a reply containing an error key as failure.
 */
package com.brareza.pishgammobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedButton;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.SiteUserItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInMobileFragment extends Fragment {

    //** instances **//
    private DBHelper localDB = null;

    //** dynamic variables **//
    Context context;
    CircularProgressView progressView;
    TypefacedButton mobileRegisterBtn;
    TypefacedButton digitRegisterBtn;
    AutoCompleteTextView mobileNumberTxt;
    AutoCompleteTextView fourDigitTxt;
    TypefacedTextView resendCodeTxt;

    /**
     * 0 shows the mobile number form and 1 the code form; it is checked in onCreateView so a
     * rebuilt view reopens at the stage already reached.
     */
    int thisFragmentStage = 0;

    //** Async objects **//
    SignInMobile mSignInAsynTask               = null;

    String signInMobileUrl;
    String userMobile;
    String userCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //** Schedule values **//
        signInMobileUrl = getString(R.string.signin_mobile_number_url);
        // context is taken once here and reused by both tasks and by the toasts.
        context = this.getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.signin_mobile_fragment, container, false);

//** find Views **//
        progressView = (CircularProgressView) v.findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        mobileRegisterBtn = (TypefacedButton) v.findViewById(R.id.mobile_reg_btn);
        digitRegisterBtn = (TypefacedButton) v.findViewById(R.id.fourdigit_reg_btn);
        mobileNumberTxt = (AutoCompleteTextView) v.findViewById(R.id.mobile_number);
        mobileNumberTxt.setTypeface(((AppStarter) getActivity().getApplicationContext()).getFontLite());
        fourDigitTxt = (AutoCompleteTextView) v.findViewById(R.id.four_digit_code);
        fourDigitTxt.setTypeface(((AppStarter) getActivity().getApplicationContext()).getFontLite());

        resendCodeTxt = (TypefacedTextView) v.findViewById(R.id.resend_code);
        SpannableString content = new SpannableString(getString(R.string.resend_code));
        // The underline span covers the whole resend text, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        resendCodeTxt.setText(content);

        //** set actions**//
        mobileRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows a toast; otherwise the number is stored in userMobile,
                // which the resend link and the code request reuse later.
                if(mobileNumberTxt.getText().length() > 0) {
                    userMobile = mobileNumberTxt.getText().toString();
                    if(mSignInAsynTask == null) {
                        mSignInAsynTask = new SignInMobile();
                        mSignInAsynTask.execute(new String[]{signInMobileUrl, userMobile});
                    }

                }
                else
                    GC.makeToast(context, getString(R.string.please_enter_mobile_number));
            }
        });

        digitRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fourDigitTxt.getText().length() > 0) {
                    userCode = fourDigitTxt.getText().toString();
                    // The button stays disabled while the request runs and is enabled again only
                    // in the failure branch of onPostExecute.
                    digitRegisterBtn.setEnabled(false);
                    SignInDigitMobile mSignInDigitMobile = new SignInDigitMobile();
                    mSignInDigitMobile.execute(new String[]{signInMobileUrl, userMobile, userCode});
                }
                else
                    GC.makeToast(context, getString(R.string.please_enter_code));
            }
        });

        resendCodeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend repeats the stage-0 request with the number saved earlier, under the same
                // in-flight guard.
                if(mSignInAsynTask == null) {
                    mSignInAsynTask = new SignInMobile();
                    mSignInAsynTask.execute(new String[]{signInMobileUrl, userMobile});
                }
            }
        });

        if(thisFragmentStage == 1) {
            refreshForm();
        }

        return v;
    }

    //** switch the form to the code entry stage **//
    private void refreshForm() {
        mobileRegisterBtn.setVisibility(View.GONE);
        digitRegisterBtn.setVisibility(View.VISIBLE);
        mobileNumberTxt.setVisibility(View.GONE);
        fourDigitTxt.setVisibility(View.VISIBLE);
        resendCodeTxt.setVisibility(View.VISIBLE);
    }

    //** Asynchronous request for an sms code **//
    class SignInMobile extends AsyncTask<String, Void, Boolean> {
        /**
         * Filled from the reply only when it carries an error; otherwise the empty default stays.
         */
        private int errorCode               = -1;
        private String errorString         = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            // The number is URL-encoded into the query string, and GC.makeFullAddress builds the
            // final address from it with no basket session.
            String thisUrl = params[0] + "?user_mobile=" + GC.repairKeys(params[1]);
            String fullUrl = GC.makeFullAddress(thisUrl, "", context);
            GC.monitorLog(fullUrl);
            JSONObject jObject = (new WebRequest1().makeWebServiceCall(context.getApplicationContext(), fullUrl, "GET"));
            // A null reply ends the task with false, leaving errorString empty.
            if (jObject == null) {
                return false;
            }
            try {
                // An error key marks failure: if getString finds it, the result stays false; if it
                // is missing, the JSONException lands in the inner catch, which sets result to
                // true.
                try {
                    errorString = jObject.getString("error");
                    errorCode = jObject.getInt("error_code");
                } catch (Exception eReceiver) {
                    // no error in the response: the code must have been sent
                    result = true;
                    // sms_sent must be present in a success reply; if it is missing, getInt throws
                    // into the outer catch and the task returns false even though result was set.
                    int smsSent = jObject.getInt("sms_sent");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean status) {
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            if (status) {
                // The form is switched and the stage is recorded, so a rebuilt view shows the code
                // field again.
                refreshForm();
                thisFragmentStage = 1;
            } else {
                // With no server message, from a missing reply or sent flag, a try-again text is shown.
                GC.makeToast(context, errorString.isEmpty() ? context.getString(R.string.try_again) : errorString);
            }
            // Cleared on both outcomes so register or resend can start a fresh request.
            mSignInAsynTask = null;
        }
    }

    //** Asynchronous sign in with the received code **//
    class SignInDigitMobile extends AsyncTask<String, Void, Boolean> {

        private int errorCode               = -1;
        private String errorString = "";
        String recievePrivateKey;
        SiteUserItem siteUser;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            // Both the stored mobile number from stage 0 and the typed code are sent in the query;
            // the number is encoded as in stage 0.
            String thisUrl = params[0] + "?user_mobile=" + GC.repairKeys(params[1]) + "&user_code=" + params[2];
            String fullUrl = GC.makeFullAddress(thisUrl, "", context);
            GC.monitorLog(fullUrl);

            WebRequest1 webreq = new WebRequest1();
            JSONObject jObject = (webreq.makeWebServiceCall(context.getApplicationContext(), fullUrl, "GET"));

            if(jObject == null)
                return false;

            try {
                try {
                    errorString = jObject.getString("error");
                    errorCode = jObject.getInt("error_code");
                }
                catch (Exception eReceiver) {
                    // Same pattern as SignInMobile: no error key means success, but the private
                    // key and all ten user fields must be present. Any missing one throws into the
                    // outer catch and returns false.
                    result = true;
                    recievePrivateKey = jObject.getString("private_key");
                    //get siteUser Object
                    JSONObject userObject = jObject.getJSONObject("user");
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
                return false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean status) {

            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();

            if (status) {
                // The sign-in is recorded through GC first, then the activity is given the key and
                // the username.
                GC.signInDone(context, recievePrivateKey, siteUser);
                // A fragment already detached, e.g. by rotation, has no activity left to return to.
                if (getActivity() != null)
                    ((LoginActivity)getActivity()).returnToMainIntent(recievePrivateKey, siteUser.getUsername());
            } else {
                // Server error text is shown when there is some; otherwise a generic try-again
                // message is shown.
                if(!errorString.isEmpty())
                    GC.makeToast(context, errorString);
                else
                    GC.makeToast(context, context.getString(R.string.try_again));

                digitRegisterBtn.setEnabled(true);
            }
        }
    }
}
