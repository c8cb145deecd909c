/*
 * Wraps a PlaybackContentEvent's content id, playhead and content type into a Content media event
 * and adds it to the shared queue. handlePlaybackContentEvent has no @Subscribe annotation, and
 * initialize registers nothing, so events are reported only when a caller invokes that method
 * directly. The nested Builder takes the content id in its public constructor; its setters are
 * private, so only code inside this reporter can set the rest.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.PlaybackContentEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AloysiusContentReporter implements MediaEventReporter {

    private final MediaEventQueue mMediaEventQueue;

    public AloysiusContentReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;
    }

    private void reportAloysiusContentEvent(@Nonnull final String consumptionId, final long playhead, @Nonnull final String contentType) {
        // The public constructor is the only way to get a Builder from outside, and it stores the
        // content id without a null check.
        final AloysiusContentEvent.Builder builder = new AloysiusContentEvent.Builder(consumptionId);
        builder.playhead(playhead);
        builder.contentType(contentType);
        mMediaEventQueue.add(builder.build());
    }

    public void handlePlaybackContentEvent(@Nonnull final PlaybackContentEvent playbackContentEvent) {
        // The event's fields are copied across unchanged; the contentId field becomes the event's
        // consumption id argument.
        reportAloysiusContentEvent(playbackContentEvent.mContentId, playbackContentEvent.mPlayhead, playbackContentEvent.mContentType);
    }

    @Override
    public void initialize() {}

    @Override
    public void terminate() {}

    public static class AloysiusContentEvent implements MediaEvent {

        private final String mContentId;
        private final long mPlayhead;
        private final String mContentType;

        public static class Builder {
            
            /**
             * The empty-string default survives only through the private no-argument constructor;
             * the public constructor overwrites it.
             */
            private String mContentId = "";
            /**
             * Defaults to 0 if playhead() is never called.
             */
            private long mPlayhead;
            private String mContentType;
            
            private Builder() { }

            public Builder(@Nonnull final String contentId) {
                this.mContentId = contentId;
            }

            @Nonnull
            private Builder contentId(@Nonnull final String contentId) {
                Preconditions.checkNotNull(contentId, "ContentId");
                mContentId = contentId;
                return this;
            }

            @Nonnull
            private Builder contentType(@Nullable final String contentType) {
                mContentType = contentType;
                return this;
            }

            @Nonnull
            private Builder playhead(final long playhead) {
                mPlayhead = playhead;
                return this;
            }

            @Nonnull
            public MediaEvent build() {
                return new AloysiusContentEvent(this);
            }
        }

        /**
         * Copies the builder's values as they are; the content type may be null.
         */
        private AloysiusContentEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mContentId = builder.mContentId;
            mPlayhead = builder.mPlayhead;
            mContentType = builder.mContentType;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Content;
        }

        @Nullable
        public String getContentId() {
            return mContentId;
        }

        public long getPlayhead() {
            return mPlayhead;
        }

        @Nullable
        public String getContentType() {
            return mContentType;
        }
    }
}
