/*
 * An immutable key that GenericMetricsServiceAdapter and MetricsConfiguration use to find a
 * pipeline and its pending batch in hash maps.
 */
package com.amazon.client.metrics.thirdparty.batch.creator;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.Priority;

import java.util.Objects;

/** Key of a batch pipeline. */
public final class PriorityChannelPair {
    public final Priority mPriority;
    public final Channel mChannel;

    public PriorityChannelPair(final Priority priority, final Channel channel) {
        mPriority = priority;
        mChannel = channel;
    }

    @Override
    public boolean equals(final Object o) {
        // Fields compare by identity; hashCode combines the same two fields, and null parts are
        // allowed in both.
        return o instanceof PriorityChannelPair && ((PriorityChannelPair) o).mPriority == mPriority
                && ((PriorityChannelPair) o).mChannel == mChannel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPriority, mChannel);
    }
}
