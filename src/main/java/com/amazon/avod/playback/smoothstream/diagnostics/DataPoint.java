/*
 * Orders and identifies graph points by timestamp alone. Subclasses add the values, which take no
 * part in comparison, equality or hashing.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A point of the diagnostics overlay's graphs, at a playback position. Points are kept in sorted
 * sets, ordered by their position.
 */
public abstract class DataPoint implements Comparable<DataPoint> {
    @Nonnull
    public final TimeSpan mTimeStamp;

    protected DataPoint(@Nonnull final TimeSpan timeStamp) {
        mTimeStamp = Preconditions.checkNotNull(timeStamp, "timeStamp");
    }

    @Override
    public int compareTo(@Nonnull final DataPoint o) {
        // Points at the same time compare as 0 even when their values or subclasses differ. So
        // when a sorted set is given a second point at 5 s, it keeps the first one.
        return mTimeStamp.compareTo(o.mTimeStamp);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        return o != null && getClass() == o.getClass() && mTimeStamp.equals(((DataPoint) o).mTimeStamp);
    }

    @Override
    public int hashCode() {
        return mTimeStamp.hashCode();
    }
}
