/*
 * Two presentation type values, each reported under its constant name.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * Presentation types reported when an ad-enabled playback is prepared: dynamic ad insertion (DAG)
 * and the server-inserted live state machine (PLSM).
 */
public enum PresentationMetrics implements MetricParameter {
    DAG,
    PLSM;

    @Override
    public String toReportableString() {
        // Renaming a constant changes the value that is reported.
        return name();
    }
}
