/*
 * Turns each ad tracking audit ping into an AdIdentifier media event and adds it to the shared
 * MediaEventQueue. The nested Builder collects a consumption id and an AdId, and AdId rejects null
 * type, session or stream ids. initialize and terminate do nothing, so events are queued whenever
 * onAdTrackingAuditPingEvent is called.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AloysiusAdIdentifierReporterImpl implements AloysiusAdIdentifierReporter {
    private final MediaEventQueue mMediaEventQueue;


    public AloysiusAdIdentifierReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue) {
        // Fails at construction with a NullPointerException naming the argument, rather than later
        // when the first event is queued.
        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;
    }

    private void addEventToQueue(@Nonnull String consumptionId, @Nonnull String type, @Nonnull String sessionId, @Nonnull String streamId) {
        mMediaEventQueue.add(createMediaEvent(consumptionId, type, sessionId, streamId));
    }

    private MediaEvent createMediaEvent(@Nonnull String consumptionId, @Nonnull String type, @Nonnull String sessionId, @Nonnull String streamId) {
        // The AdId null checks run inside adId(); build() itself does not check the consumption
        // id.
        return new AdIdentifierMediaEvent.Builder().consumptionId(consumptionId).
                                                    adId(type, sessionId, streamId).build();
    }

    @Override
    public void onAdTrackingAuditPingEvent(@Nonnull final AdTrackingAuditPingEvent event) {
        // The ad agency type from the ping becomes the AdId's type.
        addEventToQueue(event.mConsumptionId, event.mAdAgencyType, event.mSessionId, event.mStreamId);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void terminate() {

    }

    /**
     * Immutable once built; its getters expose the consumption id and the AdId.
     */
    public static class AdIdentifierMediaEvent implements MediaEvent {

        private final String mConsumptionId;
        private final AdId mAdId;

        public static class Builder {

            private String mConsumptionId;
            private AdId mAdId;

            @Nonnull
            public Builder consumptionId(@Nonnull final String consumptionId) {
                mConsumptionId = consumptionId;
                return this;
            }

            @Nonnull
            public Builder adId(@Nonnull final String type, @Nonnull final String sessionId, @Nonnull final String streamId) {
                mAdId = new AdId(type, sessionId, streamId);
                return this;
            }

            @Nonnull
            public MediaEvent build() {
                // build() does not require adId() to have been called; if it was skipped, the
                // event's AdId is null.
                return new AdIdentifierMediaEvent(this);
            }

        }

        private AdIdentifierMediaEvent(@Nonnull final Builder builder){
            Preconditions.checkNotNull(builder, "builder");
            mConsumptionId = builder.mConsumptionId;
            mAdId = builder.mAdId;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.AdIdentifier;
        }

        @Nullable
        public String getConsumptionId() {
            return mConsumptionId;
        }

        @Nullable
        public AdId getAdId() {
            return mAdId;
        }

    }

    public static class AdId {
        private final String mType;
        private final String mSessionId;
        private final String mStreamId;

        public String getSessionId() {
            return mSessionId;
        }

        public String getStreamId() {
            return mStreamId;
        }

        public String get_type() {
            return mType;
        }

        /**
         * Each value is checked before it is assigned, so a null session or stream id fails with a
         * NullPointerException naming that argument.
         */
        private AdId(@Nonnull final String type, @Nonnull final String sessionId, @Nonnull final String streamId) {
            Preconditions.checkNotNull(type, "type");
            mType = type;

            Preconditions.checkNotNull(sessionId, "sessionId");
            mSessionId = sessionId;

            Preconditions.checkNotNull(streamId, "streamId");
            mStreamId = streamId;
        }
    }
}
