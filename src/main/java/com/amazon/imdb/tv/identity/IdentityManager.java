/*
 * Declares the contract for account and device identity: identifiers, credentials, session ids,
 * marketplace, sign-in, sign-out and identity-mode switching. Value getters that may have nothing
 * to give each declare their own checked Unavailable exception, so callers must handle a missing
 * value per kind. Sign-in, anonymous registration and logout return void and report every outcome
 * through SignInCallback or SignOutCallback. Both callback types inherit the shared registration
 * error methods.
 */
package com.amazon.imdb.tv.identity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.amazon.imdb.tv.Marketplace;
import com.amazon.imdb.tv.identity.callback.SignInCallback;
import com.amazon.imdb.tv.identity.callback.SignOutCallback;
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException;
import com.amazon.imdb.tv.identity.exceptions.CookiesUnavailableException;
import com.amazon.imdb.tv.identity.exceptions.CountryOfResidenceUnavailableException;
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException;
import com.amazon.imdb.tv.identity.exceptions.PreferredMarketplaceUnavailableException;
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException;
import com.amazon.imdb.tv.identity.exceptions.UsernameUnavailableException;
import com.amazon.imdb.tv.identity.identity.DeviceSerialNumber;
import com.amazon.imdb.tv.identity.identity.DeviceType;
import com.amazon.imdb.tv.identity.identity.DirectedId;
import com.amazon.imdb.tv.identity.identity.SessionId;

public interface IdentityManager {
    public DirectedId getDirectedId();
    public DeviceType getDeviceType();
    public DeviceSerialNumber getDSN();
    /**
     * A plain boolean with no exception, unlike the credential getters below.
     */
    public boolean isThirdPartyDevice();
    public String getUsername() throws UsernameUnavailableException;
    public String getAccessToken() throws AccessTokenUnavailableException;
    public String[] getCookies() throws CookiesUnavailableException;
    public SessionId getSessionId() throws SessionIdUnavailableException;
    /** The account's country of residence, e.g. "US". */
    public String getCOR() throws CountryOfResidenceUnavailableException;
    /** The account's preferred marketplace id. */
    public String getPFM() throws PreferredMarketplaceUnavailableException;
    /**
     * The boolean result lets a caller detect a failed save. The id goes in as a raw String and is
     * read back as a SessionId through getGarfieldSessionId.
     */
    public boolean saveGarfieldSessionId(String garfieldSessionId);
    public SessionId getGarfieldSessionId() throws SessionIdUnavailableException;
    /**
     * Unlike getSessionId and getGarfieldSessionId, this one declares no checked exception.
     */
    public SessionId getAppSessionId();
    public Marketplace getCurrentMarketplace() throws MarketplaceUnavailableException;
    /**
     * The counterpart of getCurrentMarketplace, which can still throw
     * MarketplaceUnavailableException when no marketplace is available.
     */
    public void saveCurrentMarketplace(Marketplace marketplace);
    /**
     * Takes an Activity for the web UI. The result arrives on one of SignInCallback's methods,
     * including the inherited SSL, network and uncategorized errors.
     */
    public void loginWithWebUI(Activity activity, Bundle optionsBundle, SignInCallback callback);
    public IdentityMode getCurrentIdentityMode(Context context);
    /**
     * Returns whether the switch to the given mode took effect. getCurrentIdentityMode reads the
     * mode for the same kind of Context.
     */
    public boolean switchIdentityMode(Context context, IdentityMode identityMode);
    /**
     * SignOutCallback separates a successful sign-out, an already signed-out state and a sign-out
     * error.
     */
    public void logout(SignOutCallback callback);
    /**
     * Shares SignInCallback with loginWithWebUI, so one handler type covers both interactive and
     * anonymous sign-in outcomes.
     */
    public void registerAnonymousAccount(Bundle optionsBundle, SignInCallback callback);
}
