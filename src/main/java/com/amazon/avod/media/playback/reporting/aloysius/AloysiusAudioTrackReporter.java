/*
 * Turns audio track information from the playback event bus into Track media events of type Audio
 * on the shared queue. initialize registers this object with the PlaybackEventTransport so its
 * @Subscribe methods receive events, and terminate unregisters it. Every audio track change is
 * reported. A playback start is reported only once per instance, and for live streams its language
 * code is first mapped by the LiveLanguageTransformer. The nested Builder collects the type,
 * consumption id, track id and language into a Track, which the event then exposes.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer;
import com.amazon.avod.qos.reporter.TrackType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AloysiusAudioTrackReporter implements MediaEventReporter {

    private final MediaEventQueue mMediaEventQueue;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final LiveLanguageTransformer mLiveLanguageTransformer;

    /**
     * Set by the first handled playback start and never cleared in this class, so later starts on
     * the same instance are ignored.
     */
    private boolean mIsPlaybackStartProcessed;

    public AloysiusAudioTrackReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final PlaybackEventTransport playbackEventTransport) {
        // Uses a new default LiveLanguageTransformer.
        this(mediaEventQueue, playbackEventTransport, new LiveLanguageTransformer());
    }

    public AloysiusAudioTrackReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                      @Nonnull final PlaybackEventTransport playbackEventTransport,
                                      @Nonnull final LiveLanguageTransformer liveLanguageTransformer) {
        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;

        Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPlaybackEventTransport = playbackEventTransport;

        Preconditions.checkNotNull(liveLanguageTransformer, "liveLanguageTransformer");
        mLiveLanguageTransformer = liveLanguageTransformer;
    }

    private void reportAudioTrackEvent(@Nonnull final TrackType type, @Nonnull final String contentId, @Nonnull final String trackId, @Nonnull final String languageCode) {
        final AudioTrackEvent.Builder builder = new AudioTrackEvent.Builder();
        // Only the track type must be non-null; the consumption id, track id and language code may
        // be null.
        builder.trackType(type).consumptionId(contentId).languageCode(languageCode).trackId(trackId);
        mMediaEventQueue.add(builder.build());
    }

    @Subscribe
    public void handleAudioTrackChangeEvent(final AudioTrackChangeEvent audioTrackChangeEvent) {
        // Not deduplicated: each change event queues its own Track event.
        reportAudioTrackEvent(TrackType.Audio, audioTrackChangeEvent.mConsumptionId, audioTrackChangeEvent.mAudioTrackId, audioTrackChangeEvent.mLanguageCode);
    }

    @Subscribe
    public synchronized void handlePlaybackStartEvent(final PlaybackStartEvent playbackStartEvent) {
        if (!mIsPlaybackStartProcessed) {
            // Live streams carry a manifest code that is mapped to a language code; other streams
            // pass their code through unchanged.
            final String languageCode = playbackStartEvent.mIsLiveStream ?
                    mLiveLanguageTransformer.transformManifestCodeToLanguageCode(playbackStartEvent.mLanguageCode) : playbackStartEvent.mLanguageCode;
            reportAudioTrackEvent(TrackType.Audio, playbackStartEvent.mConsumptionId, playbackStartEvent.mAudioTrackId, languageCode);
            
            // The flag is set only after reporting; if reporting throws, the flag stays false and
            // the next start event is tried again.
            mIsPlaybackStartProcessed = true;
        }
    }

    @Override
    public void initialize() {
        mPlaybackEventTransport.registerEventBusHandler(this);
    }

    @Override
    public void terminate() {
        mPlaybackEventTransport.unregisterEventBusHandler(this);
    }

    public static class AudioTrackEvent implements MediaEvent {

        private final Track mTrack;

        public static class Builder {

            private TrackType mType;
            private String mConsumptionId;
            private String mTrackId;
            private String mLanguage;
            /**
             * Filled only by build(), then copied into the event by its constructor.
             */
            public Track mTrack;

            public Builder() {

            }

            @Nonnull
            public Builder trackType(@Nonnull final TrackType type) {
                Preconditions.checkNotNull(type, "type");
                mType = type;
                return this;
            }

            @Nonnull
            public Builder consumptionId(@Nullable final String consumptionId) {
                mConsumptionId = consumptionId;
                return this;
            }

            @Nonnull
            public Builder trackId(@Nullable final String trackId) {
                mTrackId = trackId;
                return this;
            }

            @Nonnull
            public Builder languageCode(@Nullable final String languageCode) {
                mLanguage = languageCode;
                return this;
            }

            @Nonnull
            public MediaEvent build() {
                // A missing track type fails here with a NullPointerException from the Track
                // constructor.
                mTrack = new Track(mType, mConsumptionId, mTrackId, mLanguage);
                return new AudioTrackEvent(this);
            }
        }

        public static class Track {
            private TrackType mType;
            private String mConsumptionId;
            private String mTrackId;
            private String mLanguage;

            private Track(@Nonnull final TrackType type, @Nullable final String consumptionId, @Nullable final String trackId, @Nullable final String language) {
                Preconditions.checkNotNull(type, "type");
                mType = type;
                mConsumptionId = consumptionId;
                mTrackId = trackId;
                mLanguage = language;
            }

            @Nullable
            public String getConsumptionId() {
                return mConsumptionId;
            }

            @Nullable
            public String getLanguage() {
                return mLanguage;
            }

            @Nullable
            public String getTrackId() {
                return mTrackId;
            }

            @Nonnull
            @JsonProperty("_type")
            public TrackType getType() {
                return mType;
            }
        }

        private AudioTrackEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mTrack = builder.mTrack;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            // Reported as a Track event, even though this reporter only ever sends the Audio track
            // type.
            return MediaEventType.Track;
        }

        @Nullable
        public Track getTrack() {
            return mTrack;
        }
    }
}
