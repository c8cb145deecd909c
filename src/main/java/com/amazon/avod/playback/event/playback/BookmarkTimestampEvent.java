/*
 * Reports a new bookmark: its creation time wrapped in BookmarkCreationTimestamp, the play
 * position in whole seconds, and an optional download id. The creation time is required and
 * checked at construction. The download id may be null, so callers must check it before use.
 */
package com.amazon.avod.playback.event.playback;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when a bookmark is created: when it was created, the play position it holds and the
 * download it belongs to, if any.
 */
public class BookmarkTimestampEvent {
    private final BookmarkCreationTimestamp mBookmarkCreationTimestamp;
    private final long mPlayPositionSeconds;
    private final String mDownloadId;

    public BookmarkTimestampEvent(@Nonnull final BookmarkCreationTimestamp bookmarkCreationTimestamp,
            final long playPositionSeconds, @Nullable final String downloadId) {
        // Throws NullPointerException naming the argument when no creation timestamp is given.
        mBookmarkCreationTimestamp = Preconditions.checkNotNull(bookmarkCreationTimestamp, "bookmarkCreationTimestamp");
        mPlayPositionSeconds = playPositionSeconds;
        mDownloadId = downloadId;
    }

    @Nonnull
    public BookmarkCreationTimestamp getBookmarkCreationTimestamp() {
        return mBookmarkCreationTimestamp;
    }

    public long getPlayPositionSeconds() {
        return mPlayPositionSeconds;
    }

    @Nullable
    public String getDownloadId() {
        return mDownloadId;
    }

    /**
     * When a bookmark was created, in epoch milliseconds.
     */
    public static class BookmarkCreationTimestamp {
        /**
         * A plain millisecond count; nothing here checks its range or sign.
         */
        private final long mCreationTimeStampMs;

        public BookmarkCreationTimestamp(final long creationTimeStampMs) {
            mCreationTimeStampMs = creationTimeStampMs;
        }

        public long getCreationTimeStampMs() {
            return mCreationTimeStampMs;
        }
    }
}
