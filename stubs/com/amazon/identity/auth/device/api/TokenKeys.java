// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

/** Token key names. */
public final class TokenKeys {
    private TokenKeys() {
    }

    public static String getAccessTokenKeyForPackage(String packageName) {
        return "com.amazon.dcp.sso.token.oauth.amazon.access_token." + packageName;
    }
}
