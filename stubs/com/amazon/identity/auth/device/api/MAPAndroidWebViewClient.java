// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.webkit.WebViewClient;

/** WebView client of sign-in web pages; the stand-in adds nothing to the platform client. */
public class MAPAndroidWebViewClient extends WebViewClient {
    public MAPAndroidWebViewClient(Activity activity) {
    }
}
