/*
 * Lets the user write a comment, with name and email prefilled from the signInUser and signInEmail
 * preferences, and returns the comment text to the caller. Saving requires all three fields to be
 * filled. The name and email are stored as preferences only when none is stored yet, and only
 * commentMessage goes back in the result intent.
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
import com.brareza.pishgammobile.customviews.TypefacedEditText;

public class SaveComment extends AppCompatActivity {

    TypefacedEditText edtCommentMessage, userName_edt, email_edt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_comment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View customView = mInflater.inflate(R.layout.appbar_title, null);
        TextView title = (TextView) customView.findViewById(R.id.title);
        title.setText(getTitle());
        actionBar.setCustomView(customView);

        edtCommentMessage = (TypefacedEditText) findViewById(R.id.edtCommentMessage);
        // Only the comment box gets the lite font from AppStarter; the cast works only when the
        // application object is an AppStarter.
        edtCommentMessage.setTypeface(((AppStarter) getApplicationContext()).getFontLite());

        userName_edt = (TypefacedEditText) findViewById(R.id.user_name);
        String login = GC.getStringPreference(SaveComment.this, "signInUser");
        userName_edt.setText(login);

        email_edt = (TypefacedEditText) findViewById(R.id.email);
        String mail = GC.getStringPreference(SaveComment.this, "signInEmail");
        email_edt.setText(mail);
    }

    public void manageClicks(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.btnSaveComment:
                // If any of the three fields is blank, a toast asks the user to fill it and the
                // screen stays open.
                if (userName_edt.getText().toString().isEmpty() || email_edt.getText().toString().isEmpty()
                        || edtCommentMessage.getText().toString().isEmpty()) {
                    GC.makeToast(SaveComment.this, getString(R.string.please_fill_empty_filed));
                } else {
                    String mail = GC.getStringPreference(SaveComment.this, "signInEmail");
                    String login = GC.getStringPreference(SaveComment.this, "signInUser");
                    // A stored value is never replaced here, so an edit to an already-saved name
                    // or email reaches no preference.
                    if (login == null || (login != null && login.isEmpty()))
                        GC.setStringPreference(SaveComment.this, "signInUser", userName_edt.getText().toString());
                    if (mail == null || (mail != null && mail.isEmpty()))
                        GC.setStringPreference(SaveComment.this, "signInEmail", email_edt.getText().toString());

                    Intent intent = new Intent();
                    intent.putExtra("commentMessage", edtCommentMessage.getText().toString());
                    // Only the comment is returned; the caller receives no name or email in the
                    // intent.
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

}
