package com.amazon.firecard.template.utils;

import com.amazon.firecard.template.MetricReportingInfo;

/**
 * Contains the reporting parameters from {@link MetricReportingInfo}
 * for objects that allow customers to add metricReportingInformation.
 */
public interface ReportableItem {

    /**
     * Returns the {@link MetricReportingInfo}
     * for reporting metrics related to this object.
     */
    MetricReportingInfo getMetricReportingInfo();
}
