/*
 * Two connectivity states used as metric parameters, each reported by its constant name, such as
 * DISCONNECTED_FROM_NETWORK.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public enum ConnectivityChangeMetrics implements MetricParameter {
    CONNECTED_TO_NETWORK,
    DISCONNECTED_FROM_NETWORK;

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        return name();
    }
}
