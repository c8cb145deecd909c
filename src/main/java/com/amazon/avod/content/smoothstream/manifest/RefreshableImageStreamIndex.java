/*
 * Every image lookup goes to the index that the RefreshableStreamIndex base class holds in
 * mLatestStreamIndex. Each accessor takes the base class's read lock, reads that field through
 * latest(), delegates, and unlocks in a finally block. Because of the finally block, an exception
 * thrown by the delegate cannot leave the lock held.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.image.ImageQualityLevelInterface;
import com.amazon.avod.content.image.ImageStreamIndexInterface;

import java.util.Set;

/**
 * A {@link RefreshableStreamIndex} of an image (trickplay) stream: the image lookups go to the
 * latest image stream index, under the read lock like every other accessor.
 */
public class RefreshableImageStreamIndex extends RefreshableStreamIndex implements ImageStreamIndexInterface {
    /**
     * @param originalStreamIndex initial stream index, an {@link ImageStreamIndexInterface}
     */
    public RefreshableImageStreamIndex(final StreamIndex originalStreamIndex) {
        // The argument must implement ImageStreamIndexInterface. It is not checked here, so any
        // other type shows up as a ClassCastException on the first lookup.
        super(originalStreamIndex);
    }

    /**
     * Casts on every call instead of caching the result, so it sees whatever index the base class
     * holds at that moment. Callers must already hold the read lock.
     */
    private ImageStreamIndexInterface latest() {
        return (ImageStreamIndexInterface) mLatestStreamIndex;
    }

    @Override
    public Set<String> getAllPeriodIds() {
        // Taken before reading mLatestStreamIndex. Every accessor below follows the same lock,
        // try, finally, unlock order.
        readLock();
        try {
            return latest().getAllPeriodIds();
        } finally {
            unlock();
        }
    }

    @Override
    public String getImageUrl(final String periodId, final QualityLevel qualityLevel, final int ordinal, final String timestamp) {
        readLock();
        try {
            // The arguments pass through unchanged; any checking of periodId, ordinal or timestamp
            // is left to the delegate.
            return latest().getImageUrl(periodId, qualityLevel, ordinal, timestamp);
        } finally {
            unlock();
        }
    }

    @Override
    public int getNumPeriods() {
        readLock();
        try {
            return latest().getNumPeriods();
        } finally {
            unlock();
        }
    }

    @Override
    public String getPeriodIdWithTimestampNanos(final long timestampNanos) {
        readLock();
        try {
            return latest().getPeriodIdWithTimestampNanos(timestampNanos);
        } finally {
            unlock();
        }
    }

    @Override
    public ImageQualityLevelInterface[] getSortedImageQualityLevels(final String periodId) {
        readLock();
        try {
            // The array comes straight from the delegate. No copy is made here, and the caller
            // uses it after the lock is released.
            return latest().getSortedImageQualityLevels(periodId);
        } finally {
            unlock();
        }
    }
}
