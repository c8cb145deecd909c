// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api;

import com.amazon.minerva.client.api.callback.MetricRecordCallback;

/** The platform metrics client with record callbacks. */
public class AmazonMinervaV2 extends AmazonMinerva {
    public void record(MetricEvent event, MetricRecordCallback callback) {
        record(event);
    }
}
