/*
 * Error code contract reported outside the player, which can also serve as a metric parameter
 * through MetricParameter.
 */
package com.amazon.avod.media.error;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * An error code reported outside the player: a name, a number and the text sent in reports.
 */
public interface MediaErrorCode extends MetricParameter {

    String getName();

    int getNumber();

    @Override
    String toReportableString();
}
