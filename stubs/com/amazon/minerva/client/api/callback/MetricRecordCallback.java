// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api.callback;

import com.amazon.minerva.client.api.MetricEvent;

/** Told when the platform does not record an event. */
public interface MetricRecordCallback {
    void onError(int status, MetricEvent event);
}
