package com.amazon.imdb.tv.mobile.app.authentication.guest;

import android.content.Context;
import android.os.Bundle;

import com.amazon.imdb.tv.mobile.app.rn.view.LoginView;

/**
 * Manager for guest authentication related operations such as register and conversion of guest
 * anonymous accounts
 */
public interface GuestAuthManager {

    /** Initialization method called at app startup to reset identity mode */
    boolean resetIdentityModeOnStartup(Context context);

    /** Method to register and initialize an anonymous guest account */
    void registerAnonymousAccount(Context context, GuestAuthCallback callback);

    /**
     * Method to convert anonymous guest account to real account after successful login
     */
    void convertAnonymousAccountToRealAccount(
            Context context,
            LoginView loginView,
            Bundle loginResult,
            GuestAuthCallback callback);
}
