// Stand-in for the install-referrer listener of a store SDK the app does not ship. The deep-link
// library's referrer classes name it; the JVM's verifier loads it where a device would not. Its
// client class stays absent, so the library still finds that store missing and skips it.
package com.huawei.hms.ads.installreferrer.api;

/** Listener of the store's referrer service connection. */
public interface InstallReferrerStateListener {
    /**
     * Both methods are abstract with no default body, so an implementer has to supply each of
     * them.
     */
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
