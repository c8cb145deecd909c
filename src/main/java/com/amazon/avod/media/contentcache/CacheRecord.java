package com.amazon.avod.media.contentcache;

import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.TimeSpan;
import com.amazon.video.sdk.player.PlaybackEnvelope;

/**
 * A {@link CacheRecord} is local metadata that describes the (potentially incomplete) caching state of a
 * given video specification.
 */
public interface CacheRecord extends Downloadable {

    /**
     * Gets the {@link PlaybackEnvelope} associated with this cache object.
     *
     * @return The {@link PlaybackEnvelope} object.
     */
    PlaybackEnvelope getPlaybackEnvelope();

    /**
     * Get the priority associated with this cache object.
     * @return The priority of this cache object.
     */
    public int getPriority();

    /**
     * Enumeration describing the various states of a record
     */
    public static enum RecordState {
        /**
         * Caching has not started.
         */
        NOT_STARTED,
        /**
         * Caching is in progress.
         */
        IN_PROGRESS,
        /**
         * The content is fully cached.
         */
        FULLY_CACHED
    }

    /**
     * Gets the state of the cache record. {@link RecordState}
     *
     * @return Returns the state of the cache record.
     */
    public RecordState getCacheState();

    /**
     * Checks whether the cached content begins at the specified timestamp.
     *
     * @param startTime Start time to check
     * @return Returns true if the cached content begins at the specified timestamp.
     */
    public boolean beginsAtTimestamp(final TimeSpan startTime);

}
