/*
 * Collected in the allowed network set of MetricsNetworkConfiguration.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/** Networks uploads may use. */
public enum NetworkType {
    WIFI, ETHERNET, WAN
}
