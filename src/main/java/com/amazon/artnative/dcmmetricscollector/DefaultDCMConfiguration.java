/*
 * Supplies the metrics service's HTTP configuration. The endpoint URL is fixed once, when the
 * nested configuration is constructed, and the debugging flag chooses it.
 */
package com.amazon.artnative.dcmmetricscollector;

import com.amazon.client.metrics.thirdparty.configuration.HttpConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

/** The device metrics service settings the collector uses. */
public final class DefaultDCMConfiguration {
    private DefaultDCMConfiguration() {
    }

    /** The metrics endpoint: the pre-production one while debugging. */
    public static class ConnectServiceHttpConfiguration implements HttpConfiguration {
        private final URL mUrl;

        public ConnectServiceHttpConfiguration(final boolean isDebuggingEnabled) {
            try {
                // Built once here, so every getUrl call returns this same URL object.
                mUrl = new URL("https", isDebuggingEnabled ? "dcm-preprod.example" : "dcm.example", 443, "/metrics");
            } catch (final MalformedURLException e) {
                // Rethrown unchecked, so the constructor declares no checked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public URL getUrl() {
            return mUrl;
        }
    }
}
