/*
 * Held by MetricsNetworkConfiguration as mTransportType; HTTP is the only constant.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/** How batches travel. */
public enum TransportType {
    HTTP
}
