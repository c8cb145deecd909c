/*
 * Decides for each decoded frame whether to drop it, hold it or schedule it. The decision uses how
 * far the frame's presentation time is ahead of the media clock, converted to wall time. A frame
 * due within the window is released with a render timestamp, so the surface shows it at its due
 * time. A frame that is too early returns false and is offered again, and a frame that is too late
 * is released without rendering and counted.
 */
package com.amazon.avod.media.playback.render;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Releases decoded frames to the codec's output surface when the media clock reaches them; frames
 * already too late are dropped.
 */
public class VideoRenderer extends MediaRenderer {
    /**
     * A frame is released this long before it is due, so the display can take it at its time.
     */
    public static final long EARLY_RELEASE_WINDOW_US = 30000;
    /**
     * A frame later than this is dropped.
     */
    public static final long LATE_FRAME_THRESHOLD_US = -30000;

    public final MediaSystemSharedContext mSharedContext;
    public final boolean mIsTunneledPlaybackSupportsNativeHDRPassthrough;
    /**
     * Counts since the last configure.
     */
    public int mDroppedFrames;

    public VideoRenderer(@Nonnull final MediaSystemSharedContext sharedContext,
                         @Nonnull final MediaPipelineContext pipelineContext,
                         final boolean isTunneledPlaybackSupportsNativeHDRPassthrough) {
        super(pipelineContext);
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
        mIsTunneledPlaybackSupportsNativeHDRPassthrough = isTunneledPlaybackSupportsNativeHDRPassthrough;
    }

    @Override
    public void configure(@Nonnull final MediaFormat outputFormat, final int audioSessionId) {
        // The dropped count starts again for each new output format.
        mDroppedFrames = 0;
    }

    @Override
    public boolean render(@Nonnull final MediaCodec codec, final int index, @Nonnull final MediaCodec.BufferInfo info,
            @Nonnull final MediaClock clock) {
        // Before the clock starts, no frame is due, so every frame is held.
        if (!clock.isStarted()) {
            return false;
        }
        // The media-time gap is turned into wall time by dividing by the speed; for example, a
        // presentation time of 1,100,000 against a clock of 1,000,000 at speed 2.0 gives 50,000
        // µs.
        final long earlyUs = (long) ((info.presentationTimeUs - clock.getCurrentMediaTimeUs()) / mPlaybackSpeed);
        // For example, a frame 40,000 µs late is below -30,000, so it is dropped.
        if (earlyUs < LATE_FRAME_THRESHOLD_US) {
            // False discards the frame without showing it; returning true lets the pipeline move
            // on to the next frame.
            codec.releaseOutputBuffer(index, false);
            mDroppedFrames++;
            return true;
        }
        if (earlyUs > EARLY_RELEASE_WINDOW_US) {
            // Held; a later drain offers it again as the clock catches up.
            return false;
        }
        // The render time is on the System.nanoTime clock that releaseOutputBuffer expects; for
        // example, earlyUs = 20,000 schedules the frame 20 ms from now.
        codec.releaseOutputBuffer(index, System.nanoTime() + TimeUnit.MICROSECONDS.toNanos(earlyUs));
        return true;
    }

    @Override
    public int getDroppedFrames() {
        return mDroppedFrames;
    }
}
