/*
 * Marks a playback error as fatal and records whether it arose during pre-caching. The two shorter
 * constructors delegate to the full one with defaults, so every path sets the base error fields
 * and the pre-cache flag.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;

/**
 * Posted when playback hits an error it cannot recover from.
 */
public class FatalPlaybackErrorEvent extends PlaybackErrorEvent {
    /**
     * Whether the error came from pre-caching rather than playback.
     */
    public final boolean mIsPreCache;

    public FatalPlaybackErrorEvent(final TimeSpan startTime, final MediaException playbackException, final String note, final String consumptionId) {
        // Defaults the HTTP code to 0, meaning no HTTP status, and the pre-cache flag to false.
        this(startTime, playbackException, note, 0, consumptionId, false);
    }

    public FatalPlaybackErrorEvent(final TimeSpan startTime, final MediaException playbackException, final String note, final int httpErrorCode, final String consumptionId) {
        // Keeps the given HTTP code but still marks the error as not coming from pre-caching.
        this(startTime, playbackException, note, httpErrorCode, consumptionId, false);
    }

    public FatalPlaybackErrorEvent(final TimeSpan startTime, final MediaException playbackException, final String note, final int httpErrorCode, final String consumptionId, final boolean isPreCache) {
        super(startTime, playbackException, note, httpErrorCode, consumptionId);
        mIsPreCache = isPreCache;
    }
}
