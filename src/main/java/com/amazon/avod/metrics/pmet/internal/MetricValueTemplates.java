/*
 * Turns lists of value parameters into the type names a counter is reported under. Each list is
 * checked against every template by count and class, and each template it fits contributes one
 * formatted type. Instances are usually made through defaultBuilder, so the plain Counter template
 * comes first.
 */
package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * The value types a counter metric reports under. Each template is a name with the classes of
 * the parameters appended to it; each list of value parameters is formatted by every template
 * taking that many parameters of those classes.
 */
public class MetricValueTemplates {
    /**
     * Every metric counts under "Counter".
     */
    public static final MetricNameTemplate COUNTER = new MetricNameTemplate("Counter");

    public final ImmutableList<MetricNameTemplate> mTemplates;

    /**
     * Makes a set holding a single template, built from a base and its parameter classes in order.
     */
    @SafeVarargs
    public MetricValueTemplates(final String base, final Class<? extends MetricParameter>... parameterClasses) {
        this(ImmutableList.of(new MetricNameTemplate(base, ImmutableList.copyOf(parameterClasses))));
    }

    public MetricValueTemplates(final ImmutableList<MetricNameTemplate> templates) {
        // Kept as given; null throws NullPointerException.
        mTemplates = Preconditions.checkNotNull(templates, "templates");
    }

    /**
     * @return a builder holding the {@link #COUNTER} template.
     */
    public static Builder defaultBuilder() {
        return new Builder().add(COUNTER);
    }

    /**
     * Types come out grouped by parameter list in input order, and within a list in template
     * order. E.g. the lists [] and [location], against COUNTER and a Location template, give
     * Counter and then the location type. A list fitting two templates yields two types, a
     * repeated list repeats its types, and a list fitting none adds nothing.
     */
    public ImmutableList<String> format(final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        final ImmutableList.Builder<String> types = ImmutableList.builder();
        for (final ImmutableList<MetricParameter> parameters : valueParameters) {
            for (final MetricNameTemplate template : mTemplates) {
                if (matches(template, parameters)) {
                    types.add(template.format(parameters));
                }
            }
        }
        return types.build();
    }

    /**
     * Fits only when the lengths are equal and each parameter is an instance of the class at the
     * same index. A null parameter never fits, and an empty list fits only templates with no
     * classes, such as COUNTER.
     */
    private static boolean matches(final MetricNameTemplate template, final ImmutableList<MetricParameter> parameters) {
        if (template.mParameterClasses.size() != parameters.size()) {
            return false;
        }
        for (int i = 0; i < parameters.size(); i++) {
            if (!template.mParameterClasses.get(i).isInstance(parameters.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the templates of a {@link MetricValueTemplates}.
     */
    public static class Builder {
        /**
         * Templates keep the order they were added in, which sets the order of the types format
         * returns; duplicates are kept.
         */
        public final ImmutableList.Builder<MetricNameTemplate> mTemplates = ImmutableList.builder();

        public Builder add(final MetricNameTemplate template) {
            mTemplates.add(template);
            return this;
        }

        /**
         * Adds a value type with no parameters.
         */
        public Builder add(final String valueName) {
            return add(new MetricNameTemplate(valueName));
        }

        public MetricValueTemplates build() {
            return new MetricValueTemplates(mTemplates.build());
        }
    }
}
