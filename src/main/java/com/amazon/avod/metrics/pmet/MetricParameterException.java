package com.amazon.avod.metrics.pmet;

/**
 * An exception that names itself in metrics (e.g. by its status code) through
 * {@link #toReportableString()}.
 */
public interface MetricParameterException extends MetricParameter {
}
