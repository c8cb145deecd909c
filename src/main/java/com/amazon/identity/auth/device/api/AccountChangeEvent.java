/*
 * Holds the previous and current account of an account change as two unchanging fields read
 * through getters; the constructor does not check for null.
 */
package com.amazon.identity.auth.device.api;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

public class AccountChangeEvent {
    private final String previousAccount;
    private final String currentAccount;

    /**
     * Stores both values as given, without copying or validation.
     */
    public AccountChangeEvent(final String previousAccount, final String currentAccount) {
        this.previousAccount = previousAccount;
        this.currentAccount = currentAccount;
    }

    /**
     * @return
     *   the account after the change
     */
    @FireOsSdk
    public String getCurrentAccount() {
        return currentAccount;
    }

    /**
     * @return
     *   the account before the change
     */
    @FireOsSdk
    public String getPreviousAccount() {
        return previousAccount;
    }
}
