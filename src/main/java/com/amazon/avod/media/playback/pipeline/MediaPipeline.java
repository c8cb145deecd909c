/*
 * Owns one track's decoder and renderer. configure builds and starts a MediaCodec, and a
 * MediaRenderer the first time only. queueInput copies source samples into codec input buffers and
 * decrypts them when a crypto session exists. renderOutput passes decoded buffers to the renderer
 * and counts frames for an FPS sample. Every state change takes mMutex, which subclasses share
 * with their own threads, and failures on those threads go to the volatile mPipelineError. The
 * expected order is configure, start, repeated FEED and DRAIN, an optional flush for seeks, then
 * release. When the surface is lost, only the codec is released and later rebuilt; the renderer
 * keeps its volume and speed.
 */
package com.amazon.avod.media.playback.pipeline;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.amazon.avod.media.drm.DrmCryptoSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.render.MediaRenderer;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.upscaler.Upscaler;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One track's way from its {@link MediaSource} through a {@link MediaCodec} decoder to its
 * {@link MediaRenderer}: FEED moves samples into the codec, DRAIN hands decoded buffers to the
 * renderer. The subclasses decide who runs these steps.
 */
public abstract class MediaPipeline {
    /**
     * Codec parameter that switches the decoder's HDR output on or off.
     */
    public static final String HDR_PARAMETER_KEY = "hdr-enabled";

    /**
     * Guards the codec, the renderer and the flags below. Java monitors are reentrant, so release
     * can call stop while already holding it.
     */
    public final Object mMutex = new Object();
    public final MediaSource mMediaSource;
    public final MediaSystemSharedContext mSharedContext;
    public final MediaClock mMediaClock;
    public final MediaPipelineContext mPipelineContext;
    public final AndroidVideoSurface mVideoSurface;
    public final boolean mIsAudioPipeline;
    public final VideoConfig mVideoConfig;
    public final int mAudioSessionId;
    public final MediaCodecDeviceCapabilityDetector mCapabilityDetector;
    public final ZoomCalculator mZoomCalculator;
    /**
     * Atomic, so it can be read without mMutex. It is set when an end-of-stream output buffer is
     * drained.
     */
    public final AtomicBoolean mHasOutputStreamEnded = new AtomicBoolean(false);
    public final Bundle mHdrOnBundle = new Bundle();
    public final Bundle mHdrOffBundle = new Bundle();
    public final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Null before configure and after releaseCodec; isUnconfigured reports exactly this.
     */
    public MediaCodec mCodec;
    public MediaRenderer mRenderer;
    public MediaFormat mFormat;
    public DrmCryptoSession mCryptoSession;
    /**
     * Set once the end-of-stream input has been queued; configure and flush clear it.
     */
    public boolean mHasInputStreamEnded;
    /**
     * Set by start and cleared by stop. It decides whether a new or reconfigured renderer is
     * started.
     */
    public boolean mIsStarted;
    public int mPendingOutputIndex = -1;
    /**
     * The last requested volume and speed, applied to each renderer as it is created.
     */
    public float mVolume = 1.0f;
    public float mPlaybackSpeed = 1.0f;
    /**
     * Long.MAX_VALUE means nothing has been queued since construction or the last flush. The min
     * in getNextBufferedPresentationTimeUs then falls back to the source's next sample.
     */
    public long mLastQueuedPresentationTimeUs = Long.MAX_VALUE;
    public int mLastDecodedSampleBitrate;
    /**
     * The frames per second over the last window of at least one second, followed by the frame
     * count and start time of the window in progress.
     */
    public double mLastFpsSample;
    public int mFramesInFpsWindow;
    public long mFpsWindowStartNs = System.nanoTime();
    /**
     * Volatile because codec callbacks and the logic task write it while other threads read it in
     * checkPipelineError.
     */
    public volatile PlaybackException mPipelineError;

    protected MediaPipeline(@Nonnull final MediaSource mediaSource,
                            @Nonnull final MediaSystemSharedContext sharedContext,
                            @Nonnull final MediaClock mediaClock,
                            @Nonnull final MediaPipelineContext pipelineContext,
                            @Nullable final AndroidVideoSurface videoSurface,
                            final boolean isAudioPipeline,
                            @Nullable final VideoConfig videoConfig,
                            @Nullable final Integer audioSessionId,
                            @Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector,
                            @Nullable final ZoomCalculator zoomCalculator) {
        mMediaSource = Preconditions.checkNotNull(mediaSource, "mediaSource");
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
        mMediaClock = Preconditions.checkNotNull(mediaClock, "mediaClock");
        mPipelineContext = Preconditions.checkNotNull(pipelineContext, "pipelineContext");
        mVideoSurface = videoSurface;
        mIsAudioPipeline = isAudioPipeline;
        mVideoConfig = videoConfig;
        // A missing session id becomes 0.
        mAudioSessionId = audioSessionId == null ? 0 : audioSessionId;
        mCapabilityDetector = capabilityDetector;
        mZoomCalculator = zoomCalculator;
        mHdrOnBundle.putInt(HDR_PARAMETER_KEY, 1);
        mHdrOffBundle.putInt(HDR_PARAMETER_KEY, 0);
    }

    /**
     * @return true when the codec calls back on its own, false when FEED and DRAIN tasks drive it.
     */
    public abstract boolean isAsynchronous();

    /**
     * Runs one FEED or DRAIN step.
     */
    public abstract void executePipelineTask(@Nonnull PipelineTaskType taskType) throws PlaybackException;

    /**
     * Hook for the subclass to set up the codec before {@link MediaCodec#start()}.
     */
    protected void onCodecCreated(@Nonnull final MediaCodec codec) {
    }

    /**
     * Creates and starts the decoder for the format; video goes to the surface.
     */
    public void configure(@Nonnull final MediaFormat format, @Nullable final Surface surface,
                          @Nullable final DrmCryptoSession cryptoSession, @Nullable final Upscaler upscaler)
            throws PlaybackException {
        synchronized (mMutex) {
            // Configuring again without first releasing the codec throws IllegalStateException,
            // which is why notifySurfaceRecreated releases first.
            Preconditions.checkState(mCodec == null, "MediaPipeline is already configured");
            final String mimeType = format.getString(MediaFormat.KEY_MIME);
            // The renderer is built only on the first configure and then survives codec rebuilds.
            // It takes the stored volume and speed.
            if (mRenderer == null) {
                mRenderer = MediaRendererFactory.INSTANCE.newMediaRenderer(mimeType, mSharedContext,
                        mPipelineContext, mCapabilityDetector, false);
                mRenderer.setVolume(mVolume);
                mRenderer.setPlaybackSpeed(mPlaybackSpeed);
            }
            try {
                mCodec = MediaCodec.createDecoderByType(mimeType);
                // The order matters: the subclass hook runs after creation but before configure,
                // and the codec starts only once it is configured. Audio codecs get no surface,
                // and MediaCrypto is passed only when a crypto session exists.
                onCodecCreated(mCodec);
                mCodec.configure(format, mIsAudioPipeline ? null : surface,
                        cryptoSession == null ? null : cryptoSession.getMediaCrypto(), 0);
                mCodec.start();
            } catch (final IOException | IllegalStateException | IllegalArgumentException e) {
                // The half-built codec is released so that mCodec is null again and a later
                // configure passes the state check.
                releaseCodec();
                throw new PlaybackException(PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG,
                        String.format("Unable to configure %s decoder", mimeType), e);
            }
            // The format and session are stored only after success. Both end-of-stream flags are
            // cleared so the new codec is fed and drained from the start.
            mFormat = format;
            mCryptoSession = cryptoSession;
            mHasInputStreamEnded = false;
            mHasOutputStreamEnded.set(false);
            // Only audio renderers are configured here, with the input format.
            // onOutputFormatChanged configures them again when the codec reports its output
            // format.
            if (mIsAudioPipeline) {
                mRenderer.configure(format, mAudioSessionId);
            }
        }
    }

    public boolean isUnconfigured() {
        synchronized (mMutex) {
            return mCodec == null;
        }
    }

    public void start() throws PlaybackException {
        synchronized (mMutex) {
            // The codec is already running since configure, so start and stop only switch this
            // flag and start or pause the renderer.
            mIsStarted = true;
            if (mRenderer != null) {
                mRenderer.start();
            }
        }
    }

    public void stop() {
        synchronized (mMutex) {
            mIsStarted = false;
            if (mRenderer != null) {
                mRenderer.pause();
            }
        }
    }

    /**
     * Drops everything queued in the codec and the renderer, e.g. for a seek.
     */
    public void flush() throws PlaybackException {
        synchronized (mMutex) {
            // The codec may be absent, for example after the surface was destroyed. The flags and
            // the last queued time are reset either way, so feeding starts over and the next
            // buffered time comes from the source.
            if (mCodec != null) {
                mCodec.flush();
            }
            if (mRenderer != null) {
                mRenderer.flush();
            }
            mPendingOutputIndex = -1;
            mHasInputStreamEnded = false;
            mHasOutputStreamEnded.set(false);
            mLastQueuedPresentationTimeUs = Long.MAX_VALUE;
        }
    }

    public void release() {
        synchronized (mMutex) {
            // stop re-enters mMutex. The renderer is released last and set to null, so the next
            // configure builds a new one.
            stop();
            releaseCodec();
            if (mRenderer != null) {
                mRenderer.release();
                mRenderer = null;
            }
        }
    }

    protected final void releaseCodec() {
        // Not synchronized itself; every caller in this class already holds mMutex.
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }
        mPendingOutputIndex = -1;
    }

    /**
     * Builds a new renderer for the configured format, e.g. after the audio output died.
     */
    public void recreateRenderer() throws PlaybackException {
        synchronized (mMutex) {
            // mFormat is set only by a successful configure, so recreating the renderer before
            // that throws IllegalStateException.
            Preconditions.checkState(mFormat != null, "MediaPipeline was never configured");
            if (mRenderer != null) {
                // The old renderer is released before its replacement is built with the stored
                // volume and speed.
                mRenderer.release();
            }
            mRenderer = MediaRendererFactory.INSTANCE.newMediaRenderer(mFormat.getString(MediaFormat.KEY_MIME),
                    mSharedContext, mPipelineContext, mCapabilityDetector, false);
            mRenderer.setVolume(mVolume);
            mRenderer.setPlaybackSpeed(mPlaybackSpeed);
            // A live codec's output format is used in preference to the input format, since that
            // is what the renderer will receive. Without a codec, the input format is used.
            mRenderer.configure(mCodec == null ? mFormat : mCodec.getOutputFormat(), mAudioSessionId);
            // The new renderer starts only if the pipeline is started, matching the one it
            // replaces.
            if (mIsStarted) {
                mRenderer.start();
            }
        }
    }

    public void setVolume(final float volume) {
        synchronized (mMutex) {
            // The value is stored even when there is no renderer, and it is applied when one is
            // created.
            mVolume = volume;
            if (mRenderer != null) {
                mRenderer.setVolume(volume);
            }
        }
    }

    public void setPlaybackSpeed(final float speed) {
        synchronized (mMutex) {
            // As with volume, the value is kept for the next renderer.
            mPlaybackSpeed = speed;
            if (mRenderer != null) {
                mRenderer.setPlaybackSpeed(speed);
            }
        }
    }

    /**
     * Points the video decoder at another surface without rebuilding it.
     */
    public void setOutputSurface(@Nonnull final Surface surface) throws PlaybackException {
        synchronized (mMutex) {
            // Without a codec, this does nothing.
            if (mCodec == null) {
                return;
            }
            try {
                mCodec.setOutputSurface(surface);
            } catch (final IllegalStateException | IllegalArgumentException e) {
                // Either exception from the switch is wrapped as
                // RENDERER_VIDEO_SURFACE_SWITCH_FAILED.
                throw new PlaybackException(PlaybackError.RENDERER_VIDEO_SURFACE_SWITCH_FAILED, e);
            }
        }
    }

    /**
     * Rebuilds the video decoder on the new surface.
     */
    public void notifySurfaceRecreated(@Nonnull final MediaFormat format, @Nonnull final Surface surface,
                                       @Nullable final DrmCryptoSession cryptoSession, @Nullable final Upscaler upscaler)
            throws PlaybackException {
        synchronized (mMutex) {
            // The codec is released first so that configure's state check passes. The renderer and
            // its volume and speed are kept.
            releaseCodec();
            configure(format, surface, cryptoSession, upscaler);
        }
    }

    /**
     * The surface is gone: the video decoder is released until a new one comes.
     */
    public void notifySurfaceDestroyed() {
        synchronized (mMutex) {
            // With mCodec null, FEED and DRAIN in AsyncMediaPipeline return at once until
            // notifySurfaceRecreated configures a new codec.
            releaseCodec();
        }
    }

    /**
     * Surfaces an error hit on the pipeline's own thread.
     */
    public void checkPipelineError() throws PlaybackException {
        // The volatile field is read once, so the null check and the throw use the same exception.
        // The error stays set after it is thrown.
        final PlaybackException error = mPipelineError;
        if (error != null) {
            throw error;
        }
    }

    /**
     * @return the presentation time of the next sample to play.
     */
    public long getNextBufferedPresentationTimeUs() {
        synchronized (mMutex) {
            if (mMediaSource.hasNext()) {
                // Returns the earlier of the last queued sample and the source's next one. A last
                // queued time of 2,000,000 µs and a next time of 2,033,000 µs give 2,000,000.
                // Right after a flush the last queued time is Long.MAX_VALUE, so the source's time
                // wins. With no next sample, the last queued time is returned, which is
                // Long.MAX_VALUE if nothing has been queued since the flush.
                return Math.min(mLastQueuedPresentationTimeUs, mMediaSource.getSampleTimeUs());
            }
            return mLastQueuedPresentationTimeUs;
        }
    }

    @Nonnull
    public String getCodecInfo() {
        synchronized (mMutex) {
            // Gives the literal unconfigured while there is no codec.
            return mCodec == null ? "unconfigured" : mCodec.getName();
        }
    }

    public int getLastDecodedSampleBitrate() {
        // Read without mMutex; queueInput sets it for each sample it queues.
        return mLastDecodedSampleBitrate;
    }

    public double getLastFpsSample() {
        // Read without mMutex; countFrame replaces it once per window.
        return mLastFpsSample;
    }

    public int getTotalDroppedFrames() {
        // mRenderer is read once, so the null check and the call use the same renderer. Without a
        // renderer the count is 0.
        final MediaRenderer renderer = mRenderer;
        return renderer == null ? 0 : renderer.getDroppedFrames();
    }

    /**
     * Fills the codec input buffer with the next sample, or marks the end of the stream.
     * Returns false when the source has nothing yet, leaving the buffer unused.
     */
    protected final boolean queueInput(final int index) throws PlaybackException {
        // There are three outcomes. If there is no sample yet and end of stream has not been read,
        // it returns false with the buffer untouched. If there is no sample after end of stream,
        // it queues an empty buffer flagged END_OF_STREAM and stops feeding. Otherwise it reads
        // the next sample into the buffer.
        if (!mMediaSource.hasNext()) {
            if (!mMediaSource.hasReadEndOfStream()) {
                return false;
            }
            mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mHasInputStreamEnded = true;
            return true;
        }
        // The sample is read into the codec's own input buffer and, when a session exists,
        // decrypted there.
        final ByteBuffer buffer = mCodec.getInputBuffer(index);
        final SampleMetadata sample = mMediaSource.readSampleData(buffer);
        MediaCodec.CryptoInfo cryptoInfo = null;
        if (mCryptoSession != null) {
            try {
                cryptoInfo = mCryptoSession.decryptSample(buffer, sample);
            } catch (final DrmLicensingException e) {
                // A licensing failure during decryption becomes RENDERER_DECRYPTION_FAILURE.
                throw new PlaybackException(PlaybackError.RENDERER_DECRYPTION_FAILURE, e);
            }
        }
        final long presentationTimeUs = sample.getPresentationTimeUs();
        // A null CryptoInfo means the sample is queued as clear data, with its size taken from the
        // sample. queueSecureInputBuffer takes its sizes from the CryptoInfo instead.
        if (cryptoInfo != null) {
            mCodec.queueSecureInputBuffer(index, 0, cryptoInfo, presentationTimeUs, sample.getFlags());
        } else {
            mCodec.queueInputBuffer(index, 0, sample.getSize(), presentationTimeUs, sample.getFlags());
        }
        // The bookkeeping and the advance happen only after the codec has accepted the buffer. If
        // queueing throws, the same sample is still next in the source.
        mLastQueuedPresentationTimeUs = presentationTimeUs;
        mLastDecodedSampleBitrate = sample.getSampleBitrate();
        mMediaSource.advance();
        return true;
    }

    /**
     * Offers the pending output buffer to the renderer. Returns true when it was consumed.
     */
    protected final boolean renderOutput(final int index, @Nonnull final MediaCodec.BufferInfo info)
            throws PlaybackException {
        // The end-of-stream buffer is released without rendering, counts as consumed and marks the
        // output as ended.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mCodec.releaseOutputBuffer(index, false);
            mHasOutputStreamEnded.set(true);
            return true;
        }
        // When the renderer returns false, the buffer stays with the caller for another try. Only
        // rendered frames are counted.
        if (!mRenderer.render(mCodec, index, info, mMediaClock)) {
            return false;
        }
        countFrame();
        return true;
    }

    protected final void onOutputFormatChanged(@Nonnull final MediaFormat outputFormat) throws PlaybackException {
        // Only audio renderers follow output format changes, and they restart if the pipeline is
        // running. Video format changes are ignored here.
        if (mIsAudioPipeline) {
            mRenderer.configure(outputFormat, mAudioSessionId);
            if (mIsStarted) {
                mRenderer.start();
            }
        }
    }

    public final void countFrame() {
        mFramesInFpsWindow++;
        // Once a window reaches one second, FPS is its frames divided by its elapsed seconds. For
        // example, 48 frames in 1.6 s give 48 × 1e9 / 1.6e9 = 30.0. The window then restarts.
        // Since the sample only updates when a frame arrives, it keeps its last value while frames
        // stop.
        final long elapsedNs = System.nanoTime() - mFpsWindowStartNs;
        if (elapsedNs >= TimeUnit.SECONDS.toNanos(1)) {
            mLastFpsSample = mFramesInFpsWindow * (double) TimeUnit.SECONDS.toNanos(1) / elapsedNs;
            mFramesInFpsWindow = 0;
            mFpsWindowStartNs = System.nanoTime();
        }
    }
}
