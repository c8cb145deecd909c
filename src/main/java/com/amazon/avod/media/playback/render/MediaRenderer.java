/*
 * Base class for renderers that take one codec's decoded buffers to the device. configure prepares
 * for a codec output format, and render is then called for each buffer until it returns true. The
 * lifecycle and settings methods do nothing by default, so a subclass overrides only what its
 * output supports. mPlaybackSpeed is the one setting kept here, and subclasses read it to scale
 * timing or to apply it to a new output.
 */
package com.amazon.avod.media.playback.render;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Takes the decoded output buffers of one {@link MediaCodec} to the device: audio to an AudioTrack,
 * video to the codec's output surface, each at the time the media clock asks for.
 */
public abstract class MediaRenderer {
    /**
     * Shared with the pipeline; renderers write flags into it, such as the audio stall flag.
     */
    public final MediaPipelineContext mPipelineContext;
    /**
     * 1.0 is normal speed; VideoRenderer divides time gaps by it, and AudioRenderer applies it
     * when it builds a track.
     */
    public float mPlaybackSpeed = 1.0f;

    protected MediaRenderer(@Nonnull final MediaPipelineContext pipelineContext) {
        mPipelineContext = Preconditions.checkNotNull(pipelineContext, "pipelineContext");
    }

    /**
     * Prepares for the output format the codec reports.
     */
    public abstract void configure(@Nonnull MediaFormat outputFormat, int audioSessionId) throws PlaybackException;

    /**
     * Offers one decoded buffer. Returns true when the buffer was consumed and released to the
     * codec, false when it is not due yet and must be offered again.
     */
    public abstract boolean render(@Nonnull MediaCodec codec, int index, @Nonnull MediaCodec.BufferInfo info,
            @Nonnull MediaClock clock) throws PlaybackException;

    /**
     * @return the clock this renderer's output runs on, or null when it has none.
     */
    @Nullable
    public TimeSource getTimeSource() {
        // Null by default: the renderer supplies no clock, and its output follows the clock of
        // another renderer.
        return null;
    }

    public void start() {
    }

    public void pause() {
    }

    public void flush() {
    }

    public void release() {
    }

    public void setVolume(final float volume) {
    }

    public void setPlaybackSpeed(final float speed) {
        // Overrides call this through super, so that the speed is always stored here.
        mPlaybackSpeed = speed;
    }

    /**
     * @return frames dropped because they were decoded too late.
     */
    public int getDroppedFrames() {
        // Zero for renderers that never drop output.
        return 0;
    }
}
