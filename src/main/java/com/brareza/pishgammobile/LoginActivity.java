/*
 * Hosts the sign-up and sign-in screens as two tabs and returns the outcome of authentication to
 * the activity that started it. Sign-in and password recovery run as background tasks that call
 * back into getUserInfo and getForgetPassResult; each task field is non-null only while its
 * request is in flight, which blocks a second request. Every success path sets RESULT_OK with an
 * intent and finishes, passing the caller's "extra" string back on every path except
 * onActivityResult.
 */
package com.brareza.pishgammobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.ForgetPasswordTask;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.LoginByPassTask;
import com.brareza.pishgammobile.customclasses.SignUpInterface;
import com.brareza.pishgammobile.items.SiteUserItem;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity implements LoginByPassTask.GetInfo, ForgetPasswordTask.GetForgetPassI {
    private DBHelper localDB=null;
    private ViewPager viewPager;
    private ProgressDialog userDialog;
    private TabLayout tabLayout;
    int numTabs=2;
    /**
     * Index of the tab last selected by the user, 1 for sign-in and 0 for sign-up; it starts at 1
     * to match the tab selected in onCreate.
     */
    public int whichTabShowed=1;
    String extraIntent;
    /**
     * Set to the sign-up fragment in setupViewPager and called when the user switches to tab 0.
     */
    private SignUpInterface signUpInterface;
    /**
     * Filled from resources in onCreate and passed as the first argument to LoginByPassTask.
     */
    private static String loginUrl="";
    /**
     * Null when no login is running; runUserLogin sets it and getUserInfo clears it.
     */
    LoginByPassTask mloginByPassAsync = null;
    /**
     * Null when no recovery request is running; runForgetPassword sets it and getForgetPassResult
     * clears it.
     */
    ForgetPasswordTask mForgetPasswordTask = null;
    /**
     * This instance, used as the task context in runForgetPassword.
     */
    Context context;


    public void setListener(SignUpInterface listener) {
        signUpInterface=listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.appbar_title, null);
        TextView mTitleTextView =  mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(getTitle());
        mActionBar.setCustomView(mCustomView);

        localDB=((AppStarter)getApplication()).appDB;

        Intent intent=getIntent();
        extraIntent=intent.getStringExtra("extra");

        context=LoginActivity.this;

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is built before the TabLayout is linked, so setupWithViewPager finds both
        // pages and signUpInterface is already set when the tab listener can fire.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        for(int i=0; i < tabLayout.getTabCount(); i++) {
            TextView tabTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_title, null);
            tabLayout.getTabAt(i).setCustomView(tabTitle);
        }
        // numTabs-1 is 1, so the screen opens on sign-in; this selection happens before the
        // listener below is added, so it neither updates whichTabShowed nor calls signUpCall.
        tabLayout.getTabAt(numTabs-1).select();

        loginUrl= getString(R.string.loginUrl);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                whichTabShowed=tab.getPosition();
                // Moving to the sign-up tab notifies the sign-up fragment each time it becomes
                // selected; reselecting it does nothing.
                if(tab.getPosition()==0)
                    signUpInterface.signUpCall();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        SignUpFragment signUpFragment =new SignUpFragment();
        adapter.addFragment(signUpFragment, getString(R.string.register_site));
        setListener(signUpFragment);
        adapter.addFragment(new SignInFragment() , getString(R.string.sign_in_user));
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and their tab titles in two parallel lists, so index i in one matches index
     * i in the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }


        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }


        @Override
        public int getCount() {
            return mFragmentList.size();
        }


        /**
         * Adds to both lists together to keep them aligned; the order of calls sets the tab order,
         * here sign-up first and sign-in second.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is handled only on RESULT_OK: the key and nickname are read from the
        // application object rather than from the returned data, and unlike the other result paths
        // no "extra" is added.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                Intent output=new Intent();
                output.putExtra("privateKey",((AppStarter)getApplication()).privateKey);
                output.putExtra("userNickName",((AppStarter)getApplication()).userNickName);
                setResult(RESULT_OK , output);
                finish();
            }

        }
    }

    public void runUserLogin(String username , String password) {
        // Ignored while a login is already running, so repeated taps start one task; the dialog
        // cannot be cancelled, so it stays up until getUserInfo dismisses it.
        if (mloginByPassAsync == null) {
            userDialog=new ProgressDialog(this);
            userDialog.setMessage(getResources().getString(R.string.check_user_pass));
            userDialog.setIndeterminate(true);
            userDialog.setCancelable(false);
            userDialog.show();
            mloginByPassAsync = new LoginByPassTask(this);
            mloginByPassAsync.execute(loginUrl, username, password);
        }
    }

    @Override
    public void getUserInfo(boolean accepted, int errorCode, String errorMessage, String privateKey, SiteUserItem user) {
        if (userDialog!=null)
            userDialog.dismiss();


        // On success the user is signed in and the result returned.
        if (accepted){
            GC.signInDone(LoginActivity.this, privateKey,user);
            Intent output=new Intent();
            output.putExtra("privateKey",privateKey);
            output.putExtra("userNickName",user.getUsername());
            output.putExtra("extra",extraIntent);
            setResult(RESULT_OK , output);
            finish();
        } else {
            // An empty error message is treated as a connection failure; any other message is
            // replaced by the fixed invalid-credentials text rather than shown as is.
            if (errorMessage.isEmpty())
                GC.makeToast(getApplicationContext(), getResources().getString(R.string.internet_fail));
            else
                GC.makeToast(getApplicationContext(),getResources().getString(R.string.error_invalid_userpass));
        }
        // Cleared on both outcomes so the user can try again.
        mloginByPassAsync=null;
    }


    /**
     * Returns only the caller's "extra" value, without a key or nickname.
     */
    public void afterSignUp(){
        Intent output=new Intent();
        output.putExtra("extra",extraIntent);
        setResult(RESULT_OK , output);
        finish();
    }

    public void returnToMainIntent(String privateKey, String userNickName) {
        Intent output = new Intent();
        output.putExtra("privateKey", privateKey);
        output.putExtra("userNickName", userNickName);
        output.putExtra("extra",extraIntent);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Same in-flight guard as runUserLogin but with no progress dialog; the task gets the
     * lost-password address and the user name.
     */
    public void runForgetPassword(String userName){
        if (mForgetPasswordTask==null){
            mForgetPasswordTask=new ForgetPasswordTask(context);
            mForgetPasswordTask.execute(getString(R.string.lost_password_url), userName);
        }
    }

    @Override
    public void getForgetPassResult(boolean success, String errorMessage, int statusCode) {
        if (success)
            GC.makeToast(getApplicationContext(), getString(R.string.recovery_email_send));
        else{
            // Unlike login, a server message is shown as received; only an empty message falls
            // back to the connection-failure text.
            if (!errorMessage.isEmpty())
                GC.makeToast(getApplicationContext(), errorMessage);
            else
                GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
        }
        mForgetPasswordTask=null;
    }

    /**
     * Leaves without setting a result here, so the caller receives whatever result was last set,
     * or RESULT_CANCELED if none was.
     */
    public void manageClicks(View v){
        if (v.getId()==R.id.back_button)
            finish();
    }
}
