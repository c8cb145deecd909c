/*
 * Retriable error event that records how many stale manifests came in a row, how long it has been
 * since the last good manifest, and a LiveManifestStatus value. Content, session type, exception
 * and status must be non-null. URL, URI and headers are passed to the base as null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;

/**
 * This event wraps the stale manifest failure condition.
 */
public class StaleManifestErrorEvent extends ContentEventErrorBase {

    public final long mTimeElapsedSinceLastKnownGoodManifestNanos;

    /**
     * Stored as given; the constructor does not require it to be positive.
     */
    public final int mConsecutiveStaleManifestCount;

    /**
     * Any LiveManifestStatus is accepted, including Normal; only null is rejected.
     */
    public final LiveManifestStatus mLiveManifestStatus;

    public StaleManifestErrorEvent(final PlayableContent content,
            final ContentSessionType sessionType,
            final ContentException error,
            final int consecutiveStaleManifestCount,
            final long timeElapsedSinceLastKnownGoodManifestNanos,
            final LiveManifestStatus liveManifestStatus) {
        super(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(error, "error"),
                null, null, null);

        mTimeElapsedSinceLastKnownGoodManifestNanos = timeElapsedSinceLastKnownGoodManifestNanos;

        mConsecutiveStaleManifestCount = consecutiveStaleManifestCount;

        // This check runs after the base and the other fields are set, but a null status still
        // throws NullPointerException and no instance is returned.
        Preconditions.checkNotNull(liveManifestStatus, "liveManifestStatus");
        mLiveManifestStatus = liveManifestStatus;
    }

    public int getConsecutiveStaleManifestCount() {
        return mConsecutiveStaleManifestCount;
    }

    @Override
    public boolean isRetriable() {
        return true;
    }
}
