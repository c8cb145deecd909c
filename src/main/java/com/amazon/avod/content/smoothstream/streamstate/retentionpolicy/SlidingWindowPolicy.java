/*
 * Keeps a fragment only if it is unexpired and its time span overlaps a window around the cache
 * index. The window runs from the look-behind before that index to the look-ahead after it. Unlike
 * the fixed window, it moves with each call's cache index, which is treated as nanoseconds.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

public class SlidingWindowPolicy implements RetentionPolicy {

    public final long mLookBehindInNanoseconds;
    public final long mLookAheadInNanoseconds;

    public SlidingWindowPolicy(final long lookBehindInNanoseconds, final long lookAheadInNanoseconds) {
        mLookBehindInNanoseconds = lookBehindInNanoseconds;
        mLookAheadInNanoseconds = lookAheadInNanoseconds;
    }

    @Override
    public boolean shouldRetain(@Nonnull final SmoothStreamingURI uri, final long cacheIndex, @Nonnull final ContentSessionContext context) {
        // Expired fragments are never retained.
        if (uri.isExpired()) {
            return false;
        }
        // Clamped at zero so the window cannot start before zero. Example: a cache index of 2s
        // with a 5s look-behind and a 10s look-ahead gives 0s–12s, so an 11s–13s chunk overlaps
        // and is kept.
        final long selectionStart = Math.max(cacheIndex - mLookBehindInNanoseconds, 0L);
        final long selectionEnd = cacheIndex + mLookAheadInNanoseconds;

        final long chunkStart = uri.getPresentationTimeInNanos();
        final long chunkEnd = chunkStart + uri.getDurationInNanos();
        return (selectionStart <= chunkEnd) && (chunkStart <= selectionEnd);
    }

}
