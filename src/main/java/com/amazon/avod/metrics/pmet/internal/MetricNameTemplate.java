/*
 * Holds a metric name's fixed base and the expected classes of its parameters, and passes both,
 * with the actual parameters, to PmetMetricUtils to build the name string.
 */
package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A metric name: a fixed base followed by the reportable strings of parameters of the given
 * classes, in order.
 */
public class MetricNameTemplate {
    public final String mBase;
    public final ImmutableList<Class<? extends MetricParameter>> mParameterClasses;

    public MetricNameTemplate(final String base) {
        // A name with no parameters, such as a plain value type.
        this(base, ImmutableList.<Class<? extends MetricParameter>>of());
    }

    public MetricNameTemplate(final String base, final ImmutableList<? extends Class<? extends MetricParameter>> parameterClasses) {
        mBase = Preconditions.checkNotNull(base, "base");
        // A null base or class list throws NullPointerException; copyOf turns the wildcard list
        // into the field's element type.
        mParameterClasses = ImmutableList.copyOf(Preconditions.checkNotNull(parameterClasses, "parameterClasses"));
    }

    public String format(final ImmutableList<MetricParameter> parameters) {
        return PmetMetricUtils.appendParametersIfValid(mParameterClasses, parameters, mBase);
    }
}
