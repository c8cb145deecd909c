package com.amazon.avod.util;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.amazon.bolthttp.ConnectivityTimeoutException;
import com.google.common.base.Preconditions;

/**
 * Utility methods for working with error codes.
 */
public class ErrorCodeUtils {
    /**
     * Extract a reportable metric for this throwable.
     *
     * @param throwable Throwable to extract the data from.
     * @return String dump of the error, this should always have a value.
     */
    public static String extractReportableMetric(final Throwable throwable) {
        // The first match along the cause chain wins: a MetricParameterException gives its own
        // string, and a ConnectivityTimeoutException gives its name, followed by its last seen
        // state when it has one.
        Preconditions.checkNotNull(throwable, "throwable");

        // There may be a cause of this throwable.
        Throwable sourceThrowable = throwable;
        while (!(sourceThrowable instanceof ConnectivityTimeoutException)) {
            if (sourceThrowable instanceof MetricParameterException) {
                return ((MetricParameterException) sourceThrowable).toReportableString();
            }
            if (sourceThrowable.getCause() == null) {
                // Reports the innermost cause, e.g. a RuntimeException caused by an IOException
                // gives "IOException".
                return sourceThrowable.getClass().getSimpleName();
            }
            sourceThrowable = sourceThrowable.getCause();
        }
        final String sourceData;
        final ConnectivityTimeoutException connectivityTimeoutException = ((ConnectivityTimeoutException) sourceThrowable);
        if (connectivityTimeoutException.mLastSeenState == null) {
            sourceData = ConnectivityTimeoutException.class.getSimpleName();
        } else {
            sourceData = ConnectivityTimeoutException.class.getSimpleName() + "-" + connectivityTimeoutException.mLastSeenState.toString();
        }
        return sourceData;
    }
}
