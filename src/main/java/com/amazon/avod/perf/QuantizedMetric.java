package com.amazon.avod.perf;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

/**
 * Represents a metric whose value is a raw value scaled by a bias factor.
 */
//start or end times would not make sense for a metric that has been quantized
public class QuantizedMetric implements TimerMetric {
    static {
        ImmutableList.of("Metric");
    }

    /**
     * Metric name.
     */
    public final String mMetricName;

    /**
     * Type list of metric.
     */
    public final ImmutableList<String> mTypeList;

    /**
     * Scaling factor applied to the raw value.
     */
    public final long mBiasFactor;

    /**
     * Metric value.
     */
    public final double mRawValue;

    /**
     * Construction.
     *
     * @param metricName
     *            the name of the metric that is part of the type hierarchy
     * @param typeList
     *            the type hierarchy of the metric type.
     * @param rawValue
     *            the non-negative raw value of the metric
     * @param biasFactor
     *            factor the raw value is multiplied by; at least 1
     */
    public QuantizedMetric(final String metricName, final ImmutableList<String> typeList,
        final double rawValue, final long biasFactor) {
        // The bias is appended to the name, so "Load" with bias 1000 becomes "Load:x1000". A null
        // name throws before formatting, while the bias is validated only afterwards.
        this.mMetricName = String.format(Locale.US, "%s:x%s", Preconditions.checkNotNull(metricName, "name"),
                biasFactor);
        this.mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        Preconditions2.checkNonNegative(rawValue, "rawValue");
        this.mRawValue = rawValue;
        Preconditions2.checkAtLeast(biasFactor, 1L, "biasFactor");
        this.mBiasFactor = biasFactor;
    }

    /**
     * -1 stands for "no start time", since a quantized value has none.
     */
    @Override
    public final long getStartTimeMillis() {
        //irrelevant
        return -1;
    }

    /**
     * Returns the value of the metric.
     *
     * @return The metric value.
     */
    @Override
    public final long getDurationMillis() {
        // The scaled value is truncated toward zero. Raw 0.25 with bias 1000 gives 250, and raw
        // 2.7 with bias 1 gives 2. Products beyond the long range saturate at Long.MAX_VALUE.
        return (long)(mRawValue * mBiasFactor);
    }

    @Override
    public final String getName() {
        return mMetricName;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return this.mTypeList;
    }

    @Override
    public String toString() {
        // Shows the scaled value, not mRawValue.
        return String.format(Locale.US, "Metric[name=%s, type=%s, value=%s]", mMetricName, mTypeList,
                getDurationMillis());
    }
}
