/*
 * Completes a password sign-in for a mobile number handed in through the userMobile intent extra,
 * and offers password recovery for the same number. Clicks route through manageClicks, which
 * starts LoginByPassTask or ForgetPasswordTask with this activity as the callback. The tasks
 * report back through getUserInfo and getForgetPassResult. The two task fields are non-null only
 * while a request runs, and each callback clears its own field so the action can be retried.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.ForgetPasswordTask;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.LoginByPassTask;
import com.brareza.pishgammobile.items.SiteUserItem;

public class SignInWithPass extends AppCompatActivity implements LoginByPassTask.GetInfo, ForgetPasswordTask.GetForgetPassI {
    //** instances **//
    private DBHelper localDB = null;

    //** dynamic variables **//
    CircularProgressView progressView;

    //** Async objects **//
    LoginByPassTask mloginByPassAsync   = null;
    ForgetPasswordTask mForgetPasswordTask = null;

    /**
     * Static, but assigned again from resources on every onCreate.
     */
    static private String loginUrl;
    String userMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_with_pass);

        //**Views**//
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        //** create local DB object for access DataBase tables **//
        localDB = ((AppStarter)getApplication()).appDB;

        loginUrl = getString(R.string.loginUrl);
        // Null when the starting intent has no userMobile extra.
        userMobile = getIntent().getStringExtra("userMobile");
    }

    // toolbar click handler
    public void manageClicks(View clickedView) {
        int buttonId = clickedView.getId();
        //** handle clicks **//
        switch (buttonId) {
            case R.id.back_button:
                this.finish();
                break;

            case R.id.signin:
                // A login already in flight makes further sign-in taps do nothing.
                if (mloginByPassAsync != null) {
                    return;
                }
                //Init Password
                String userPass = ((EditText) findViewById(R.id.password_edt)).getText().toString();
                // An empty password shows a toast and starts no task, leaving the progress view
                // hidden.
                if(!userPass.isEmpty()) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.startAnimation();

                    // This activity is passed as the LoginByPassTask.GetInfo callback, so the
                    // result arrives in getUserInfo.
                    mloginByPassAsync = new LoginByPassTask(this);
                    mloginByPassAsync.execute(new String[]{loginUrl, userMobile, userPass});
                }
                else
                    GC.makeToast(this, getString(R.string.please_enter_password));
                break;

            case R.id.forget_password_text:
                if(mForgetPasswordTask == null) {
                    mForgetPasswordTask = new ForgetPasswordTask(this);
                    mForgetPasswordTask.execute(new String[]{getString(R.string.lost_password_url), userMobile});
                }
                break;
        }

    }

    @Override
    public void getUserInfo(boolean status, int errorCode, String errorMessage, String recievePrivateKey, SiteUserItem siteUser) {
        if (status) {
            GC.signInDone(this, recievePrivateKey, siteUser);
            // The caller receives the private key and, under userNickName, the user's username;
            // RESULT_OK marks success before finish closes the screen.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("privateKey", recievePrivateKey);
            resultIntent.putExtra("userNickName", siteUser.getUsername());
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        else {
            // Server text is preferred; an empty message falls back to a cannot-connect notice.
            if(!errorMessage.isEmpty())
                GC.makeToast(getApplicationContext(), errorMessage);
            else
                GC.makeToast(getApplicationContext(), getString(R.string.connect_to_server_not_possible));
        }
        // The field is cleared and the spinner stopped on both outcomes, so a failed attempt can
        // be retried.
        mloginByPassAsync = null;
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
    }

    @Override
    public void getForgetPassResult(boolean status, String errorMessage, int errorCode) {
        if (status) {
            GC.makeToast(getApplicationContext(), getString(R.string.recovery_email_send));
        }
        else {
            if(!errorMessage.isEmpty())
                GC.makeToast(getApplicationContext(), errorMessage);
            else
                GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
        }
        // Clearing the field lets another recovery request start from the link.
        mForgetPasswordTask = null;
    }
}
