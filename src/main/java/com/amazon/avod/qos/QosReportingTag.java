/*
 * An immutable tag that pairs a name and a value with an instance id. It has value equality over
 * all three fields, so equal tags match as set elements or map keys.
 */
package com.amazon.avod.qos;

import java.util.Arrays;
import java.util.Objects;

public class QosReportingTag<T> {
    public final String mName;

    public final T mValue;

    public final String mInstanceId;

    public QosReportingTag(final String name, final T value, final String instanceId) {
        // The name and value must be non-null; only mInstanceId may be null, and equals and
        // hashCode both accept that null.
        mName = Objects.requireNonNull(name);
        mValue = Objects.requireNonNull(value);
        mInstanceId = instanceId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof QosReportingTag<?>) {
            final QosReportingTag<?> that = (QosReportingTag<?>) obj;
            return com.google.common.base.Objects.equal(mValue, that.mValue)
                    && com.google.common.base.Objects.equal(mName, that.mName)
                    && com.google.common.base.Objects.equal(mInstanceId, that.mInstanceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so the two stay consistent.
        return Arrays.hashCode(new Object[]{mName, mValue, mInstanceId});
    }

}
