/*
 * Drives a MediaPipeline whose MediaCodec runs in callback mode. The codec callbacks only record
 * free input indexes, and ready output indexes with their BufferInfo, in deques under mMutex.
 * start schedules a task on the logic executor and stop cancels it; the task runs 5 ms after each
 * previous run ends, feeds the free inputs, then drains the outputs. Errors from the callbacks and
 * from the task are stored in mPipelineError instead of thrown, and checkPipelineError raises them
 * on the caller's thread.
 */
package com.amazon.avod.media.playback.pipeline;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A {@link MediaPipeline} whose codec reports free input and ready output buffers through
 * callbacks; a periodic step on the logic executor fills and renders them. Errors are kept for
 * {@link #checkPipelineError()}.
 */
public class AsyncMediaPipeline extends MediaPipeline {
    public static final long LOGIC_INTERVAL_MILLIS = 5;

    public final ScheduledExecutorService mLogicExecutor;
    /**
     * Entries are added in callback order and removed from the head only when used, so
     * mOutputIndexes and mOutputInfos stay paired by position.
     */
    public final ArrayDeque<Integer> mFreeInputIndexes = new ArrayDeque<>();
    public final ArrayDeque<Integer> mOutputIndexes = new ArrayDeque<>();
    public final ArrayDeque<MediaCodec.BufferInfo> mOutputInfos = new ArrayDeque<>();
    public ScheduledFuture<?> mLogicFuture;

    public final MediaCodec.Callback mCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(@Nonnull final MediaCodec codec, final int index) {
            synchronized (mMutex) {
                // Callbacks from a codec that has since been released or replaced are dropped,
                // because their indexes mean nothing to the current codec.
                if (codec == mCodec) {
                    mFreeInputIndexes.add(index);
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(@Nonnull final MediaCodec codec, final int index,
                                            @Nonnull final MediaCodec.BufferInfo info) {
            synchronized (mMutex) {
                if (codec == mCodec) {
                    mOutputIndexes.add(index);
                    mOutputInfos.add(info);
                }
            }
        }

        @Override
        public void onError(@Nonnull final MediaCodec codec, @Nonnull final MediaCodec.CodecException e) {
            // This write happens without the lock. mPipelineError is volatile, so the next
            // runLogic or checkPipelineError sees it.
            mPipelineError = new PlaybackException(PlaybackError.NATIVE_PLAYBACK_ERROR, e);
        }

        @Override
        public void onOutputFormatChanged(@Nonnull final MediaCodec codec, @Nonnull final MediaFormat format) {
            synchronized (mMutex) {
                try {
                    AsyncMediaPipeline.this.onOutputFormatChanged(format);
                } catch (final PlaybackException e) {
                    // A failed reconfiguration of the audio renderer also becomes the pipeline
                    // error.
                    mPipelineError = e;
                }
            }
        }
    };

    public AsyncMediaPipeline(final MediaSource mediaSource,
                              final MediaSystemSharedContext sharedContext,
                              final MediaClock mediaClock,
                              final MediaPipelineContext mediaPipelineContext,
                              final AndroidVideoSurface videoSurface,
                              final boolean isAudioPipeline,
                              final VideoConfig videoConfig,
                              final Integer audioSessionId,
                              final ScheduledExecutorService logicExecutor,
                              final MediaCodecDeviceCapabilityDetector mediaCodecDeviceCapabilityDetector,
                              final ZoomCalculator zoomCalculator) {
        super(mediaSource, sharedContext, mediaClock, mediaPipelineContext, videoSurface, isAudioPipeline,
                videoConfig, audioSessionId, mediaCodecDeviceCapabilityDetector, zoomCalculator);
        mLogicExecutor = Preconditions.checkNotNull(logicExecutor, "logicExecutor");
    }

    @Override
    public boolean isAsynchronous() {
        return true;
    }

    @Override
    protected void onCodecCreated(@Nonnull final MediaCodec codec) {
        // Indexes from an earlier codec are cleared here. The callback is set here because
        // configure calls this hook before MediaCodec.configure, and the callback must be in place
        // by then for the codec to run in callback mode.
        clearIndexes();
        codec.setCallback(mCallback);
    }

    @Override
    public void start() throws PlaybackException {
        synchronized (mMutex) {
            super.start();
            // A repeated start does not schedule a second task while one is running.
            if (mLogicFuture == null) {
                mLogicFuture = mLogicExecutor.scheduleWithFixedDelay(this::runLogic, 0,
                        LOGIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (mMutex) {
            super.stop();
            if (mLogicFuture != null) {
                // cancel(false) lets a run in progress finish. Setting the future to null lets a
                // later start schedule the task again.
                mLogicFuture.cancel(false);
                mLogicFuture = null;
            }
        }
    }

    @Override
    public void flush() throws PlaybackException {
        synchronized (mMutex) {
            super.flush();
            // A flush invalidates every index the codec has handed out, so they are dropped before
            // the restart below makes the codec offer new ones.
            clearIndexes();
            if (mCodec != null) {
                // A flushed codec in callback mode gives no buffers until it is started again.
                mCodec.start();
            }
        }
    }

    @Override
    public void executePipelineTask(@Nonnull final PipelineTaskType taskType) throws PlaybackException {
        synchronized (mMutex) {
            if (mCodec == null) {
                // With no codec, for example after the surface was destroyed, there is nothing to
                // feed or drain.
                return;
            }
            if (taskType == PipelineTaskType.FEED) {
                // An index is removed only after queueInput has used it. If the source has no
                // sample yet, the index stays at the head for the next run, and feeding stops once
                // end of stream has been queued.
                while (!mHasInputStreamEnded && !mFreeInputIndexes.isEmpty() && queueInput(mFreeInputIndexes.peek())) {
                    mFreeInputIndexes.poll();
                }
            } else if (mIsStarted) {
                // A buffer the renderer declines stays at the head, with its info, and is offered
                // again on the next run.
                while (!mOutputIndexes.isEmpty() && renderOutput(mOutputIndexes.peek(), mOutputInfos.peek())) {
                    mOutputIndexes.poll();
                    mOutputInfos.poll();
                }
            }
        }
    }

    public final void runLogic() {
        // Once an error is stored, every run returns at once and leaves the error for
        // checkPipelineError.
        if (mPipelineError != null) {
            return;
        }
        // Exceptions are caught here because ScheduledExecutorService stops running a periodic
        // task once it throws. An IllegalStateException is reported as UNEXPECTED_RENDERER_STATE.
        try {
            executePipelineTask(PipelineTaskType.FEED);
            executePipelineTask(PipelineTaskType.DRAIN);
        } catch (final PlaybackException e) {
            mPipelineError = e;
        } catch (final IllegalStateException e) {
            mPipelineError = new PlaybackException(PlaybackError.UNEXPECTED_RENDERER_STATE, e);
        }
    }

    /**
     * Called with mMutex held, from onCodecCreated inside configure and from flush.
     */
    public final void clearIndexes() {
        mFreeInputIndexes.clear();
        mOutputIndexes.clear();
        mOutputInfos.clear();
    }
}
