/*
 * Stores the transport and the allowed network set as given; the set is kept by reference, so its
 * owner's later changes show through.
 */
package com.amazon.client.metrics.thirdparty.configuration;

import java.util.Set;

/** How batches travel and on which networks. */
public class MetricsNetworkConfiguration {
    public final TransportType mTransportType;
    public final Set<NetworkType> mAllowedNetworks;

    public MetricsNetworkConfiguration(final TransportType transportType, final Set<NetworkType> allowedNetworks) {
        mTransportType = transportType;
        mAllowedNetworks = allowedNetworks;
    }
}
