// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.platform.metric.minerva.client;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;

/** The platform metrics client the sign-in library records its events with. */
public final class MinervaApiClientProvider {
    private static final AmazonMinerva CLIENT = AmazonMinervaClientBuilder.standard(null).build();

    private MinervaApiClientProvider() {
    }

    public static AmazonMinerva getClient() {
        return CLIENT;
    }
}
