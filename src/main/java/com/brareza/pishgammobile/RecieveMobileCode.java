/*
 * Collects a mobile number, or an email when method2_login_email_enable is on, and starts sign-in
 * with it. A valid email opens SignInWithPass. Otherwise GetMobileCode posts the input to the
 * mobile sign-in URL, and on success SendMobileCode opens to take the code. Both screens start
 * with REQ_CODE_LOGIN, and a RESULT_OK from either goes back to this activity's caller along with
 * the extra received at launch.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetMobileCode;

public class RecieveMobileCode extends AppCompatActivity implements GetMobileCode.GetCodeI {

    EditText mobileNumberTxt;
    /**
     * Non-null while a code request is running; manageClicks ignores taps on the button until
     * getMobileCode resets it, which prevents duplicate requests.
     */
    GetMobileCode mGetCodeAsynTask = null;
    String userMobile, signInMobileUrl;
    CircularProgressView progressView;
    String extraIntent;
    private static int  REQ_CODE_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recieve_mobile_code);


        mobileNumberTxt = (EditText) findViewById(R.id.mobile_number);
        // With email login enabled, the field switches to an email-address text keyboard so either
        // input can be typed.
        if (getResources().getBoolean(R.bool.method2_login_email_enable))
            mobileNumberTxt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

        signInMobileUrl = getString(R.string.signin_mobile_number_url);

        progressView=(CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));
        // Kept so it can be returned as extra in onActivityResult and forwarded to SendMobileCode
        // as extra.
        extraIntent=getIntent().getStringExtra("extra");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out, leaves this screen open for another try.
        if (requestCode == REQ_CODE_LOGIN && resultCode == RESULT_OK){
            Intent returnIntent = new Intent();
            // Copies privateKey and userNickName from whichever sign-in screen returned, adds the
            // launch extra, and finishes this screen with RESULT_OK.
            returnIntent.putExtra("privateKey", data.getStringExtra("privateKey"));
            returnIntent.putExtra("userNickName", data.getStringExtra("userNickName"));
            returnIntent.putExtra("extra", extraIntent);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void manageClicks(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.mobile_reg_btn:

                if (getResources().getBoolean(R.bool.method2_login_email_enable)) {
                    userMobile = mobileNumberTxt.getText().toString();
                    if (userMobile.length() > 0) {
                        if (mGetCodeAsynTask == null) {
                            // Input that fails the email check is treated as a mobile number and
                            // goes to the code request.
                            if (GC.isEmailValid(userMobile)) {
                                Intent iSignInWithPass = new Intent(RecieveMobileCode.this, SignInWithPass.class);
                                iSignInWithPass.putExtra("userMobile", userMobile);
                                startActivityForResult(iSignInWithPass, REQ_CODE_LOGIN);
                            } else {
                                //getMobileCode
                                progressView.setVisibility(View.VISIBLE);
                                progressView.startAnimation();
                                mGetCodeAsynTask = new GetMobileCode(RecieveMobileCode.this);
                                mGetCodeAsynTask.execute(signInMobileUrl, userMobile);

                            }
                        }

                    } else {
                        GC.makeToast(getApplicationContext(), getString(R.string.please_enter_mobile_number));
                    }

                } else {
                    userMobile = mobileNumberTxt.getText().toString();
                    if (userMobile.length() > 0) {
                        if (mGetCodeAsynTask == null) {

                            progressView.setVisibility(View.VISIBLE);
                            progressView.startAnimation();
                            mGetCodeAsynTask = new GetMobileCode(RecieveMobileCode.this);
                            mGetCodeAsynTask.execute(signInMobileUrl, userMobile);
                        }
                    } else {
                        GC.makeToast(getApplicationContext(), getString(R.string.please_enter_mobile_number));
                    }

                }
                break;
        }
    }

    @Override
    public void getMobileCode(Boolean success, String message) {
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        if (success) {

            Intent iSend = new Intent(RecieveMobileCode.this, SendMobileCode.class);
            iSend.putExtra("user_mobile", userMobile);
            iSend.putExtra("extra", extraIntent);
            startActivityForResult(iSend, REQ_CODE_LOGIN);

        } else if (!message.isEmpty())
            GC.makeToast(getApplicationContext(), message);
        else
            GC.makeToast(getApplicationContext(), getString(R.string.connect_to_server_not_possible));

        mGetCodeAsynTask = null;
    }

}
