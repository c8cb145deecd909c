package com.amazon.avod.media.events.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Wrapper for all events.
 */
public class MediaEventEnvelop {
    private final long mSequence;
    private final long mTimestamp;
    private final long mRelativeTimeInMillis;
    private final MediaEvent mMediaEvent;

    /**
     * Constructs an {@link MediaEventEnvelop}, computing the timestamp automatically.
     */
    public MediaEventEnvelop(final long sequence, @Nonnull final MediaEvent mediaEvent) {
        // Wall-clock milliseconds since the epoch.
        this(sequence, System.currentTimeMillis(), mediaEvent);
    }

    /**
     * Constructs an {@link MediaEventEnvelop}.
     */
    public MediaEventEnvelop(final long sequence, final long timestamp,
                             @Nonnull final MediaEvent mediaEvent) {
        // Zero is accepted for both sequence and timestamp.
        Preconditions.checkArgument(sequence >= 0, "sequence must be non-negative");
        Preconditions.checkArgument(timestamp >= 0, "timestamp must be non-negative");
        mSequence = sequence;
        mTimestamp = timestamp;
        // Taken from the monotonic clock at construction, even when an explicit timestamp is
        // passed. It only means something relative to other envelopes from the same process. For
        // example, 5,000,000,000 ns becomes 5000 ms.
        mRelativeTimeInMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        mMediaEvent = Preconditions.checkNotNull(mediaEvent, "mediaEvent");
    }

    /**
     * @return sequence number of this event.
     */
    public long getSequence() {
        return mSequence;
    }

    /**
     * @return timestamp of this event.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    @Nonnull
    @JsonProperty("_type")
    public MediaEvent.MediaEventType getType() {
        return mMediaEvent.getMediaEventType();
    }

    /**
     * @return actual event.
     */
    @Nonnull
    @JsonProperty("body")
    public MediaEvent getMediaEvent() {
        return mMediaEvent;
    }

    /**
     * @return the monotonic clock time, in milliseconds, at which this envelope was created.
     */
    @JsonProperty("reltime")
    public long getRelativeTimeInMillis() {
        return mRelativeTimeInMillis;
    }
}
