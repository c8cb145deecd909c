/*
 * GenericMetricsServiceAdapter calls getUrl and opens a new connection for every batch it sends.
 */
package com.amazon.client.metrics.thirdparty.configuration;

import java.net.URL;

/** Where batches are sent over HTTP. */
public interface HttpConfiguration {
    URL getUrl();
}
