package com.amazon.avod.userdownload.reporting;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * The reason this event was triggered.
 */
public interface Cause extends MetricParameter {
    /**
     * As a MetricParameter, a Cause can be passed wherever metric parameters are accepted.
     */
    String getCauseMessage();
    String getEventSubType();
}
