// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api;

import java.util.ArrayList;
import java.util.List;

/** The platform metrics client; keeps the events it records. */
public class AmazonMinerva {
    private final List<MetricEvent> mRecorded = new ArrayList<>();

    public synchronized void record(MetricEvent event) {
        mRecorded.add(event);
    }

    public synchronized List<MetricEvent> getRecorded() {
        return new ArrayList<>(mRecorded);
    }

    public void shutdown() {
    }
}
