package com.amazon.avod.cache;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;

/**
 * Represents the different policies which can be used to update a cache's data
 */
public enum CacheUpdatePolicy implements NamedEnum, MetricParameter {
    StaleWhileRefresh(1),

    StaleIfError(2),

    NeverStale(3);

    /**
     * The priority doubles as the stored database value, so existing numbers must not change or be
     * reused when members are added.
     */
    public final int mPriority;

    CacheUpdatePolicy(int priority) {
        mPriority = priority;
    }
    /**
     * Initialize a CacheUpdatePolicy from a string. Strings must match member
     * names in a case-insensitive way.
     * @param value String to use to find the correct CacheUpdatePolicy.
     * @return The CacheUpdatePolicy with the given string, if found.
     */
    public static Optional<CacheUpdatePolicy> fromString(final String value) {
        for (final CacheUpdatePolicy policyType : values()) {
            // equalsIgnoreCase returns false for null, so a null value gives absent. For example,
            // "staleiferror" matches StaleIfError.
            if (policyType.name().equalsIgnoreCase(value)) {
                return Optional.of(policyType);
            }
        }
        return Optional.absent();
    }

    /**
     * Get the corresponding int used to represent this enum in the database
     * @return The corresponding DB value
     */
    public int getDbPersistenceValue () {
        return mPriority;
    }

    @Override
    @JsonValue
    public String getValue() {
        // JSON and metrics both use the member name, so renaming a member changes serialized and
        // reported values.
        return name();
    }

    @Override
    public String toReportableString() {
        return name();
    }
}
