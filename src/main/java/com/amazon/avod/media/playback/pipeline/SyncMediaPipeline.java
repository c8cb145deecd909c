/*
 * Drives one codec without codec callbacks: the renderer's FEED and DRAIN tasks call
 * executePipelineTask again and again, and each call does at most one non-blocking step while
 * holding mMutex. A FEED task dequeues one input buffer with a zero timeout and hands it to
 * queueInput. Any other task type drains: it dequeues one output buffer, handles a format change,
 * and offers the buffer to renderOutput. A buffer that is not consumed stays in
 * mPendingOutputIndex and is offered again before any new output is dequeued, so output order is
 * kept.
 */
package com.amazon.avod.media.playback.pipeline;

import android.media.MediaCodec;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;

import javax.annotation.Nonnull;

/**
 * A {@link MediaPipeline} polled by the renderer's FEED and DRAIN tasks.
 */
public class SyncMediaPipeline extends MediaPipeline {
    public SyncMediaPipeline(final MediaSource mediaSource,
                             final MediaSystemSharedContext sharedContext,
                             final MediaClock mediaClock,
                             final MediaPipelineContext mediaPipelineContext,
                             final AndroidVideoSurface videoSurface,
                             final boolean isAudioPipeline,
                             final VideoConfig videoConfig,
                             final Integer audioSessionId,
                             final MediaCodecDeviceCapabilityDetector mediaCodecDeviceCapabilityDetector,
                             final ZoomCalculator zoomCalculator) {
        super(mediaSource, sharedContext, mediaClock, mediaPipelineContext, videoSurface, isAudioPipeline,
                videoConfig, audioSessionId, mediaCodecDeviceCapabilityDetector, zoomCalculator);
    }

    @Override
    public boolean isAsynchronous() {
        // False because buffers are polled by executePipelineTask rather than delivered by codec
        // callbacks.
        return false;
    }

    @Override
    public void executePipelineTask(@Nonnull final PipelineTaskType taskType) throws PlaybackException {
        synchronized (mMutex) {
            // Without a codec there is nothing to poll, so the task does nothing.
            if (mCodec == null) {
                return;
            }
            if (taskType == PipelineTaskType.FEED) {
                // Input is requested only while input has not ended and the source has a sample or
                // its end of stream to hand over, so no input buffer is dequeued with nothing to
                // put in it.
                if (!mHasInputStreamEnded && (mMediaSource.hasNext() || mMediaSource.hasReadEndOfStream())) {
                    // A zero timeout keeps the task from blocking; a negative index means no
                    // buffer is free yet, and a later FEED tries again.
                    final int index = mCodec.dequeueInputBuffer(0);
                    if (index >= 0) {
                        queueInput(index);
                    }
                }
                return;
            }
            // Every task type other than FEED drains; nothing is drained before start or after the
            // output end of stream.
            if (!mIsStarted || mHasOutputStreamEnded.get()) {
                return;
            }
            // A buffer that was refused last time is retried first; mBufferInfo still describes it
            // because no dequeue has overwritten it since.
            if (mPendingOutputIndex < 0) {
                final int index = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
                // A format change carries no buffer, so this drain ends after the renderer is told
                // about the new format.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mCodec.getOutputFormat());
                    return;
                }
                // Other negative codes, such as no output ready yet, leave nothing to render.
                if (index < 0) {
                    return;
                }
                mPendingOutputIndex = index;
            }
            // The index is cleared only when renderOutput reports the buffer consumed; otherwise
            // the same buffer is offered on the next drain.
            if (renderOutput(mPendingOutputIndex, mBufferInfo)) {
                mPendingOutputIndex = -1;
            }
        }
    }
}
