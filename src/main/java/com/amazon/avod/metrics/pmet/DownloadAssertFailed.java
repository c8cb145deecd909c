/*
 * Names two failed argument checks, each reporting its constant name verbatim.
 */
package com.amazon.avod.metrics.pmet;

public enum DownloadAssertFailed implements MetricParameter {
    BAD_ARG_BAD_STATE_FOR_ERROR_CODE, BAD_ARG_MISSING_ERROR_CODE;

    @Override
    public String toReportableString() {
        return name();
    }
}
