/*
 * Four counter values for server-inserted ad stream problems, each reported under its constant
 * name.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * Counter values of server-inserted ad streams: ad plans and ad seeks that went astray.
 */
public enum ServerInsertedStreamPmetMetrics implements MetricParameter {
    EMPTY_AD_PLAN,
    AD_CLIP_SKIP_IGNORED,
    AD_CLIP_SKIP_SEEK_INCORRECT,
    AD_BREAK_SEEK_OVER;

    @Override
    public String toReportableString() {
        // The constant spellings are the exact emitted values.
        return name();
    }
}
