package com.brareza.pishgammobile.customclasses;

/**
 * Callback for triggering the sign-up flow.
 */
public interface SignUpInterface {
    void signUpCall();
}
