/*
 * Carries a title's video spec and cache record to listeners at session start.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.VideoSpecification;

/**
 * Posted when a session starts, with the cache record of the title (null when not cached).
 */
public class CacheStatusEvent extends PlaybackEvent {
    public final VideoSpecification mVideoSpec;
    public final CacheRecord mCacheRecord;

    public CacheStatusEvent(final VideoSpecification videoSpec, final CacheRecord cacheRecord) {
        // Event time zero and no session id; a null cache record means the title is not cached.
        super(TimeSpan.ZERO, null);
        mVideoSpec = videoSpec;
        mCacheRecord = cacheRecord;
    }
}
