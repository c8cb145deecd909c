package com.amazon.avod.qahooks;

/**
 * A set of QA metrics that are not specific to a single feature.
 */
public enum CoreQAMetric implements QALog.QALoggableMetric {
    TIMESTAMP("timestamp"),
    ENABLED("enabled"),
    NONE("none"),
    FEATURE("feature");

    public final String mIdentifier;

    private CoreQAMetric(final String identifier) {
        mIdentifier = identifier;
    }

    @Override
    public String toString() {
        // Logs use the lowercase identifier, not the constant name, e.g. TIMESTAMP prints as
        // timestamp.
        return mIdentifier;
    }

    @Override
    public QALog.QALoggableMetric getQAMetric() {
        // Each constant is its own metric.
        return this;
    }
}
