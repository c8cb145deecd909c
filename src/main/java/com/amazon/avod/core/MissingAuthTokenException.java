package com.amazon.avod.core;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.google.common.base.Joiner;

import java.io.IOException;

/**
 * An {@link java.io.IOException} indicating that an operation cannot proceed because an
 * authentication token is not available.
 */
public class MissingAuthTokenException extends IOException implements MetricParameterException {

    @Override
    public String toReportableString() {
        // skipNulls drops the null part, so the result is just "MissingAuthTokenException" with no
        // separator.
        final Joiner joiner = Joiner.on("-").skipNulls();
        return joiner.join(MissingAuthTokenException.class.getSimpleName(), null);
    }

    public boolean isRetryable() {
        return true;
    }

}
