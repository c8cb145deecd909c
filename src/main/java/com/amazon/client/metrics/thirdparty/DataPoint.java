/*
 * A mutable value object compared by all four fields; BasicMetricEvent updates mValue and the
 * sample count in place as values of one name accumulate.
 */
package com.amazon.client.metrics.thirdparty;

import java.util.Objects;

/** One named value of a metric event, with the number of samples it sums up. */
public class DataPoint {
    public final String mName;
    public String mValue;
    public final DataPointType mType;
    private int mSamples;

    public DataPoint(final String name, final String value, final int samples, final DataPointType type) {
        mName = name;
        mValue = value;
        mSamples = samples;
        mType = type;
    }

    public int getSamples() {
        return mSamples;
    }

    public void setSamples(final int samples) {
        mSamples = samples;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof DataPoint)) {
            return false;
        }
        final DataPoint that = (DataPoint) o;
        // Equality and hash include mValue and mSamples, which change after construction, so a
        // point must not be changed while it is a key in a hash map or set.
        return mSamples == that.mSamples && Objects.equals(mName, that.mName) && Objects.equals(mValue, that.mValue)
                && mType == that.mType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValue, mSamples, mType);
    }

    @Override
    public String toString() {
        // Example: name clicks, value 5.0, type CT and two samples give clicks=5.0(CT,2).
        return mName + "=" + mValue + "(" + mType + "," + mSamples + ")";
    }
}
