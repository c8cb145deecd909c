// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.platform.metric.minerva.client;

import com.amazon.minerva.client.thirdparty.api.AmazonMinervaServiceInitializer;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;

/** The metrics client the sign-in library records its events with. */
public final class MinervaThirdPartyClientProvider {
    private static final Client CLIENT = new Client();

    private MinervaThirdPartyClientProvider() {
    }

    public static Client getClient() {
        return CLIENT;
    }

    /** Records through the metrics client's service. */
    public static final class Client {
        public void record(MetricEvent event) {
            AmazonMinervaServiceInitializer.getInstance().record(event, null);
        }
    }
}
