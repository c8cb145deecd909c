/*
 * Sign-out outcome callback separating success, already signed out, and error.
 */
package com.amazon.imdb.tv.identity.callback;

public interface SignOutCallback extends RegistrationErrorCallback {

    void onSuccess();

    void onAlreadySignedOut();

    void onSignOutError();
}
