/*
 * Opens a URI by handing it to whichever app handles a VIEW intent, after recording a metrics
 * event and writing a log entry.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.amazon.identity.auth.device.utils.AppLogger;

public class ExternalBrowserOpener implements BrowserLauncher.UriOpener {
    @Override
    public void open(Context context, Uri uri) {
        Metrics2.logEvent("OpenExternalBrowerWhenChromeCustomNotPresent:OpenFederatedAuthSignInRequest", uri.toString());
        StringBuilder sb = new StringBuilder();
        sb.append("Opening in external browser because device browser does not support chromeCustomTab");
        sb.append(" - url: ");
        sb.append(uri.toString());
        AppLogger.log("ExternalBrowserFallback");
        // The system resolves the target app from the VIEW action and the URI itself, so no
        // component is named here.
        context.startActivity(new Intent("android.intent.action.VIEW", uri));
    }
}
