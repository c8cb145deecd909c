// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.kcpsdk.auth;

/** The credentials a registration returned. */
public class AccountCredentials {
    public final String mAdpToken;
    public final String mPrivateKey;

    public AccountCredentials(String adpToken, String privateKey) {
        mAdpToken = adpToken;
        mPrivateKey = privateKey;
    }
}
