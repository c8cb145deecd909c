package com.amazon.avod.media.framework.util;

import java.net.URL;
import java.util.Objects;

/** Matches if the host of a given URL is one of, or a subdomain of, a given list of domains. */
public class HostNameMatcher {

    public final Iterable<String> mDomains;

    public HostNameMatcher(final Iterable<String> domains) {
        // An empty domain list makes matches always return false.
        mDomains = Objects.requireNonNull(domains);
    }

    public boolean matches(final URL url) {
        Objects.requireNonNull(url);

        String host = url.getHost();

        for (String trustedDomain : mDomains) {
            // The leading dot keeps suffix matches on label boundaries: domain x.org matches x.org
            // and a.x.org, but not ax.org.
            if (host.endsWith("." + trustedDomain)
                    || host.equals(trustedDomain)) {
                return true;
            }
        }
        return false;
    }
}
