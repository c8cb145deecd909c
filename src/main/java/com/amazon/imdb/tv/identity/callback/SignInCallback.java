/*
 * Sign-in outcome callback: success delivers MAP information as a JSON string, and the other
 * methods name cancellation or a specific failure kind.
 */
package com.amazon.imdb.tv.identity.callback;

public interface SignInCallback extends RegistrationErrorCallback {
    void onSuccess(String mapInformationJson);

    void onUserCancelled();

    void onAccountAlreadyExists();

    void onFailedRegistration();

    void onAuthenticationFailure();

    void onDeviceRegistrationError();
}
