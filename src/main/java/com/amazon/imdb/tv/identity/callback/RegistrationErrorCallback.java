/*
 * Error callbacks shared by sign-in and sign-out; SSL errors also carry an integer code.
 */
package com.amazon.imdb.tv.identity.callback;

public interface RegistrationErrorCallback {
    void onSslError(int errorCode, String description);

    void onNetworkFailure(String info);

    void onUncategorizedError(String info);
}
