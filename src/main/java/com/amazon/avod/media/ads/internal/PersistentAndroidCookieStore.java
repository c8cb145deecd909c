/*
 * Gates the platform CookieManager by host: both reading and writing go through isAllowed, which
 * checks the URL's host against the configured allowed domains, so cookies for other hosts are
 * neither stored nor returned.
 */
package com.amazon.avod.media.ads.internal;

import android.webkit.CookieManager;

import com.amazon.avod.ads.http.HttpCookieStore;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps ad server cookies in the platform's persistent cookie store, for the allowed cookie
 * domains only (a host matches a domain when it is that domain or a subdomain of it).
 */
public class PersistentAndroidCookieStore implements HttpCookieStore {
    @Override
    public void setCookie(@Nonnull final URL url, @Nonnull final String cookie) {
        // The cookie is checked first, so a null cookie fails here even for a URL whose host is
        // not allowed.
        Preconditions.checkNotNull(cookie, "cookie");
        if (isAllowed(url)) {
            // A cookie for a host outside the allowed domains is dropped without any error.
            CookieManager.getInstance().setCookie(url.toString(), cookie);
        }
    }

    @Nullable
    @Override
    public String getCookie(@Nonnull final URL url) {
        // Returns null for a host that is not allowed, even if the platform store holds a cookie
        // for it.
        return isAllowed(url) ? CookieManager.getInstance().getCookie(url.toString()) : null;
    }

    private static boolean isAllowed(@Nonnull final URL url) {
        final String host = Preconditions.checkNotNull(url, "url").getHost();
        // The domain list is fetched from config on every call rather than kept here.
        for (final String domain : AdsConfig.getInstance().mAllowedCookieDomains.getValue()) {
            // The leading dot keeps matches on label boundaries: with the domain example.com, the
            // hosts example.com and ads.example.com pass, but badexample.com does not.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
