/*
 * Lets the signed-in user view and edit their profile: name, mobile, email and gender. On
 * creation, GetUserInfo loads the current data from the user info URL, and getUserInfoFinished
 * fills the form. The register button validates the fields and, if they pass, the inner
 * SetUserInfo task posts them to the same URL. A successful reply is written to shared preferences
 * and the app's local database before the screen closes, while a failure shows a toast.
 * mSetUserInfo keeps more than one save from running through the register button at once.
 */
package com.brareza.pishgammobile;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetUserInfo;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.items.SiteUserItem;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity implements GetUserInfo.GetInfo{

    /**
     * The same address is used for loading and saving; it is set in onCreate before either task
     * runs.
     */
    String userInfoUrl;
    CircularProgressView progressView;
    private EditText userNameView;
    private EditText mobileView;
    private EditText emailView;
    RadioButton maleRadio;
    RadioButton femaleRadio;
    /**
     * Form values are copied from the views on submit and read by SetUserInfo on its background
     * thread; they keep the last submitted values.
     */
    String userNameValue="";
    String mobileValue="";
    String emailValue="";
    String genderValue="";
    /**
     * Non-null while a save request is in flight; it is cleared in onPostExecute so a new submit
     * can start.
     */
    SetUserInfo mSetUserInfo;
    private DBHelper localDB=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        Toolbar mToolBar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView titleTextView= (TextView) v.findViewById(R.id.title);
        titleTextView.setText(getString(R.string.edit_profile));
        ab.setCustomView(v);

        // The database object is held by the application; this screen only uses it.
        localDB=((AppStarter) getApplication()).appDB;

        progressView= (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        userNameView= (EditText) findViewById(R.id.userName);
        userNameView.setTypeface(((AppStarter) getApplicationContext()).getFontLite());
        mobileView= (EditText) findViewById(R.id.mobile);
        emailView= (EditText) findViewById(R.id.email);
        maleRadio= (RadioButton) findViewById(R.id.maleRadio);
        femaleRadio= (RadioButton) findViewById(R.id.femaleRadio);

        TextInputLayout tiUsername= (TextInputLayout) findViewById(R.id.tiUsername);
        tiUsername.setTypeface(((AppStarter) getApplicationContext()).getFontLite());
        TextInputLayout tiMobile= (TextInputLayout) findViewById(R.id.tiMobile);
        tiMobile.setTypeface(((AppStarter) getApplicationContext()).getFontLite());
        TextInputLayout tiEmail= (TextInputLayout) findViewById(R.id.tiEmail);
        tiEmail.setTypeface(((AppStarter) getApplicationContext()).getFontLite());

        userInfoUrl=getString(R.string.user_info_url);
        // The result arrives through the GetInfo callback, getUserInfoFinished, which fills the
        // form.
        new GetUserInfo(this).execute(userInfoUrl);

    }

    public void manageClicks(View v){
        switch (v.getId()){
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.register_profile:
                attemptRegisterProfile();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void getUserInfoFinished(SiteUserItem item) {
        userNameView.setText(item.getNickname());
        mobileView.setText(item.getMobile());
        emailView.setText(item.getEmail());

        // The stored sign-in name and email are filled from the server only when they are null or
        // empty, so existing values are not replaced by this method.
        String signInEmail=GC.getStringPreference(Profile.this,"signInEmail");
        String signInUser=GC.getStringPreference(Profile.this,"signInUser");
        if(signInUser==null || (signInUser!=null && signInUser.isEmpty())){
            GC.setStringPreference(Profile.this,"signInUser",item.getNickname());
        }
        if(signInEmail==null || (signInEmail!=null && signInEmail.isEmpty())){
            GC.setStringPreference(Profile.this,"signInEmail",item.getEmail());
        }

        // Gender "1" checks the male button and "2" the female one; any other value leaves both
        // unchecked.
        if(item.getGender().equalsIgnoreCase("1")){
            maleRadio.setChecked(true);
        }else if(item.getGender().equalsIgnoreCase("2")){
            femaleRadio.setChecked(true);
        }
    }

    private void attemptRegisterProfile() {
        // Ignoring taps while a save is pending stops duplicate POST requests.
        if (mSetUserInfo != null) {
            return;
        }

        userNameView.setError(null);
        mobileView.setError(null);

        userNameValue=userNameView.getText().toString();
        mobileValue=mobileView.getText().toString();
        emailValue=emailView.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // Checks run in the order name, mobile, email and stop at the first failure, so only one
        // field shows an error at a time. The mobile must be 10 or 11 characters long:
        // "0912345678" passes, while a 9- or 12-character entry gets the not-correct message.
        // Email is optional and is only checked when filled.
        if (TextUtils.isEmpty(userNameValue)) {
            userNameView.setError(getString(R.string.name_and_family)+" "+getString(R.string.fill_error));
            focusView = userNameView;
            cancel = true;
        }else if(TextUtils.isEmpty(mobileValue) || mobileValue.length()>11 || mobileValue.length()<10){
            if(TextUtils.isEmpty(mobileValue)){
                mobileView.setError(getString(R.string.mobile)+" "+getString(R.string.fill_error));
            }else{
                mobileView.setError(getString(R.string.mobile_number_isnt_correct));
            }
            focusView = mobileView;
            cancel = true;
        }else if(!emailValue.isEmpty() && !GC.isEmailValid(emailValue)){
            emailView.setError(getString(R.string.email_isnt_correct));
            focusView = emailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            mSetUserInfo = new SetUserInfo();
            // If neither radio is checked, genderValue keeps its earlier value, which is empty at
            // first, and then no gender is sent.
            if(maleRadio.isChecked()){
                genderValue="1";
            }else if(femaleRadio.isChecked()){
                genderValue="2";
            }
            mSetUserInfo.execute(userInfoUrl);
        }
    }

    class SetUserInfo extends AsyncTask<String,Void,Boolean>{

        SiteUserItem userInfo;
        private int errorCode=-1;
        private String errorString="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown on the UI thread before the request starts and is hidden in
            // onPostExecute whatever the outcome.
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
        }


        @Override
        protected Boolean doInBackground(String... params) {
            boolean result=false;
            String url=params[0];
            // Email and gender are added only when non-empty, so the server receives just the
            // fields the user gave.
            HashMap<String,String> postParams=new HashMap<>();
            postParams.put("user_nickname",userNameValue);
            postParams.put("user_mobile",mobileValue);
            if(!emailValue.isEmpty()){
                postParams.put("user_email",emailValue);
            }
            if(!genderValue.isEmpty()){
                postParams.put("user_gender",genderValue);
            }
            url= GC.makeFullAddress(url,"",Profile.this.getApplicationContext());
            GC.monitorLog(url);
            WebRequest1 mWebRequest = new WebRequest1();

            JSONObject userInfoObject=mWebRequest.makeWebServiceCall(Profile.this.getApplicationContext(),url,"POST",postParams);

            // A null reply leaves result false, so onPostExecute shows a message instead of
            // saving.
            if(userInfoObject!=null) {

                try{

                    // an "error" field means the update failed; otherwise the updated user is returned
                    try{
                        // If "error" is present, its text is kept and the user parse is skipped.
                        // If "error" is missing, or "error_code" cannot be read, the exception
                        // leads to parsing the "user" object. A JSONException there reaches the
                        // outer catch, and result stays false.
                        errorString=userInfoObject.getString("error");
                        errorCode=userInfoObject.getInt("error_code");
                    }catch (Exception e){
                        JSONObject user=userInfoObject.getJSONObject("user");
                        userInfo=new SiteUserItem();
                        userInfo.setId(user.getString("id"));
                        userInfo.setUsername(user.getString("username"));
                        userInfo.setUrl(user.getString("url"));
                        userInfo.setRegdate(user.getString("regdate"));
                        userInfo.setNickname(user.getString("nickname"));
                        userInfo.setMobile(user.getString("mobile"));
                        userInfo.setGender(user.getString("gender"));
                        userInfo.setEmail(user.getString("email"));
                        userInfo.setAvatar(user.getString("avatar"));
                        userInfo.setAbout(user.getString("about"));
                        // Success is reported only after every user field has been read.
                        result=true;
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            if(success){
                GC.makeToast(Profile.this.getApplicationContext(),getString(R.string.your_profile_updated));
                SharedPreferences sharedPreferences=getSharedPreferences(getString(R.string.preference_key),MODE_PRIVATE);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                // An empty nickname is replaced with the username, so the local database receives
                // a display name even when the server sent none.
                if(userInfo.getNickname().isEmpty()){
                    userInfo.setNickname(userInfo.getUsername());
                }
                // These keys live in the main preferences file. commit() writes them
                // synchronously before the activity finishes.
                editor.putString("signInUser",userInfo.getUsername());
                editor.putString("signInEmail",userInfo.getEmail());
                editor.putString("signInMobile",userInfo.getMobile());
                editor.commit();
                // The nickname saved locally is the server's value, or the username fallback set
                // just above.
                localDB.updateInfo(12,"userNickName",userInfo.getNickname());
                Profile.this.finish();
            }else{
                // With no server message, from a missing reply or an incomplete user, a try-again
                // text is shown.
                GC.makeToast(Profile.this.getApplicationContext(),errorString.isEmpty()?getString(R.string.try_again):errorString);
            }
            // Cleared on both paths so the user can submit again after a failure.
            mSetUserInfo=null;
        }
    }
}
