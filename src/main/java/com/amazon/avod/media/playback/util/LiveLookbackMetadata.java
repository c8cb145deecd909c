/*
 * Immutable record of live lookback settings: a legacy duration in milliseconds, control, root
 * mode, root and an offset in milliseconds. It only stores these values and prints them.
 */
package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.MoreObjects;

/**
 * Metadata for Live Lookback
 */
public class LiveLookbackMetadata {

    /**
     * A shared instance with a legacy value of -1. It uses the one-argument constructor, so the
     * control, root mode and root are null and the offset is 0.
     */
    public static final LiveLookbackMetadata LOOKBACK_UNAVAILABLE = new LiveLookbackMetadata(-1);

    @Deprecated
    public final long mLegacyLiveLookbackMillis;
    public final LiveLookbackControl mLiveLookbackControl;
    public final LiveLookbackRootMode mLiveLookbackRootMode;
    public final LiveLookbackRoot mLiveLookbackRoot;
    public final long mLiveLookbackOffsetMillis;

    public LiveLookbackMetadata(final long legacyLiveLookbackMillis,
                                final LiveLookbackControl liveLookbackControl,
                                final LiveLookbackRootMode liveLookbackRootMode,
                                final LiveLookbackRoot liveLookbackRoot,
                                final long liveLookbackOffsetMillis) {
        mLegacyLiveLookbackMillis = legacyLiveLookbackMillis;
        mLiveLookbackControl = liveLookbackControl;
        mLiveLookbackRootMode = liveLookbackRootMode;
        mLiveLookbackRoot = liveLookbackRoot;
        mLiveLookbackOffsetMillis = liveLookbackOffsetMillis;
    }

    /**
     * Sets only the legacy value. Every enum field is null and the offset is 0.
     */
    public LiveLookbackMetadata(final long liveLookbackMillis) {
        mLegacyLiveLookbackMillis = liveLookbackMillis;
        mLiveLookbackControl = null;
        mLiveLookbackRootMode = null;
        mLiveLookbackRoot = null;
        mLiveLookbackOffsetMillis = 0;
    }


    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        // A non-negative value prints as a TimeSpan. A negative one, such as the -1 in
        // LOOKBACK_UNAVAILABLE, prints as a plain number.
        toStringHelper.add("legacyLiveLookback", (mLegacyLiveLookbackMillis >= 0) ? TimeSpan.fromMilliseconds(mLegacyLiveLookbackMillis) : mLegacyLiveLookbackMillis);
        toStringHelper.add("liveLookbackControl", mLiveLookbackControl);
        toStringHelper.add("liveLookbackRootMode", mLiveLookbackRootMode);
        toStringHelper.add("liveLookbackRoot", mLiveLookbackRoot);
        toStringHelper.add("liveLookbackOffsetMillis", mLiveLookbackOffsetMillis);
        return toStringHelper.toString();
    }
}
