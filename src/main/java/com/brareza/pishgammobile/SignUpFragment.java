/*
 * Sign-up tab of LoginActivity. The app registers users through the mobile-code sign-in
 * (RecieveMobileCode, which signs a new number up), so choosing this tab, or its button, opens that
 * screen. When it returns RESULT_OK the user is already signed in (GC.signInDone ran there), and
 * LoginActivity.afterSignUp closes the login screen with the caller's extra.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brareza.pishgammobile.customclasses.SignUpInterface;

public class SignUpFragment extends Fragment implements SignUpInterface {

    private static final int REQ_CODE_SIGN_UP = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up, container, false);
        v.findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUpCall();
            }
        });
        return v;
    }

    @Override
    public void signUpCall() {
        if (isAdded()) {
            startActivityForResult(new Intent(getActivity(), RecieveMobileCode.class), REQ_CODE_SIGN_UP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SIGN_UP && resultCode == Activity.RESULT_OK) {
            ((LoginActivity) getActivity()).afterSignUp();
        }
    }
}
