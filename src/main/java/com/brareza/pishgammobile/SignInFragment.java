/*
 * Builds the username and password sign-in form and hands the actual work to the hosting
 * LoginActivity, which this fragment always casts getActivity() to. The username and password
 * fields each get a watcher that shows their clear icons only while they hold text, and the
 * password field also gets an eye icon that toggles masking. Sign-in runs from the button or the
 * keyboard action, both through attemptLogin, which checks the fields and then calls runUserLogin.
 * The forget-password link calls runForgetPassword with the username.
 */
package com.brareza.pishgammobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.pishgammobile.customviews.TypefacedTextView;

public class SignInFragment extends Fragment {

    // UI references.
    public AutoCompleteTextView mUserView;
    private EditText mPasswordView;
    /**
     * True while the password is shown as plain text; it starts false, matching a masked field.
     */
    public boolean visibilityPasssStatus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.signin_fragment, container, false);

        TypefacedTextView forgetPasswordText = (TypefacedTextView)v.findViewById(R.id.forget_password_text);
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mUserView is assigned further down in onCreateView; a click can only arrive
                // after that method returns, so it is set by then.
                mUserView.setError(null);
                // An empty username shows an error on the field and focuses it instead of calling
                // the activity.
                if(TextUtils.isEmpty(mUserView.getText().toString())){
                    mUserView.setError(getString(R.string.please_enter_your_email));
                    mUserView.requestFocus();
                }
                else {
                    String userName = mUserView.getText().toString();
                    ((LoginActivity)getActivity()).runForgetPassword(userName);
                 }
            }
        });


        mUserView = (AutoCompleteTextView) v.findViewById(R.id.userName);
        mUserView.requestFocus(); // to auto up keyboard
        mUserView.setTypeface(((AppStarter) getActivity().getApplicationContext()).getFontLite());
        // Declared final so the watcher and click listener below can use it.
        final ImageView clearUser = (ImageView) v.findViewById(R.id.delete_userName);
        mUserView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the icon's space in the layout while it is
                // hidden.
                if (s.toString().length() > 0) {
                    clearUser.setVisibility(View.VISIBLE);
                } else {
                    clearUser.setVisibility(View.INVISIBLE);
                }

            }
        });
        clearUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserView.setText("");
                clearUser.setVisibility(View.INVISIBLE);

            }
        });

        mPasswordView = (EditText) v.findViewById(R.id.password);
        mPasswordView.setTypeface(((AppStarter) getActivity().getApplicationContext()).getFontLite());
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either action id starts a login; returning true consumes the event, while any
                // other action falls through to the default handling.
                if (id == R.id.no_login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        final ImageView clearPass = (ImageView) v.findViewById(R.id.delete_pass);
        final ImageView visibilityPass = (ImageView) v.findViewById(R.id.visibility);
        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both the clear icon and the eye icon appear only while the password holds text.
                if (s.toString().length() > 0) {
                    clearPass.setVisibility(View.VISIBLE);
                    visibilityPass.setVisibility(View.VISIBLE);
                } else {
                    clearPass.setVisibility(View.INVISIBLE);
                    visibilityPass.setVisibility(View.INVISIBLE);
                }

            }
        });
        clearPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text also fires the watcher above, which hides the same icons.
                mPasswordView.setText("");
                clearPass.setVisibility(View.INVISIBLE);
                visibilityPass.setVisibility(View.INVISIBLE);
            }
        });
        visibilityPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!visibilityPasssStatus){
                    visibilityPasssStatus = true;
                    visibilityPass.setImageResource(R.drawable.ic_visibility_black_24dp);
                    // TYPE_CLASS_TEXT without the password variation shows the characters plainly;
                    // the else branch restores masking.
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                else {
                    visibilityPasssStatus = false;
                    visibilityPass.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the caret, so it is put back at the end of the
                // current text.
                mPasswordView.setSelection(mPasswordView.getText().length());
            }
        });

        Button signInButton = (Button) v.findViewById(R.id.sign_in_button);
        // The button goes through the same attemptLogin as the keyboard action, so both paths
        // share the checks and the in-progress guard.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        return v;
    }

    private void attemptLogin() {

        // A non-null mloginByPassAsync on the activity means a login is already running, so a
        // second tap does nothing.
        if (((LoginActivity)getActivity()).mloginByPassAsync != null) {
            return;
        }

        // Reset errors.
        mUserView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String userName = mUserView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a user name was entered.
        if (TextUtils.isEmpty(userName)) {
            mUserView.setError(getString(R.string.error_field_required));
            focusView = mUserView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Hand the login attempt to the activity.
            ((LoginActivity)getActivity()).runUserLogin(userName, password);
        }
    }

}
