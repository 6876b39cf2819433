/*
 * Collects a suggestion message with an optional name and email, and posts it to the site's
 * comment endpoint on a background task. onCreate fills the name from the application object and
 * the email from a saved preference, and loads a site image when the application holds its
 * address. manageClicks checks the message and starts one Suggest task at a time. The task's
 * result shows a toast, saves the email on success, clears the task field and closes the screen,
 * whether the post worked or not.
 */
package com.brareza.pishgammobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedEditText;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class ContactUs extends AppCompatActivity  {

    CircularProgressView progressView;
    TypefacedEditText userName_edt, email_edt, suggestMessage_edt;
    /**
     * Non-null while a post is in flight, so manageClicks ignores further send taps until
     * onPostExecute sets it back to null.
     */
    Suggest sendSuggestTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.appbar_title, null);
        TextView header_title= (TextView) customNav.findViewById(R.id.title);
        header_title.setText(getString(R.string.contact_us));
        actionBar.setCustomView(customNav);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));
        userName_edt = (TypefacedEditText) findViewById(R.id.user_name);
        // The name field starts with the nickname the application object holds, and the user can
        // still edit it before sending.
        userName_edt.setText(((AppStarter) getApplication()).userNickName);
        email_edt = (TypefacedEditText) findViewById(R.id.email);
        suggestMessage_edt = (TypefacedEditText) findViewById(R.id.suggest_message);

        // This email is saved by an earlier successful post in onPostExecute, so a returning user
        // does not have to type it again.
        String userEmail = GC.getStringPreference(this, "user_email");
        if (userEmail!=null && !userEmail.isEmpty())
            email_edt.setText(userEmail);

        ImageView siteInfoImage = (ImageView) findViewById(R.id.site_info_img);
        // An empty siteInfoImageUrl means there is no image, and the view keeps the visibility its
        // layout gives it; it is made visible only when there is an address to load.
        if (!((AppStarter) getApplicationContext()).siteInfoImageUrl.isEmpty()) {
            siteInfoImage.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(((AppStarter) getApplicationContext()).siteInfoImageUrl)
                    .into(siteInfoImage);
        }
    }

    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:    //  back button click
                finish();
                break;
            case R.id.register_suggest:
                String messageStr = suggestMessage_edt.getText().toString();
                // Only the message is required. A blank name or email is simply left out of the
                // request in doInBackground.
                if (messageStr.isEmpty())
                    GC.makeToast(this, getString(R.string.please_message_fill));
                else if (sendSuggestTask == null) {
                    progressView.startAnimation();
                    progressView.setVisibility(View.VISIBLE);
                    String commentUrl = getString(R.string.new_comment_url);
                    String userName = userName_edt.getText().toString();
                    String email = email_edt.getText().toString();

                    sendSuggestTask = new Suggest();
                    // doInBackground reads these arguments by position: URL, message, name, email.
                    sendSuggestTask.execute(commentUrl, messageStr, userName, email);
                }
                break;
        }
    }

    class Suggest extends AsyncTask<String, String, Boolean> {
        /**
         * Holds the trimmed email so that onPostExecute can save it as a preference once the post
         * succeeds.
         */
        private String userEmail="";
        /**
         * Stays -1 unless the server reply carries an error code, and onPostExecute uses that to
         * choose between the server's message and the generic connection message.
         */
        private int errorCode = -1;
        private String errorString = "";

        Suggest() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean commentSaved = false;
            String commentUrl = strings[0];
            String messageStr = strings[1];
            // Trimming makes a name or email of only spaces count as empty, so it is not sent.
            String userName = strings[2].trim();
            userEmail = strings[3].trim();

            HashMap<String, String> commentParamsList = new HashMap<>();
            commentParamsList.put("save_comment", "1"); // save comment flag
            commentParamsList.put("comment_parent", "0"); // parent
            commentParamsList.put("comment_module_code", "2104"); // module code
            commentParamsList.put("comment_subject", getString(R.string.suggestion_for_better)); //Subject
            commentParamsList.put("comment_entry_id", "0"); // entry code

            // When the config flag is set, device details are added to the message text, for
            // example "...\n\nPhone Model: M, App Version: V, user not login", where the last part
            // appears only when signIn is false.
            if (GC.getBoolConfig(ContactUs.this, "global_config", "send_extrainfo_on_comment"))
                messageStr += "\n\nPhone Model: " + ((AppStarter) getApplication()).phoneModel + ", App Version: " + ((AppStarter) getApplication()).appVersion + (((AppStarter) getApplicationContext()).signIn? "" : ", user not login") ;
            commentParamsList.put("comment_message", messageStr); // message
            if (!userName.isEmpty())
                commentParamsList.put("comment_author", userName); // name
            if (!userEmail.isEmpty())
                commentParamsList.put("comment_email", userEmail); // email

            // The URL from resources is passed through GC.makeFullAddress before it is logged and
            // posted.
            commentUrl = GC.makeFullAddress(commentUrl, "", ContactUs.this);
            GC.monitorLog(commentUrl);

            WebRequest1 request = new WebRequest1();
            JSONObject result = request.makeWebServiceCall(getApplicationContext(), commentUrl, "POST", commentParamsList);

            // A null result from makeWebServiceCall counts as a failed post; errorCode stays -1,
            // so the generic internet message is shown.
            if (result == null)
                commentSaved = false;  // return false
            else {
                // A reply with both error_code and error is a failure that carries its own
                // message. If reading either key throws, the reply is taken as a saved comment, so
                // any JSON without those keys counts as success.
                try {
                    errorCode = result.getInt("error_code");
                    errorString = result.getString("error");
                    commentSaved = false;
                } catch (Exception ex) {
                    commentSaved = true;
                }
            }

            return commentSaved;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            ContactUs.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        GC.makeToast(getApplicationContext(), getResources().getString(R.string.comment_saved));
                        GC.setBooleanPreference(ContactUs.this, "user_suggest_about_app", true);
                        if (!userEmail.isEmpty())
                            GC.setStringPreference(ContactUs.this, "user_email", userEmail);

                    } else  {
                        if (errorCode != -1)
                            GC.makeToast(getApplicationContext(), errorString);
                        else
                            GC.makeToast(getApplicationContext(), getResources().getString(R.string.internet_fail));
                    }
                    // Clearing the field lets a later send start a new task; the screen then
                    // closes in both outcomes.
                    sendSuggestTask = null;
                    ContactUs.this.finish();
                }
            });

        }
    }

}
