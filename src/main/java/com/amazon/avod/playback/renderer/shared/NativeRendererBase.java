/*
 * Feeds audio and video samples to a native renderer through two stream handlers and a JNI bridge.
 * It decides when more samples are needed from how full each handler's queue is, and from buffered
 * time read back through a statistics buffer. initialize takes the process-wide native ownership
 * (unless the HydraConfig flag is on), creates the renderer and binds mPlaybackStatus to its
 * statistics buffer. configureStreamHandlers then sets up both handlers before samples arrive.
 * flush and dispose clear or tear down both sides, and an interpolator listener pushes each region
 * change to native code.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.playbackclient.config.HydraConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeRendererBase implements VideoRenderer {

    private static final String EMPTY_DEBUG_INFO = "";
    /**
     * Bound to the native statistics buffer in initialize; it answers queued bytes and samples,
     * bitrate, FPS, end-of-stream and timestamp queries.
     */
    public final NativePlaybackStatus mPlaybackStatus = new NativePlaybackStatus();

    /**
     * Per-stream buffered time required during playback, converted from the configured
     * milliseconds, e.g. 2000 ms becomes 2,000,000,000 ns.
     */
    private final long mBufferedTimeRequiredToContinuePlaybackInNanoseconds;

    /**
     * Start threshold in nanoseconds; needsMoreSamplesToStartPlaying clamps it by
     * mContentBufferLookAheadSize before use.
     */
    private final long mBufferedTimeRequiredToStartPlaybackInNanoseconds;

    /**
     * When false, getRendererBufferStats returns an empty list and performance data carries no
     * buffer entries.
     */
    private final boolean mIsRendererBufferStatsEnabled;

    private final VideoRegionInterpolator mRegionInterpolator;

    private final ExecutorService mExecutor;

    private final PlaybackConfig mPlaybackConfiguration;

    private final MediaDefaultConfiguration mMediaDefaultConfiguration;

    /**
     * Queue fullness at or above this fraction of a handler's buffer size means no space for more
     * samples.
     */
    private static final double BUFFERING_FULLNESS_RATIO = 0.75;

    /**
     * Zero doubles as the unset marker, so a first audio sample with presentation time 0 leaves
     * the cache unset and the next audio sample's time is cached instead.
     */
    private static final long CACHED_NEXT_AUDIO_PTS_NANOS_UNSET = 0L;

    /**
     * Set by initialize and cleared by dispose; it gates last-rendered timestamp reads, region and
     * zoom updates, and the interpolator callback.
     */
    private boolean mIsInitialized = false;
    /**
     * True while this instance holds the static semaphore permit; dispose releases the permit only
     * when this is set and clears it first.
     */
    private boolean mIsNativeOwnershipAcquired = false;
    /**
     * Starts true and is set true again by flush and initialize; the next submitted sample seeds
     * both streams' status timestamps, and compareAndSet lets only one submission do it.
     */
    private final AtomicBoolean mIsFlushed = new AtomicBoolean(true);

    /**
     * Presentation time of the first audio sample submitted since the last initialize or flush,
     * both of which reset it to the unset marker.
     */
    public long mCachedNextAudioPtsNanos = CACHED_NEXT_AUDIO_PTS_NANOS_UNSET;

    @Nullable
    private RendererPerformanceEventListener mPerformanceListener;

    /**
     * Not final because configureStreamHandlers may replace both handlers with zero-copy ones.
     */
    private StreamHandlerBase mAudioHandler;
    private StreamHandlerBase mVideoHandler;

    /**
     * Most recent region chosen by configureOutputDisplay, setZoomLevel or setVideoRegion; it
     * starts as the calculator's screen region.
     */
    public VideoRegion mVideoRegion;

    @Nonnull
    public final ZoomCalculator mZoomCalculator;

    @Nonnull
    public final NativeRendererJniBase mRendererJni;

    /**
     * Caps the start threshold; the MAX_VALUE default leaves the configured start threshold in
     * effect.
     */
    public TimeSpan mContentBufferLookAheadSize = TimeSpan.MAX_VALUE;

    public NativeRendererBase(@Nonnull final ExecutorService executor,
                              @Nonnull final PlaybackConfig playbackConfig,
                              @Nonnull final VideoRegionInterpolator regionInterpolator,
                              @Nonnull final ZoomCalculator zoomCalculator,
                              @Nonnull final NativeRendererJniBase rendererJni,
                              @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        this.mZoomCalculator = Preconditions.checkNotNull(zoomCalculator, "zoomCalculator");
        this.mRendererJni = Preconditions.checkNotNull(rendererJni, "rendererJni");
        this.mPlaybackConfiguration = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        this.mRegionInterpolator = Preconditions.checkNotNull(regionInterpolator, "regionInterpolator");
        this.mExecutor = Preconditions.checkNotNull(executor, "executor");
        this.mMediaDefaultConfiguration = Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");

        // mRegionChangeListener is a field initializer, so it is already assigned when the
        // constructor body runs and registers it here.
        this.mRegionInterpolator.setListener(mRegionChangeListener);

        // Example: a configured 500 ms start buffer becomes 500,000,000 ns; intValue truncates the
        // config value before conversion.
        this.mBufferedTimeRequiredToStartPlaybackInNanoseconds = TimeSpan.fromMilliseconds(playbackConfig.mNativeBufferRequiredForStartPlaybackInMs.getValue().intValue()).mTimeNanoSeconds;
        this.mBufferedTimeRequiredToContinuePlaybackInNanoseconds = TimeSpan.fromMilliseconds(playbackConfig.mNativeBufferRequiredForContinueInMs.getValue().intValue()).mTimeNanoSeconds;
        this.mIsRendererBufferStatsEnabled = playbackConfig.mIsRendererBufferStatsEnabled.getValue().booleanValue();
        // Note: We create these handlers with standard (copy-based) Sample buffer handling
        // If OmxIl zero-copy is enabled, configureStreamHandlers() later replaces them with zero-copy implementations
        this.mAudioHandler = new NativeStreamHandler(playbackConfig);
        this.mVideoHandler = new NativeStreamHandler(playbackConfig);

        // The full screen region stays in effect until configureOutputDisplay or a zoom change
        // picks another.
        this.mVideoRegion = mZoomCalculator.mScreenVideoRegion;
    }

    /**
     * @return true if the buffered time of {@param sampleType} is less than {@param minEnoughBufferedTimeInNanos} and
     *         its queue has space for more samples.
     */
    private boolean needsMoreSamplesOfType(
            final long minEnoughBufferedTimeInNanos,
            @Nonnull final SampleType sampleType) {
        // Example: audio with 1 s buffered against a 2 s threshold needs more at 50% queue
        // fullness, but not at 80% fullness despite the shortfall.
        final boolean enough = hasEnoughBufferedTime(sampleType, minEnoughBufferedTimeInNanos);
        final boolean hasMoreSpace = hasSpaceForMoreSamples(sampleType);
        return !enough && hasMoreSpace;
    }

    /**
     * More samples are needed if either stream is short of time and still has room; a full stream
     * does not stop the other from asking.
     */
    private boolean needsMoreSamples(final long minEnoughBufferedTimeInNanos) {
        final boolean audioNeedsMore = needsMoreSamplesOfType(minEnoughBufferedTimeInNanos, SampleType.AUDIO_SAMPLE);
        final boolean videoNeedsMore = needsMoreSamplesOfType(minEnoughBufferedTimeInNanos, SampleType.VIDEO_SAMPLE);
        return audioNeedsMore || videoNeedsMore;
    }

    @Override
    public void addListener(
            @Nonnull final RendererPerformanceEventListener rendererPerformanceEventListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        mPerformanceListener = rendererPerformanceEventListener;
    }

    @Override
    public void configureDecryption(@Nonnull final byte[] encryptionData,
                                    @Nonnull final byte[] drmInmd,
                                    @Nonnull final byte[] customData,
                                    @Nonnull final String assetId,
                                    @Nonnull final DrmScheme drmScheme)
            throws PlaybackException {

        Preconditions.checkNotNull(encryptionData, "encryptionData");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        // The header is decoded as text, but the result is not used
        new String(encryptionData, StandardCharsets.UTF_16LE);

        // The header goes to native code and waitForSetDrmHeader is then called before returning,
        // so decryption setup completes inside this call.
        mRendererJni.setDrmHeader(encryptionData);
        mRendererJni.waitForSetDrmHeader();
    }

    @Override
    public void configureOutputDisplay(@Nonnull final VideoRenderingSettings settings)
            throws PlaybackException {
        Preconditions.checkNotNull(settings, "settings");

        // The region for the chosen zoom level becomes both the current region and the
        // interpolator's starting point. It is then pushed to native code directly, without the
        // initialized check that setZoomLevel uses.
        VideoRegion videoRegion = mZoomCalculator.getVideoRegion(settings.mPlaybackZoomLevel);
        mVideoRegion = videoRegion;
        mRegionInterpolator.setInitialRegion(videoRegion);

        mRendererJni.setVideoRegion(mVideoRegion.getFromLeft(), mVideoRegion.getFromTop(), mVideoRegion.getWidth(), mVideoRegion.getHeight());
    }

    public void configureStreamHandlers(@Nonnull final VideoConfig videoConfig,
                                        @Nonnull final AudioConfig audioConfig)
            throws PlaybackException {
        // The zero-copy handlers replace the copy-based ones only when both the config flag and
        // the memory-store allowance hold.
        if (mMediaDefaultConfiguration.mIsOmxIlZeroMemCopyEnabled.getValue().booleanValue() &&
                mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed()) {
            // This is the difference in the two configurations:
            mAudioHandler = new NativeStreamHandlerWithZeroMemoryCopy(mPlaybackConfiguration);
            mVideoHandler = new NativeStreamHandlerWithZeroMemoryCopy(mPlaybackConfiguration);
        }

        DLog.logf("Initializing AudioStreamHandler with AudioConfig=%s", audioConfig);
        // Initialization follows the possible swap above, so the handlers that are initialized are
        // the ones later used by submitSample and the queries.
        mAudioHandler.initialize(SampleType.AUDIO_SAMPLE, new AudioTrackAdapter(), audioConfig, mRendererJni);

        DLog.logf("Initializing VideoStreamHandler with VideoConfig=%s", videoConfig);
        mVideoHandler.initialize(SampleType.VIDEO_SAMPLE, new VideoTrackAdapter(videoConfig.mFourCC), videoConfig, mRendererJni);

        mZoomCalculator.setVideoResolution(videoConfig.mInitialVideoResolution);
    }

    @Override
    public void dispose(final boolean canReuse) {
        // With reuse enabled and canReuse true nothing is torn down, so the native renderer and
        // the ownership permit are kept for the next session.
        if (!mPlaybackConfiguration.mRendererReuseEnabled.getValue().booleanValue() || !canReuse) {
            final CountDownLatch latch = new CountDownLatch(1);
            // Teardown runs on mExecutor while this thread waits on the latch; the finally block
            // counts down even when pausing throws.
            mExecutor.execute(() -> {
                try {
                    DLog.logf("Pausing native renderer");
                    if (mIsInitialized) {
                        mRendererJni.pauseRenderer();
                    }
                } catch (final PlaybackException ex) {
                    DLog.exceptionf(ex, "Pausing the native renderer");
                } finally {
                    // Handlers are flushed and the flag cleared only if initialized, but
                    // terminateRenderer runs in either case.
                    if (mIsInitialized) {
                        mAudioHandler.flush();
                        mVideoHandler.flush();
                        mIsInitialized = false;
                    }

                    DLog.logf("Terminating native renderer");
                    mRendererJni.terminateRenderer();
                    latch.countDown();
                }
            });

            try {
                // Waits at most the configured termination timeout. On timeout or interruption it
                // only logs and goes on to release ownership while the task may still be running.
                if (!latch.await(
                        mPlaybackConfiguration.mRendererTerminationTimeout.getValue().getTotalMilliseconds(),
                        TimeUnit.MILLISECONDS)) {
                    DLog.errorf("Renderer termination timed out.");
                }
            } catch (final InterruptedException ex) {
                DLog.errorf("Renderer termination interrupted.");
            }

            // Releasing only when this instance acquired the permit keeps the single permit from
            // being added twice by this path.
            if (mIsNativeOwnershipAcquired) {
                mIsNativeOwnershipAcquired = false;
                NativeRendererJniBase.releaseOwnership();
            }
        }
    }

    @Override
    public void flush() throws PlaybackException {
        DLog.logf("Flushing renderer");
        mAudioHandler.flush();
        mVideoHandler.flush();

        // Java-side handlers are flushed before the native renderer.
        mRendererJni.flushRenderer();

        // Re-arms timestamp seeding from the next submitted sample and clears the cached audio
        // presentation time.
        mIsFlushed.set(true);

        mCachedNextAudioPtsNanos = CACHED_NEXT_AUDIO_PTS_NANOS_UNSET;
    }

    @Override
    public int getBitrate(@Nonnull final SampleType sampleType) {
        return mPlaybackStatus.getBitrate(sampleType);
    }

    @Override
    public String getCodecInfo() {
        // Class.toString yields "class " followed by the concrete subclass's fully qualified name.
        return getClass().toString();
    }

    @Override
    public String getRendererDebugInfo() {
        return EMPTY_DEBUG_INFO;
    }

    @Override
    public long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException {
        // Returns 0 until initialize runs and again after dispose clears the flag.
        return mIsInitialized ? mPlaybackStatus.getLastRenderedTimeStampInNanos() : 0;
    }

    @Override
    public long getLastTimeStampPassedToRendererInNanos(
            @Nonnull final SampleType sampleType) {
        // Read from the Java-side handler, not from the native statistics buffer.
        return getHandler(sampleType).getLastSubmittedDecodeTimeInNanos();
    }

    @Nullable
    public RendererPerformanceEventListener getPerformanceListener() {
        return mPerformanceListener;
    }

    @Nonnull
    public List<Buffer> getRendererBufferStats() {
        if (mIsRendererBufferStatsEnabled) {
            // Negative values are clamped to 0, so a buffered time of -5 ms is reported as 0;
            // nanoseconds convert to milliseconds by truncation, e.g. 1,999,999 ns becomes 1 ms.
            final Buffer videoBuffer = new Buffer.Builder()
                    .type(Buffer.Type.Video)
                    .timeAvailable(TimeUnit.NANOSECONDS.toMillis(Math.max(getBufferedTimeInNanos(SampleType.VIDEO_SAMPLE), 0)))
                    .bytesAvailable(Math.max(mPlaybackStatus.getNumberOfBytesInQueue(SampleType.VIDEO_SAMPLE), 0L))
                    .bytesCapacity(Math.max(getHandler(SampleType.VIDEO_SAMPLE).getBufferSize(), 0))
                    .build();

            final Buffer audioBuffer = new Buffer.Builder()
                    .type(Buffer.Type.Audio)
                    .timeAvailable(TimeUnit.NANOSECONDS.toMillis(Math.max(getBufferedTimeInNanos(SampleType.AUDIO_SAMPLE), 0)))
                    .bytesAvailable(Math.max(mPlaybackStatus.getNumberOfBytesInQueue(SampleType.AUDIO_SAMPLE), 0L))
                    .bytesCapacity(Math.max(getHandler(SampleType.AUDIO_SAMPLE).getBufferSize(), 0))
                    .build();

            // Video is listed first, then audio.
            return ImmutableList.of(videoBuffer, audioBuffer);
        } else {
            return ImmutableList.of();
        }
    }

    @Nonnull
    @Override
    public RendererPerformanceData getRendererPerformanceData() {
        // Pairs the native video delivery FPS with the buffer stats, which are empty when stats
        // are disabled.
        return new RendererPerformanceData(
                mPlaybackStatus.getDeliveryFPS(SampleType.VIDEO_SAMPLE),
                getRendererBufferStats());
    }

    @Nullable
    @Override
    public SampleType getRequiredNextSampleType() {
        // Despite their names, these flags are true when the stream still has queue space.
        final boolean audioEnough = hasSpaceForMoreSamples(SampleType.AUDIO_SAMPLE);
        final boolean videoEnough = hasSpaceForMoreSamples(SampleType.VIDEO_SAMPLE);

        if (!audioEnough && !videoEnough) {
            // No space left for either type
            return null;
        } else if (!audioEnough) {
            // Only video has space left
            return SampleType.VIDEO_SAMPLE;
        } else if (!videoEnough) {
            // Only audio has space left
            return SampleType.AUDIO_SAMPLE;
        } else {
            // Both have space left; pick the one that is further behind
            final long lastAudioDecodeTime = mAudioHandler.getLastSubmittedDecodeTimeInNanos();
            final long lastVideoDecodeTime = mVideoHandler.getLastSubmittedDecodeTimeInNanos();

            // The stream with the lower last submitted decode time is lagging and is requested,
            // e.g. audio at 4 s and video at 5 s picks audio; equal times pick video.
            return (lastAudioDecodeTime < lastVideoDecodeTime) ? SampleType.AUDIO_SAMPLE : SampleType.VIDEO_SAMPLE;
        }
    }

    @Override
    @Nullable
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Override
    public boolean hasSpaceForMoreSamples(@Nonnull final SampleType sampleType) {
        final StreamHandlerBase handler = getHandler(sampleType);

        // A finished handler takes no more samples, however empty its queue is.
        if (handler.isDone()) {
            return false;
        }

        // Return true if currently-queued bytes < 75% full, else false.
        final long drmBytesInQueue = mPlaybackStatus.getNumberOfBytesInQueue(sampleType);
        // Example: 600 KB queued in an 800 KB buffer gives 0.75, which is not below the ratio, so
        // no space; 500 KB gives 0.625 and space. A buffer size of 0 gives infinity or NaN, and
        // both compare false.
        return (((double) drmBytesInQueue) / ((double) handler.getBufferSize())) < BUFFERING_FULLNESS_RATIO;
    }

    @Override
    public boolean haveStreamsReachedEnd() {
        return mPlaybackStatus.haveStreamsReachedEnd();
    }

    public int initialize(@Nonnegative final int audioSessionId,
                          @Nonnegative final int videoSessionId,
                          @Nonnull final String audioCodecMime,
                          @Nonnull final String videoCodecMime,
                          final boolean isSecure)
            throws PlaybackException {
        // Ownership is taken unless already both initialized and owning; if initialized without
        // ownership, checkState throws IllegalStateException. With the HydraConfig flag on, no
        // permit is taken.
        if (!mIsInitialized || !mIsNativeOwnershipAcquired) {
            if (!HydraConfig.SingletonHolder.INSTANCE.mIsHydraPlaybackEnabled.getValue().booleanValue()) {
                Preconditions.checkState(!mIsInitialized);
                // Blocks until the single permit is free, so a second renderer waits until the
                // first is disposed; the result is false if the thread is interrupted.
                mIsNativeOwnershipAcquired = NativeRendererJniBase.acquireOwnership();
            }
        }

        final int AudioCodecType = NativeCodecTypes.valueOf(audioCodecMime);
        final int VideoCodecType = NativeCodecTypes.valueOf(videoCodecMime);

        final int result = mRendererJni.createRenderer(audioSessionId, videoSessionId, AudioCodecType, VideoCodecType, isSecure);
        final ByteBuffer statisticsBuffer = mRendererJni.getStatisticsBuffer();
        // The status must be bound to the new renderer's statistics buffer before any queue or
        // timestamp query reads it.
        mPlaybackStatus.init(statisticsBuffer);
        // A fresh renderer re-arms timestamp seeding and clears the cached audio time, as flush
        // does.
        mIsFlushed.set(true);
        mIsInitialized = true;
        mCachedNextAudioPtsNanos = CACHED_NEXT_AUDIO_PTS_NANOS_UNSET;

        return result;
    }

    @Override
    public boolean isOutOfSamples() {
        // Out of samples if either stream falls below the continue threshold, regardless of queue
        // space, unlike needsMoreSamplesToContinuePlaying, which also requires room.
        final boolean audioOk = hasEnoughBufferedTime(SampleType.AUDIO_SAMPLE, mBufferedTimeRequiredToContinuePlaybackInNanoseconds);
        final boolean videoOk = hasEnoughBufferedTime(SampleType.VIDEO_SAMPLE, mBufferedTimeRequiredToContinuePlaybackInNanoseconds);
        return !audioOk || !videoOk;
    }

    @Override
    public boolean needsMoreSamplesToContinuePlaying() {
        return needsMoreSamples(mBufferedTimeRequiredToContinuePlaybackInNanoseconds);
    }

    @Override
    public boolean needsMoreSamplesToStartPlaying() {
        // Example: a 5 s start threshold with a 3 s look-ahead waits for only 3 s of buffered
        // content; the MAX_VALUE default keeps 5 s.
        final long clampedBufferTime = Math.min(mBufferedTimeRequiredToStartPlaybackInNanoseconds, mContentBufferLookAheadSize.mTimeNanoSeconds);
        return needsMoreSamples(clampedBufferTime);
    }

    private boolean hasEnoughBufferedTime(@Nonnull final SampleType sampleType,
                                          @Nonnegative final long bufferTimeInNanoseconds) {
        // Equality counts as enough, so a zero threshold is met whenever buffered time is
        // non-negative.
        return getBufferedTimeInNanos(sampleType) >= bufferTimeInNanoseconds;
    }

    /**
     * @param sampleType the sample type
     * @return Buffered Time for the sample held at native renderer. That is difference between
     *         last sample timestamp passed to the renderer and last sample timestamp rendered by the renderer.
     */
    private long getBufferedTimeInNanos(@Nonnull final SampleType sampleType) {
        // Subtracts the status timestamp from the handler's last submitted decode time;
        // submitSample seeds that status value from the first sample after a flush.
        return getHandler(sampleType).getLastSubmittedDecodeTimeInNanos() - mPlaybackStatus.getLastTimeStampPassedToRendererInNanos(sampleType);
    }

    @Override
    public void pause() throws PlaybackException {
        // Queue counts are read after pausing, only for the log line.
        mRendererJni.pauseRenderer();

        DLog.logf("Video renderer paused: queued audio samples = %s, video = %s",
                mPlaybackStatus.getNumberOfSamplesInQueue(SampleType.AUDIO_SAMPLE),
                mPlaybackStatus.getNumberOfSamplesInQueue(SampleType.VIDEO_SAMPLE));
    }

    @Override
    public void recreateAudioTrack() {
        // no-op
    }

    @Override
    public void recreateVideoTrack() {
        // no-op
    }

    @Override
    public void resume() throws PlaybackException {
        DLog.logf("Resuming renderer");
        mRendererJni.resumeRenderer();
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegion region) {
        // Before initialize the region is dropped with a warning; afterwards the interpolator
        // moves toward it with isFrozenFrame false.
        if (mIsInitialized) {
            mVideoRegion = region;
            mRegionInterpolator.setTarget(region, false);
        } else {
            DLog.warnf("Called before the native video renderer was initialized");
        }
    }

    @Override
    public void setVolume(final float v) {
        // no-op
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel,
                             final boolean isFrozenFrame) throws PlaybackException {
        if (mIsInitialized) {
            DLog.logf("Set zoom level to %s with ratio: %s", zoomLevel.mZoomLevel, zoomLevel.getZoomRatio());
            // The region is computed from the zoom level now, but it reaches native code only
            // through the interpolator's listener.
            VideoRegion videoRegion = mZoomCalculator.getVideoRegion(zoomLevel);

            DLog.logf("Updated video region to: %s", videoRegion.toString());

            mVideoRegion = videoRegion;
            mRegionInterpolator.setTarget(videoRegion, isFrozenFrame);
        } else {
            DLog.warnf("Called before the native video renderer was initialized");
        }
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sampleHolder)
            throws PlaybackException {
        final StreamHandlerBase handler = getHandler(sampleHolder.mType);
        // The handler receives the sample before the flush check, so seeding uses a sample that
        // has already been submitted.
        handler.submitSample(sampleHolder);

        if (mIsFlushed.compareAndSet(true, false)) {
            // Both streams are seeded with the same decode time whatever the sample type, e.g. a
            // first video sample at 10 s also sets audio's value to 10 s.
            mPlaybackStatus.setLastTimeStampPassedToRenderInNanos(SampleType.AUDIO_SAMPLE, sampleHolder.mDecodeTime);
            mPlaybackStatus.setLastTimeStampPassedToRenderInNanos(SampleType.VIDEO_SAMPLE, sampleHolder.mDecodeTime);
        }

        // Cache the first audio presentation timestamp submitted since the last reset.
        if (mCachedNextAudioPtsNanos == CACHED_NEXT_AUDIO_PTS_NANOS_UNSET
                && sampleHolder.mType == SampleType.AUDIO_SAMPLE) {
            mCachedNextAudioPtsNanos = sampleHolder.mPresentationTime;
        }
    }

    @Nonnull
    private StreamHandlerBase getHandler(@Nonnull final SampleType sampleType) {
        // Every type other than VIDEO_SAMPLE maps to the audio handler.
        return sampleType == SampleType.VIDEO_SAMPLE ? mVideoHandler : mAudioHandler;
    }

    /**
     * Region updates are ignored until initialize. A native failure is logged rather than
     * rethrown, because onVideoRegionChanged declares no checked exception.
     */
    private final VideoRegionInterpolator.VideoRegionChangeListener mRegionChangeListener = new VideoRegionInterpolator.VideoRegionChangeListener() {
        public void onVideoRegionChanged(@Nonnull final VideoRegion region) {
            if (mIsInitialized) {
                try {
                    mRendererJni.setVideoRegion(region.getFromLeft(), region.getFromTop(), region.getWidth(), region.getHeight());
                } catch (final PlaybackException ex) {
                    DLog.exceptionf(ex, "Failed to resize video surface from region changed callback: %s", region);
                }
            }
        }
    };
}
