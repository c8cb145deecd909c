package com.amazon.imdb.tv.mobile.app.rn.view;

import android.os.Bundle;

import com.amazon.imdb.tv.identity.callback.SignInCallback;

/**
 * An interface provides abstraction layer between react native and native mobile login page.
 */
public interface LoginView {
    void onLoginSuccess();
    void onLoginCanceled();
    /**
     * Failure details arrive as three separate strings: the message, the description and the code.
     */
    void onLoginFailure(String errorMessage, String errorDescription, String errorCode);
    /**
     * The Bundle holds extra data for the login intent, and the callback is handed over with it.
     */
    void navigateToLoginPage(Bundle loginIntentExtraData, SignInCallback signInCallback);
}
