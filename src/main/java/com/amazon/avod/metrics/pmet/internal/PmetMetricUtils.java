package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class to help process PMET Metrics
 *
 */
public class PmetMetricUtils {

    /**
     * Appends  {@link MetricParameter#toReportableString} with base only if parameters
     * are valid (i.e. wouldn't throw) as per passed bounds.
     *
     * @param classes - Validate the passed parameters are valid instances of the given classes in the list
     * @param parameters - The list of parameters whose data to be appended
     * @param base - String to be appended to
     * @return the base followed by the reportable strings of the valid parameters
     */
    public static String appendParametersIfValid(final List<Class<? extends MetricParameter>> classes,
                                         final List<MetricParameter> parameters,
                                         final String base) {
        Preconditions.checkNotNull(classes, "classes");
        Preconditions.checkNotNull(parameters, "parameters");
        Preconditions.checkNotNull(base, "base");
        Preconditions2.checkStateWeakly(classes.size() == parameters.size(),
                "Base (%s) expects %s parameters but was formatted with %s",
                base, classes.size(), parameters.size());

        // Reportable strings are appended with no separator: base "Download" plus
        // DownloadSyncType.DELETE gives "DownloadDELETE".
        final StringBuilder returnedString = new StringBuilder(base);
        final Iterator<Class<? extends MetricParameter>> classIterator = classes.iterator();
        final Iterator<MetricParameter> parameterIterator = parameters.iterator();

        // Classes and parameters are matched by position. The loop stops at the shorter list, so
        // extra entries in either list are never appended.
        while (classIterator.hasNext() && parameterIterator.hasNext()) {
            final Class<? extends MetricParameter> currentClass = classIterator.next();
            final MetricParameter part = parameterIterator.next();

            final boolean isValidParam = currentClass.isInstance(part);
            Preconditions2.checkStateWeakly(isValidParam, "Metric class mismatch! Expected %s, "
                    + "but got %s for parameter: %s",
                    currentClass.getSimpleName(), part.getClass().getSimpleName(), part.toReportableString());

            //Only add as metric name if only valid
            if (isValidParam) {
                returnedString.append(part.toReportableString());
            }
        }

        return returnedString.toString();
    }
}
