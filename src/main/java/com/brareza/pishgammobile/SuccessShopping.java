/*
 * Reads three string extras and fills three text views. A missing or empty message falls back to a
 * default string, and a missing or empty sum or code hides its row. The system back key and the
 * on-screen back button both go through goHome. goHome either returns to the MainActivity already
 * in memory or restarts the app from SplashActivity, then finishes this screen.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brareza.pishgammobile.customclasses.GC;

/**
 * Shown by Payment after a paid order: the server message, the paid sum and the basket session
 * as tracking code. Leaving it goes back to the home screen, since the basket behind it is closed.
 */
public class SuccessShopping extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_shopping);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Inflated with a null parent because setCustomView attaches it to the action bar. The
        // default title is turned off just above so only this view shows.
        View customNav = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) customNav.findViewById(R.id.title)).setText(getString(R.string.success_shopping));
        actionBar.setCustomView(customNav);

        Intent intent = getIntent();
        String successMessage = intent.getStringExtra("successMessage");
        String sumPayment = intent.getStringExtra("sumPayment");
        String paymentCode = intent.getStringExtra("paymentCode");

        ((TextView) findViewById(R.id.success_message)).setText(
                successMessage == null || successMessage.isEmpty() ? getString(R.string.success_payment) : successMessage);
        TextView sumText = (TextView) findViewById(R.id.sum_payment);
        // An empty sum hides the whole row instead of showing the label with no amount. Otherwise
        // the amount is formatted by GC.toPersianMoney and placed between the label and the
        // currency word.
        if (sumPayment == null || sumPayment.isEmpty())
            sumText.setVisibility(View.GONE);
        else
            sumText.setText(getString(R.string.paid_sum) + " " + GC.toPersianMoney(sumPayment) + " " + getString(R.string.toman));
        TextView codeText = (TextView) findViewById(R.id.payment_code);
        if (paymentCode == null || paymentCode.isEmpty())
            codeText.setVisibility(View.GONE);
        else
            codeText.setText(getString(R.string.tracking_code) + " " + paymentCode);
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    public void manageClicks(View view) {
        if (view.getId() == R.id.back_button) {
            goHome();
        }
    }

    // back to the home screen kept in memory (as it is, hence SINGLE_TOP), else a fresh start
    private void goHome() {
        Intent intent;
        // mainActivityinMemory is read from the AppStarter application object. CLEAR_TOP removes
        // every activity above MainActivity in the task, this one included.
        if (((AppStarter) getApplication()).mainActivityinMemory) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // CLEAR_TOP only clears something when a SplashActivity is already in the task;
            // otherwise a new splash simply starts on top.
            intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        // Finishing is needed because the splash branch does not clear this screen, and back would
        // otherwise return to the closed basket.
        finish();
    }
}
