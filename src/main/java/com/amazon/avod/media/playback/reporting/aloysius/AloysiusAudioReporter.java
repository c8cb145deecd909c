/*
 * Reports the device volume as a whole percentage from 0 to 100 by adding Audio media events to
 * the shared queue. initialize subscribes to the VolumeManager and terminate stops listening.
 * Volume-change callbacks enqueue an event only when the value actually changed, and produce()
 * enqueues the current volume on demand. Every volume is scaled and clamped before it reaches the
 * event builder, whose range check would otherwise reject it.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.volume.VolumeChangeListener;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class AloysiusAudioReporter implements VolumeChangeListener, MediaEventProducer {

    private final MediaEventQueue mMediaEventQueue;
    private final VolumeManager mVolumeManager;

    public AloysiusAudioReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final VolumeManager volumeManager) {
        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;
        Preconditions.checkNotNull(volumeManager, "volumeManager");
        mVolumeManager = volumeManager;
    }

    private void addEventToQueue(final int volume) {
        mMediaEventQueue.add(createMediaEvent(volume));
    }

    private MediaEvent createMediaEvent(final int volume) {
        return new AudioMediaEvent.Builder().volume(getSanitizedQuantileVolume(volume)).build();
    }

    private int getSanitizedQuantileVolume(final int volume) {
        // Float division avoids integer truncation: volume 7 with a maximum of 15 gives 46.67,
        // which floors to 46. With a maximum of 0, a positive volume becomes Infinity and casts to
        // Integer.MAX_VALUE, and 0/0 becomes NaN and casts to 0.
        int quantileVolume = (int) Math.floor((float)volume / mVolumeManager.getMaximumVolume() * 100);
        // Clamping keeps the result inside the 0 to 100 range that Builder.volume enforces, for
        // example when the volume exceeds the reported maximum.
        if (quantileVolume < 0) {
            return 0;
        } else if (quantileVolume > 100) {
            return 100;
        } else {
            return quantileVolume;
        }
    }

    @Override
    public void initialize() {
        mVolumeManager.startListening(this);
    }

    @Override
    public void onVolumeChange(final int oldVolume, final int newVolume) {
        // Callbacks that report the same old and new volume produce no event.
        if(oldVolume != newVolume) {
            addEventToQueue(newVolume);
        }
    }

    @Override
    public void produce() {
        addEventToQueue(mVolumeManager.getCurrentVolume());
    }

    @Override
    public void terminate() {
        mVolumeManager.stopListening();
    }


    public static class AudioMediaEvent implements MediaEvent {

        private final int mVolume;

        public static class Builder {

            /**
             * -1 marks the volume as unset, and build() rejects it, so an event always carries a
             * volume from 0 to 100.
             */
            private int mVolume = -1;

            /**
             * The private constructor limits building to code inside the reporter class.
             */
            private Builder() {}

            @Nonnull
            public Builder volume(final int volume) {
                // Throws IllegalArgumentException for values outside 0 to 100.
                Preconditions.checkArgument(volume >= 0 && volume <= 100, "volume values must be in between 0 and 100");
                mVolume = volume;
                return this;
            }

            @Nonnull
            public MediaEvent build() {
                Preconditions.checkArgument(mVolume != -1, "volume isn't defined");
                return new AudioMediaEvent(this);
            }
        }

        private AudioMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mVolume = builder.mVolume;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Audio;
        }

        public int getVolume() {
            return mVolume;
        }
    }
}
