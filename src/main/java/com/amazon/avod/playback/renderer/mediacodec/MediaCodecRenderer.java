/*
 * Plays one asset by pushing submitted audio and video samples through a buffered MediaSource and
 * a MediaPipeline per track, timed by a shared MediaClock whose time source comes from the audio
 * pipeline's renderer. configureCodecs must run first: it builds both tracks and, when both
 * pipelines are synchronous, a fixed list of feed and drain PipelineTasks that resume submits to
 * mExecutor and that loop until pause clears mIsRunning. configureOutputDisplay creates or
 * attaches the video surface, blocking on a latch until the surface callback fires, and may select
 * an upscaler for the video pipeline. Later surface changes go through StopVideoPipelineTask and
 * RestartVideoPipelineTask, which either move the video pipeline onto a dummy surface or
 * deactivate it while audio keeps playing. Errors from background work are parked in
 * mLastRendererException and rethrown by checkRendererError, and most state changes take mMutex.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.drm.DrmCryptoSession;
import com.amazon.avod.media.drm.DrmSession;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.SurfaceHandlingMode;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.avsync.RendererDebugTracker;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.pipeline.MediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.media.playback.pipeline.PipelineTaskType;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererCapabilities;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.playbackclient.displaymode.LayoutUpdater;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.upscaler.Upscaler;
import com.amazon.avod.upscaler.UpscalerConfig;
import com.amazon.avod.upscaler.UpscalerDeviceType;
import com.amazon.avod.upscaler.UpscalerDiagnostics;
import com.amazon.avod.upscaler.UpscalerStatistics;
import com.amazon.avod.upscaler.UpscalerStatus;
import com.amazon.avod.upscaler.UpscalerUtils;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.android.exoplayer2.video.DummySurface;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the {@link VideoRenderer} implementation based on {@link MediaCodec}.
 * <p>
 * The MediaCodecRenderer plays content by piping {@link SampleHolder} buffers to a single {@link MediaCodec}
 * for each of the two types of samples it handles: {@link SampleType#VIDEO_SAMPLE} and
 * {@link SampleType#AUDIO_SAMPLE}.
 */
public class MediaCodecRenderer implements VideoRenderer, VideoRegionInterpolator.VideoRegionChangeListener {

    /**
     * This maps the {@link SampleType} to the associated {@link MediaSource}
     * and {@link MediaPipeline}.
     */
    private final Map<SampleType, MediaTrackData> mTracks = Maps.newEnumMap(SampleType.class);

    /**
     * The {@link DrmSecurityLevel}s with which the upscaler can be used for encrypted content.
     */
    private final Set<DrmSecurityLevel> mUpscalerCompatibleDrmSecurityLevels =
            ImmutableSet.of(DrmSecurityLevel.LEVEL_3, DrmSecurityLevel.SL_150);

    /**
     * Not final: cleanupExistingSurface destroys it and replaces it with a fresh
     * AndroidVideoSurface, so code that posts work to it later, as setVideoRegion does, captures
     * the current instance first.
     */
    private AndroidVideoSurface mSurfaceCreator;
    /**
     * Shared with both pipelines; resume installs the audio renderer's time source and starts it,
     * while pause and flush reset its sync fields directly under its own mutex.
     */
    private final MediaClock mMediaClock;
    /**
     * Runs the PipelineTasks and is handed to every pipeline; each synchronous PipelineTask holds
     * a thread until pause, and dispose shuts this executor down.
     */
    private final ScheduledExecutorService mExecutor;
    private final ZoomCalculator mZoomCalculator;
    /**
     * Opens the crypto session in configureDecryption and supplies the DRM security level that
     * decides a secure dummy surface and upscaler eligibility.
     */
    private final DrmSession mDrmFramework;
    private final MediaFormatFactory mFormatFactory;
    private final BufferingMediaSourceAdapterFactory mBufferFactory;
    private final MediaPipelineFactory mPipelineFactory;
    /**
     * Buffered time both tracks need before start; needsMoreSamplesToStartPlaying caps it with
     * mContentBufferLookAheadSize.
     */
    private final TimeSpan mBufferedTimeRequiredToStart;
    /**
     * Buffered time per track below which isOutOfSamples and needsMoreSamplesToContinuePlaying
     * report a shortage.
     */
    private final TimeSpan mBufferedTimeRequiredToContinue;
    private final boolean mIsRendererBufferStatsEnabled;
    private final MediaSystemSharedContext mContext;
    /**
     * Takes effect only through the MediaPipelineContext, and only when playback is neither
     * tunneled nor in asynchronous mode.
     */
    private final boolean mIsAudioStallingOptimizationEnabled;
    private final boolean mIsAsnycModeEnabled;
    /**
     * Sleep between iterations of each PipelineTask loop; the constructor rejects zero or negative
     * values.
     */
    private final int mTickIntervalMillis;
    /**
     * Longest time createNewSurfaceAndInitializeUpscaler waits for the surface creation callback
     * before failing.
     */
    private final TimeSpan mSurfaceCreationTimeout;
    /**
     * When set, a layout listener on the parent view recomputes the video region whenever the
     * parent is laid out again.
     */
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;
    private final TunneledPlaybackEvaluator mTunneledPlaybackEvaluator;
    private final MediaCodecDeviceCapabilityDetector mCapabilityDetector;
    private final UpscalerUtils mUpscalerUtils;
    private final PlaybackPmetMetricReporter mPmetMetricReporter;
    /**
     * When set, each getRendererPerformanceData call adds mNumSimulatedFrameDrops to the reported
     * dropped-frame total.
     */
    private final boolean mIsFrameDropSimulationEnabled;
    private final int mNumSimulatedFrameDrops;
    /**
     * Together with mIsVideoTrackRecreationEnabled, gates every surface swap: restart and stop
     * tasks and the mid-flight listener paths do nothing without both.
     */
    private final boolean mIsVideoSurfaceHotSwapSupported;
    /**
     * Lets StopVideoPipelineTask start the video buffer consumer so audio keeps playing while no
     * video surface exists.
     */
    private final boolean mIsBackgroundAudioPlaybackSupported;
    /**
     * Allows a placeholder surface so a lost video surface can be replaced without tearing down
     * the video pipeline.
     */
    private final boolean mIsDummyVideoSurfaceEnabled;
    /**
     * Chooses whether restart and stop tasks run on mSurfaceCallbackExecutor or inline on the
     * calling thread.
     */
    private final boolean mUseBackgroundThreadForSurfaceCallbacks;
    /**
     * First gate in getUpscalerInstance; when false no upscaler is ever returned.
     */
    private final boolean mIsUpscalerEnabled;
    private final boolean mIsUpscalerEnabledForLiveContentOnly;
    /**
     * Content whose maximum frame rate exceeds this value gets no upscaler; equal values pass.
     */
    private final float mMaxFrameRateSupportedByUpscaler;
    /**
     * Built once in the constructor from the hot swap and background audio flags, so later config
     * changes do not alter it.
     */
    private final RendererCapabilities mRendererCapabilities;
    /**
     * Holds the current output surface, or null when none exists; the SurfaceCreationListener
     * writes it from the surface callback, and resume reads it when configuring the video
     * pipeline.
     */
    private final AtomicReference<Surface> mSurfaceReference;
    /**
     * Single-threaded, so restart and stop tasks submitted here run one at a time in submission
     * order; its core thread expires after one idle second.
     */
    private final ScheduledExecutorService mSurfaceCallbackExecutor;
    /**
     * Receives the upscaler statistics JSON in reportUpscalerStatistics.
     */
    private final AloysiusReportingExtensions mRex;

    /**
     * Builds the loop tasks in the order resume submits them: audio drain, audio feed, video feed,
     * then video drain only when playback is not tunneled, giving three tasks when tunneled and
     * four otherwise.
     */
    public ImmutableList<PipelineTask> constructMediaPipelineTasks(
            final MediaPipeline videoPipeline, final MediaPipeline audioPipeline,
            final boolean isTunneledPlayback) {
        //Audio pipeline is the master
        final ImmutableList.Builder<PipelineTask> pipelineTasks =
                ImmutableList.builder();
        pipelineTasks.add(new PipelineTask(audioPipeline, PipelineTaskType.DRAIN));
        pipelineTasks.add(new PipelineTask(audioPipeline, PipelineTaskType.FEED));
        pipelineTasks.add(new PipelineTask(videoPipeline, PipelineTaskType.FEED));
        if (isTunneledPlayback) {
            DLog.logf("TunnelMode has 3 pipelineTasks: audioFeed, audioDrain, videoFeed");
        } else {
            pipelineTasks.add(new PipelineTask(videoPipeline, PipelineTaskType.DRAIN));
        }
        return pipelineTasks.build();
    }

    /**
     * One feed or drain step of one pipeline, run repeatedly on an executor thread; resume groups
     * the futures by sample type so pause and StopVideoPipelineTask can wait for them to finish.
     */
    public final class PipelineTask implements Callable<Void> {
        private final MediaPipeline mMediaPipeline;
        private final PipelineTaskType mPipelineTaskType;

        public PipelineTask(final MediaPipeline mediaPipeline,
                final PipelineTaskType pipelineTaskType) {
            Preconditions.checkNotNull(mediaPipeline, "mediaPipeline");
            mMediaPipeline = mediaPipeline;
            Preconditions.checkNotNull(pipelineTaskType, "pipelineTaskType");
            mPipelineTaskType = pipelineTaskType;
        }

        /**
         * Key under which resume stores this task's future in mPipelineTaskFuturesMap.
         */
        public SampleType getSampleType() {
            return mMediaPipeline.mIsAudioPipeline ? SampleType.AUDIO_SAMPLE :
                    SampleType.VIDEO_SAMPLE;
        }

        /**
         * Built from the track letter and the task type's toString; for an audio pipeline and a
         * type printing DRAIN it yields MCR:A:DRAIN.
         */
        public String getTaskName() {
            return String.format("MCR:%s:%s", mMediaPipeline.mIsAudioPipeline ? "A" : "V",
                    mPipelineTaskType.toString());
        }

        @Override
        public Void call() {
            // Renames the pooled executor thread; the name stays on that thread after the task
            // returns until another task renames it.
            Thread.currentThread().setName(getTaskName());
            // Both flags are volatile and checked before each step: pause clears mIsRunning to end
            // every task, while StopVideoPipelineTask sets mIsVideoPipelineInactive to end only
            // video tasks, since audio tasks ignore it.
            while (mIsRunning  && (mMediaPipeline.mIsAudioPipeline || !mIsVideoPipelineInactive)) {
                try {
                    mMediaPipeline.executePipelineTask(mPipelineTaskType);
                    // Paces the loop; with a 10 ms tick a task runs at most about one hundred
                    // steps a second, fewer when the step itself takes time.
                    Thread.sleep(mTickIntervalMillis);
                } catch (final PlaybackException ex) {
                    // Parks the error for checkRendererError on the control thread and ends this
                    // task; it is not resubmitted until the next resume.
                    mLastRendererException = ex;
                    break;
                } catch (final InterruptedException ex) {
                    // The loop carries on after an interrupt; it ends only through the flags or a
                    // PlaybackException.
                    DLog.warnf("PipelineTask: %s interrupted: %s", getTaskName(), ex);
                }
            }
            return null;
        }
    }

    /**
     * Drops buffered video samples while the video pipeline is inactive so that audio can keep playing.
     */
    private final Runnable mVideoBufferConsumer;

    /**
     * This class wraps the current {@link MediaTrackData}
     */
    public static final class MediaTrackData {
        /**
         * Queue of submitted samples for this track; the pipeline reads from it, and the video
         * buffer consumer drops from it while video is inactive.
         */
        private final MediaSource mBuffer;
        /**
         * Format used to configure the pipeline in resume and again when a recreated surface is
         * handed to the video pipeline.
         */
        private final MediaFormat mFormat;
        private final MediaPipeline mPipeline;

        /**
         * Stores its arguments without null checks; configureCodecs always passes non-null values
         * built just before.
         */
        public MediaTrackData(final MediaFormat format, final MediaSource buffer, final MediaPipeline pipeline) {
            mBuffer = buffer;
            mFormat = format;
            mPipeline = pipeline;
        }
    }

    /**
     * configureCodecs puts an empty list for every SampleType; resume clears and refills the lists
     * with fresh futures, so they hold only the tasks of the latest run.
     */
    private final Map<SampleType, List<Future<Void>>> mPipelineTaskFuturesMap =
            Maps.newEnumMap(SampleType.class);

    /**
     * Guards configuration, pause, resume, flush, dispose and the surface tasks; Java monitors are
     * reentrant, so dispose can call pause and the inline surface tasks can run while the lock is
     * held.
     */
    private final Object mMutex = new Object();
    /**
     * Holds the latest upscaler status from getUpscalerInstance and, once an upscaler exists, its
     * statistics for performance data.
     */
    private final UpscalerDiagnostics mUpscalerDiagnostics = new UpscalerDiagnostics();

    /**
     * Starts as the calculator's screen region and changes through onVideoRegionChanged and
     * setVideoRegion.
     */
    private VideoRegion mVideoRegion;
    private PlaybackZoomLevel mCurrentZoomLevel;
    /**
     * MAX_VALUE keeps Math.min in needsMoreSamplesToStartPlaying on the start threshold until
     * configureCodecs sets a real look-ahead size.
     */
    private TimeSpan mContentBufferLookAheadSize = TimeSpan.MAX_VALUE;
    /**
     * Stays null for clear content; passed to pipeline configure calls and released in dispose.
     */
    private DrmCryptoSession mDrmCryptoSession = null;
    /**
     * Handle of the periodic video buffer consumer, cancelled with interruption when the video
     * pipeline is restarted.
     */
    private ScheduledFuture mVideoBufferConsumerFuture;
    private VideoRegionUpdater mVideoRegionUpdater;
    private ViewGroup mParentViewGroup;
    /**
     * Null when getUpscalerInstance rejected the content or device; only the video pipeline is
     * configured with it.
     */
    private Upscaler mUpscaler;
    private boolean mIsVideoTrackRecreationEnabled;
    /**
     * Written by pipeline task threads and surface tasks and read by checkRendererError, hence
     * volatile; RestartVideoPipelineTask also places a deliberate RENDERER_VIDEO_SURFACE_RECREATED
     * error here carrying the position to seek to.
     */
    private volatile PlaybackException mLastRendererException;
    private int mSimulatedDroppedFrameAccumulatedCount = 0;
    /**
     * Media time saved by pause, reported by getLastRenderedTimeStampInNanos while not running and
     * used as the last fallback for the restart position.
     */
    private long mCachedLastMediaTimeUs = 0;
    /**
     * Set only when both pipelines are synchronous; resume reads it only under that same
     * condition.
     */
    private ImmutableList<PipelineTask> mPipelineTasks;
    /**
     * Null before configureCodecs, which makes getRendererDebugInfo return an empty string.
     */
    private MediaPipelineContext mMediaPipelineContext;
    /**
     * Read by pipeline task threads and the buffer consumer on other threads, so writes must be
     * visible without the mutex.
     */
    private volatile boolean mIsRunning = false;
    private volatile boolean mIsHdrEnabled = false;
    /**
     * Set by dispose before the surface is destroyed; surface tasks, listener callbacks and the
     * buffer consumer all check it and stop.
     */
    private boolean mIsDisposed = false;
    private boolean mIsEncrypted;
    private boolean mIsTunneledPlayback;
    /**
     * True while the video pipeline has no surface and no dummy fallback: video tasks exit, video
     * bitrate and performance data read as empty, and end of stream is judged by audio alone.
     */
    private volatile boolean mIsVideoPipelineInactive = false;
    private ScheduledExecutorService mVideoBufferConsumerExecutor;
    /**
     * Duration of the first submitted video sample in milliseconds, null until one arrives; it is
     * the period of the video buffer consumer.
     */
    private Long mVideoSampleDurationMillis = null;
    /**
     * Placeholder output for the video decoder, created at most once per renderer and released in
     * dispose.
     */
    private Surface mDummySurface = null;
    /**
     * Once true, later configureOutputDisplay calls hand the new surface to the video pipeline;
     * resetOutputDisplayConfigured clears it.
     */
    private boolean mIsOutputDisplayConfiguredOnce = false;
    /**
     * Kept so resume can apply the gain to a freshly configured audio pipeline.
     */
    private float mVolumeGain = 1.0f;
    /**
     * Saved for the upscaler checks and the maximum frame rate passed to the upscaler during
     * surface creation.
     */
    private VideoConfig mVideoConfig;

    /**
     * Whether the {@link MediaClock} is paused on {@link #pause()} even when the renderer is not running.
     */
    private boolean mShouldAlwaysPauseMediaClock;

    /**
     * Convenience constructor that reads every threshold and feature flag from the playback and
     * media configuration singletons, building the executor through createExecutor.
     */
    public MediaCodecRenderer(@Nonnull final MediaSystemSharedContext context,
            @Nonnull final DrmFramework drmFramework,
            @Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector) {
        this(new AndroidVideoSurface(context.getAppContext()),
                new MediaClock(),
                createExecutor(MediaDefaultConfiguration.INSTANCE),
                new ZoomCalculator(context.getDeviceConfiguration()),
                CastUtils.castTo(drmFramework, DrmSession.class),
                new MediaFormatFactory(capabilityDetector),
                BufferingMediaSourceAdapterFactory.getInstance(),
                MediaPipelineFactory.getInstance(),
                TimeSpan.fromMilliseconds(
                        PlaybackConfig.INSTANCE.mNativeBufferRequiredForStartPlaybackInMs.getValue().intValue()),
                TimeSpan.fromMilliseconds(
                        PlaybackConfig.INSTANCE.mNativeBufferRequiredForContinueInMs.getValue().intValue()),
                PlaybackConfig.INSTANCE.mIsRendererBufferStatsEnabled.getValue().booleanValue(),
                context,
                MediaDefaultConfiguration.INSTANCE.mIsAudioStallingOptimizationEnabled.getValue().booleanValue(),
                MediaDefaultConfiguration.INSTANCE,
                PlaybackConfig.INSTANCE.mSurfaceCreationTimeout.getValue(),
                new TunneledPlaybackEvaluator(capabilityDetector, DeviceResources.Holder.INSTANCE),
                capabilityDetector,
                UpscalerUtils.getInstance(),
                PlaybackPmetMetricReporter.SingletonHolder.INSTANCE,
                MediaDefaultConfiguration.INSTANCE.mIsFrameDropSimulationEnabled.getValue().booleanValue(),
                MediaDefaultConfiguration.INSTANCE.getNumSimulatedFrameDrops(),
                MediaDefaultConfiguration.INSTANCE.mIsVideoSurfaceHotSwapSupported.getValue().booleanValue(),
                MediaDefaultConfiguration.INSTANCE.mIsBackgroundAudioPlaybackSupported.getValue().booleanValue(),
                MediaDefaultConfiguration.INSTANCE.mIsDummySurfaceEnabled.getValue().booleanValue(),
                MediaDefaultConfiguration.INSTANCE.mUseBackgroundThreadForSurfaceCallbacks.getValue().booleanValue(),
                UpscalerConfig.getInstance().isUpscalerEnabled(),
                UpscalerConfig.getInstance().isUpscalerEnabledForLiveContentOnly(),
                UpscalerConfig.getInstance().getMaxFrameRateSupportedByUpscaler(),
                AloysiusReportingExtensions.SingletonHolder.INSTANCE);
    }

    /**
     * Main constructor; it validates dependencies and builds the surface callback executor and the
     * video buffer consumer, but creates no pipelines until configureCodecs.
     */
    public MediaCodecRenderer(@Nonnull final AndroidVideoSurface surfaceCreator,
            @Nonnull final MediaClock mediaClock,
            @Nonnull final ScheduledExecutorService executor,
            @Nonnull final ZoomCalculator zoomCalculator,
            @Nonnull final DrmSession drmFramework,
            @Nonnull final MediaFormatFactory mediaFormatFactory,
            @Nonnull final BufferingMediaSourceAdapterFactory bufferFactory,
            @Nonnull final MediaPipelineFactory pipelineFactory,
            @Nonnull final TimeSpan timeRequiredToStart,
            @Nonnull final TimeSpan timeRequiredToContinue,
            final boolean isRendererBufferStatsEnabled,
            @Nonnull final MediaSystemSharedContext context,
            final boolean isAudioStallingOptimizationEnabled,
            @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration,
            @Nonnull final TimeSpan surfaceCreationTimeout,
            @Nonnull final TunneledPlaybackEvaluator tunneledPlaybackEvaluator,
            @Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector,
            @Nonnull final UpscalerUtils upscalerUtils,
            @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter,
            final boolean isFrameDropSimulationEnabled,
            final int numSimulatedFrameDrops,
            final boolean isVideoSurfaceHotSwapSupported,
            final boolean isBackgroundAudioPlaybackSupported,
            final boolean isDummyVideoSurfaceEnabled,
            final boolean useBackgroundThreadForSurfaceCallbacks,
            final boolean isUpscalerEnabled,
            final boolean isUpscalerEnabledForLiveContentOnly,
            final float maxFrameRateSupportedByUpscaler,
            @Nonnull final AloysiusReportingExtensions rex) {
        Preconditions.checkNotNull(surfaceCreator, "surfaceCreator");
        mSurfaceCreator = surfaceCreator;
        Preconditions.checkNotNull(mediaClock, "mediaClock");
        mMediaClock = mediaClock;
        Preconditions.checkNotNull(executor, "executor");
        mExecutor = executor;
        Preconditions.checkNotNull(zoomCalculator, "zoomCalculator");
        mZoomCalculator = zoomCalculator;
        Preconditions.checkNotNull(drmFramework, "drmFramework");
        mDrmFramework = drmFramework;
        Preconditions.checkNotNull(mediaFormatFactory, "mediaFormatFactory");
        mFormatFactory = mediaFormatFactory;
        Preconditions.checkNotNull(bufferFactory, "bufferFactory");
        mBufferFactory = bufferFactory;
        Preconditions.checkNotNull(pipelineFactory, "pipelineFactory");
        mPipelineFactory = pipelineFactory;
        Preconditions.checkNotNull(timeRequiredToStart, "timeRequiredToStart");
        mBufferedTimeRequiredToStart = timeRequiredToStart;
        Preconditions.checkNotNull(timeRequiredToContinue, "timeRequiredToContinue");
        mBufferedTimeRequiredToContinue = timeRequiredToContinue;
        mIsRendererBufferStatsEnabled = isRendererBufferStatsEnabled;
        Preconditions.checkNotNull(context, "context");
        mContext = context;
        mIsAudioStallingOptimizationEnabled = isAudioStallingOptimizationEnabled;
        Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        // Tick must be positive because it is the sleep length of every pipeline loop; a bad value
        // fails here with IllegalStateException.
        Preconditions.checkState(mediaDefaultConfiguration.getTickIntervalMillis() > 0,
                "Tick interval cannot be non positive");
        mTickIntervalMillis = mediaDefaultConfiguration.getTickIntervalMillis();
        // Asynchronous mode is read from the configuration object rather than passed in, and
        // decides pipeline task construction and the audio stalling optimization.
        mIsAsnycModeEnabled = mediaDefaultConfiguration.mIsAsynchronousModeEnabled.getValue().booleanValue();
        mVideoRegion = zoomCalculator.mScreenVideoRegion;
        mCurrentZoomLevel = PlaybackZoomLevel.NATIVE;
        Preconditions.checkNotNull(surfaceCreationTimeout, "surfaceCreationTimeout");
        mSurfaceCreationTimeout = surfaceCreationTimeout;
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();
        Preconditions.checkNotNull(tunneledPlaybackEvaluator, "tunneledPlaybackEvaluator");
        mTunneledPlaybackEvaluator = tunneledPlaybackEvaluator;
        Preconditions.checkNotNull(capabilityDetector, "capabilityDetector");
        mCapabilityDetector = capabilityDetector;
        Preconditions.checkNotNull(upscalerUtils, "upscalerUtils");
        mUpscalerUtils = upscalerUtils;
        Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        mPmetMetricReporter = playbackPmetMetricReporter;
        mIsFrameDropSimulationEnabled = isFrameDropSimulationEnabled;
        mNumSimulatedFrameDrops = numSimulatedFrameDrops;
        mIsVideoSurfaceHotSwapSupported = isVideoSurfaceHotSwapSupported;
        mIsBackgroundAudioPlaybackSupported = isBackgroundAudioPlaybackSupported;
        mIsDummyVideoSurfaceEnabled = isDummyVideoSurfaceEnabled;
        mUseBackgroundThreadForSurfaceCallbacks = useBackgroundThreadForSurfaceCallbacks;
        mIsUpscalerEnabled = isUpscalerEnabled;
        mIsUpscalerEnabledForLiveContentOnly = isUpscalerEnabledForLiveContentOnly;
        mMaxFrameRateSupportedByUpscaler = maxFrameRateSupportedByUpscaler;
        mRendererCapabilities = new RendererCapabilities(true, isVideoSurfaceHotSwapSupported,
                isBackgroundAudioPlaybackSupported, true);
        mSurfaceReference = new AtomicReference<>(null);

        // One thread is enough because restart and stop tasks must run one after another and each
        // takes mMutex anyway.
        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(SurfaceCreationListener.class);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
        builder.withFixedThreadPoolSize(1);
        builder.allowCoreThreadExpiry(1, TimeUnit.SECONDS);
        mSurfaceCallbackExecutor = builder.build();

        // Each run drops at most one buffered video sample, keeping the video source from filling
        // up while only audio plays; after dispose it shuts down its own executor and clears the
        // field instead.
        mVideoBufferConsumer = () -> {
            if (mIsDisposed) {
                mVideoBufferConsumerExecutor.shutdown();
                // null out the reference so that the executor can be GCed.
                mVideoBufferConsumerExecutor = null;
                return;
            }
            MediaTrackData videoTrackData = mTracks.get(SampleType.VIDEO_SAMPLE);
            // Drops only while video is inactive and playback is running, and only when a sample
            // is queued, so paused playback keeps its buffered video.
            if (mIsVideoPipelineInactive && mIsRunning && videoTrackData != null
                    && videoTrackData.mBuffer.hasNext()) {
                videoTrackData.mBuffer.advance();
            }
        };

        // Lets pause freeze and cache the clock time even when the renderer was never resumed.
        mShouldAlwaysPauseMediaClock = mediaDefaultConfiguration.mShouldAlwaysPauseMediaClock.getValue().booleanValue();
        Preconditions.checkNotNull(rex, "rex");
        mRex = rex;
    }

    /**
     * Asynchronous pipelines report errors through checkPipelineError, while synchronous ones
     * surface them through mLastRendererException set by PipelineTask; the first check is skipped
     * when no tracks exist.
     */
    @Override
    public void checkRendererError(final boolean isPending) throws MediaException {

        if (!mTracks.isEmpty() && !arePipelinesSynchronous()) {
            mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.checkPipelineError();
            mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.checkPipelineError();
        }

        if (mLastRendererException != null) {
            // The stored exception is not cleared here, so every later call throws it again until
            // initialize, recreateAudioTrack or recreateVideoTrack resets the field.
            throw mLastRendererException;
        }
    }

    /**
     * Builds formats, sources and pipelines for both tracks and decides tunneling; it must run
     * before resume, which configures and starts what is created here, and it returns 1.
     */
    @Override
    public int configureCodecs(@Nonnull final VideoConfig videoConfig,
            @Nonnull final AudioConfig audioConfig,
            final boolean isEncrypted,
            @Nonnull final TimeSpan contentBufferLookAheadSize) throws PlaybackException
    {
        Preconditions.checkNotNull(contentBufferLookAheadSize, "mContentBufferLookAheadSize");
        mContentBufferLookAheadSize = contentBufferLookAheadSize;

        Preconditions.checkNotNull(videoConfig, "videoConfig");
        mVideoConfig = videoConfig;
        mIsEncrypted = isEncrypted;
        mIsHdrEnabled = videoConfig.mIsHdrEnabled;
        // The factory turns the configs into MediaCodec formats that also feed the tunneling
        // decision and source construction.
        final MediaFormat videoFormat = mFormatFactory.newVideoFormat(videoConfig);
        final MediaFormat audioFormat = mFormatFactory.newAudioFormat(audioConfig);

        // Tunneled playback is evaluated once for the current asset.
        mIsTunneledPlayback =
                mTunneledPlaybackEvaluator.evaluateTunneledPlaybackCapability(videoConfig, videoFormat);
        // Determines whether the audio track header should be left out as a standalone sample.
        final boolean skipAudioTrackHeaderMetaDataSampleFromSource =
                mTunneledPlaybackEvaluator.shouldSkipSendingAudioTrackHeaderAsStandaloneSample(mIsTunneledPlayback, audioFormat);

        // Initialize buffers, decoders and renderers for their underlying samples.
        final MediaSource videoMediaSource = mBufferFactory.newMediaSource(videoFormat, false,
                new VideoTrackAdapter(videoConfig.mFourCC));

        // The optimization flag is true only when all three hold; tunneled playback or
        // asynchronous mode turns it off whatever the config says.
        mMediaPipelineContext = new MediaPipelineContext(
                !mIsTunneledPlayback &&
                        !mIsAsnycModeEnabled &&
                        mIsAudioStallingOptimizationEnabled
        );

        // Stays null unless tunneled; a failed generation also leaves it null, and both pipelines
        // receive that same value.
        Integer audioSessionId = null;
        if (mIsTunneledPlayback)  {
            audioSessionId = generateAudioSessionId();
        }

        // Both pipeline calls share the clock, context and executor and differ only in their
        // source and boolean argument, so the two tracks stay tied to one timeline.
        final MediaPipeline videoPipeline = mPipelineFactory.newMediaPipeline(videoMediaSource,
                mContext, mMediaClock, mMediaPipelineContext, mSurfaceCreator, false, videoConfig,
                audioSessionId, mExecutor, mIsAsnycModeEnabled, mCapabilityDetector, mZoomCalculator);
        mTracks.put(SampleType.VIDEO_SAMPLE, new MediaTrackData(videoFormat, videoMediaSource, videoPipeline));

        final MediaSource audioMediaSource = mBufferFactory.newMediaSource(audioFormat,
                skipAudioTrackHeaderMetaDataSampleFromSource, new AudioTrackAdapter());
        final MediaPipeline audioPipeline = mPipelineFactory.newMediaPipeline(audioMediaSource,
                mContext, mMediaClock, mMediaPipelineContext, mSurfaceCreator, true, videoConfig,
                audioSessionId, mExecutor, mIsAsnycModeEnabled, mCapabilityDetector, mZoomCalculator);
        mTracks.put(SampleType.AUDIO_SAMPLE, new MediaTrackData(audioFormat, audioMediaSource, audioPipeline));

        // Fills an entry for every SampleType value so resume and pause can look up any task's
        // list without null checks.
        for (final SampleType sampleType : SampleType.values()) {
            mPipelineTaskFuturesMap.put(sampleType, new ArrayList<>());
        }

        // Tasks exist only when both pipelines are synchronous; asynchronous pipelines drive
        // themselves.
        if (arePipelinesSynchronous()) {
            mPipelineTasks =
                    constructMediaPipelineTasks(videoPipeline, audioPipeline, mIsTunneledPlayback);
        }

        // Gives the zoom calculator the initial resolution so video regions computed later match
        // the content.
        mZoomCalculator.setVideoResolution(videoConfig.mInitialVideoResolution);

        return 1;
    }

    @Override
    public void configureDecryption(@Nullable final byte[] encryptionInitData,
            @Nullable final byte[] encryptionSharedKey,
            @Nonnull final byte[] key, @Nonnull final String keyId,
            @Nonnull final DrmScheme drmScheme) throws PlaybackException
    {
        // Even though the parameter is annotated nullable, a null value stops here with
        // NullPointerException before any session opens.
        Preconditions.checkNotNull(encryptionInitData, "encryptionInitData");
        try {
            // The session is used by the next resume and by surface recreation, and released in
            // dispose.
            mDrmCryptoSession =
                    mDrmFramework.openDrmCryptoSession(encryptionInitData, encryptionSharedKey,
                            key, keyId, drmScheme);
        } catch (final DrmLicensingException ex) {
            throw new PlaybackException(ex);
        }
    }

    @Override
    public void addListener(final RendererPerformanceEventListener listener) {
    }

    /**
     * Sets up the output surface according to the surface handling mode of the settings. When a surface
     * was configured before, the video pipeline is restarted with the new surface.
     */
    @SuppressWarnings("checkstyle:BooleanExpressionComplexity")
    @Override
    public void configureOutputDisplay(@Nonnull final VideoRenderingSettings settings) throws PlaybackException {
        synchronized (mMutex) {
            Preconditions.checkNotNull(settings, "settings");

            // Stored before any surface work because stopVideoPipeline and
            // restartVideoPipelineWithNewSurface, called below, read it.
            mIsVideoTrackRecreationEnabled = settings.mIsVideoTrackRecreationEnabled;
            mVolumeGain = settings.getVolumeGain();

            // Created before the old surface is torn down so StopVideoPipelineTask can move the
            // video decoder onto it instead of deactivating video.
            createDummySurface();

            final SurfaceHandlingMode mode = validateSurfaceHandlingMode(settings.mSurfaceHandlingMode);
            // True when an old surface was torn down, and in AUDIO_ONLY mode even when none
            // existed.
            boolean isSurfacePreviouslyConfigured = cleanupExistingSurface(mode);

            switch (mode) {
                case CREATE:
                    createNewSurfaceAndInitializeUpscaler(settings);
                    // On the first configuration resume configures the pipeline with this surface;
                    // only a repeat configuration must hand the new surface to the running video
                    // pipeline.
                    if (isSurfacePreviouslyConfigured || mIsOutputDisplayConfiguredOnce) {
                        restartVideoPipelineWithNewSurface(mSurfaceReference.get());
                    }
                    break;
                case ATTACH:
                    // Throws NullPointerException for a missing surface and PlaybackException for
                    // an invalid one before anything is stored.
                    final Surface surface = validateExternallyProvidedSurface(settings.mSurface);
                    mSurfaceReference.set(surface);
                    if (isSurfacePreviouslyConfigured || mIsOutputDisplayConfiguredOnce) {
                        restartVideoPipelineWithNewSurface(mSurfaceReference.get());
                    }
                    break;
                case AUDIO_ONLY:
                    // No surface is needed
                    break;
                default:
                    throw new PlaybackException(String.format(Locale.US, "Unknown surface handling mode %s", mode));
            }

            // Set even in AUDIO_ONLY mode, so a later CREATE or ATTACH configuration restarts the
            // video pipeline with its surface.
            mIsOutputDisplayConfiguredOnce = true;
        }
    }

    private SurfaceHandlingMode validateSurfaceHandlingMode(@Nonnull final SurfaceHandlingMode mode) {
        return Preconditions.checkNotNull(mode, "mode");
    }

    /**
     * Each synchronous PipelineTask holds a pool thread until pause, and non-tunneled playback
     * submits four of them, so the synchronous pool size of 4 lets all run at once; asynchronous
     * mode gets 7 threads.
     */
    @Nonnull
    private static ScheduledThreadPoolExecutor createExecutor(
            @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration)
    {
        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(MediaCodecRenderer.class);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
        final int initialThreadCount;
        if (mediaDefaultConfiguration.mIsAsynchronousModeEnabled.getValue().booleanValue()) {
            initialThreadCount = 7;
        } else {
            initialThreadCount = 4;
        }
        builder.withFixedThreadPoolSize(initialThreadCount);

        final int threadPriority = 10;
        Preconditions.checkArgument(threadPriority > 0, "threadPriority <=0 (%s)", threadPriority);
        builder.mThreadPriority = threadPriority;
        builder.allowCoreThreadExpiry(100, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /**
     * False with no tracks, including after dispose clears them; when tracks exist, both audio and
     * video entries are expected, since either lookup would otherwise throw.
     */
    private boolean arePipelinesSynchronous() {
        return !mTracks.isEmpty() &&
                !mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.isAsynchronous() &&
                !mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.isAsynchronous();
    }

    /**
     * Tears down the current surface so that a new one can be set up.
     *
     * @return whether a cleanup took place
     */
    private boolean cleanupExistingSurface(final SurfaceHandlingMode mode) {
        // Stops the video pipeline and destroys the old surface view so a new one can be created
        // or attached.
        synchronized (mMutex) {
            // Nothing to clean up unless a surface exists or audio-only mode is requested
            if (mode != SurfaceHandlingMode.AUDIO_ONLY && mSurfaceReference.get() == null) {
                return false;
            }
            // Runs before the surface is destroyed so the pipeline is moved to the dummy surface
            // or deactivated while the old surface still exists, at least when the stop task runs
            // inline.
            stopVideoPipeline();
            // Detach the previous creation listener before destroying the surface
            mSurfaceCreator.mCreationListener = null;
            mSurfaceCreator.destroy();
            mSurfaceReference.set(null);
            // Use a fresh surface creator for the next surface
            mSurfaceCreator = new AndroidVideoSurface(mContext.getAppContext());
            return true;
        }
    }

    /**
     * Creates the placeholder once; under DRM level 1 it asks for a secure surface. On failure the
     * field stays null and later surface losses deactivate video instead.
     */
    private void createDummySurface() {
        synchronized (mMutex) {
            if (mIsDummyVideoSurfaceEnabled && mDummySurface == null) {
                try {
                    final Stopwatch started = Stopwatch.createStarted();
                    mDummySurface = DummySurface.newInstanceV17(mContext.getAppContext(),
                            mDrmFramework.getDrmSecurityLevel() == DrmSecurityLevel.LEVEL_1);
                    DLog.logf("MediaCodecRenderer created dummy surface %s took %s ms",
                            mDummySurface,
                            started.elapsed(TimeUnit.MILLISECONDS));
                } catch (final Exception ex) {
                    DLog.errorf("MediaCodecRenderer failed to create dummy surface %s", ex);
                }
            }
        }
    }

    /**
     * Creates a new surface view under the parent view, waits for it, then optionally initializes
     * the upscaler and applies the current zoom level; the caller holds mMutex throughout.
     */
    private void createNewSurfaceAndInitializeUpscaler(
            @Nonnull final VideoRenderingSettings videoRenderingSettings) throws PlaybackException {
        synchronized (mMutex) {
            Preconditions.checkState(videoRenderingSettings.mSurfaceHandlingMode == SurfaceHandlingMode.CREATE,
                                     "Only CREATE mode can be be used to create a surface");
            mParentViewGroup = Preconditions.checkNotNull(
                        videoRenderingSettings.getParentView(), "Nonnull parentView must be provided in CREATE mode");

            // Only the dynamic resize mode installs a layout listener; it is removed in dispose.
            if (mIsDynamicVideoSurfaceResizeEnabled) {
                mZoomCalculator.setParentLayoutOverride(mParentViewGroup);
                mVideoRegionUpdater = new VideoRegionUpdater();
                mParentViewGroup.addOnLayoutChangeListener(mVideoRegionUpdater);
            }

            // The upscaler is chosen before the surface is requested because createAsync needs to
            // know whether one will be used.
            mUpscaler = getUpscalerInstance(mIsEncrypted, mVideoConfig);
            if (mUpscaler != null) {
                // Resets statistics so the counts dispose reports cover only this surface.
                mUpscaler.getUpscalerStatistics().reset();
            }

            // Block until the surface creation callback fires or the timeout expires.
            final CountDownLatch surfaceLatch = new CountDownLatch(1);

            // The listener fills mSurfaceReference and counts down the latch from the surface
            // callback; it does not take mMutex on that path, so waiting here while holding the
            // lock cannot block it.
            mSurfaceCreator.createAsync(
                    mParentViewGroup,
                    new SurfaceCreationListener(surfaceLatch, mSurfaceReference),
                    videoRenderingSettings.mIsMediaOverlay,
                    videoRenderingSettings.getSystemUIFlags(),
                    mUpscaler != null);

            try {
                // Waits up to the configured timeout; with a timeout of 2000 ms this thread blocks
                // at most two seconds.
                final boolean surfaceCreated =
                        surfaceLatch.await(mSurfaceCreationTimeout.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
                if (!surfaceCreated) {
                    // CountDownLatch has not been counted down for surface creation callback.
                    final String message = "MediaCodecRenderer: Creating SurfaceView timed out!";
                    throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_TIMEOUT, message);
                }
            } catch (final InterruptedException ie) {
                final String message = "MediaCodecRenderer: Create SurfaceView was interrupted!";
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, message);
            }

            final Surface surface = mSurfaceReference.get();
            // Null here means the latch was released by onDestroyed before any surface was
            // created.
            if (surface == null) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                        String.format("MediaCodecRenderer: Failed to create surface within %s seconds!",
                                mSurfaceCreationTimeout));
            } else if (!surface.isValid()) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_INVALID_SURFACE,
                        "MediaCodecRenderer: Surface is not valid!");
            } else {
                if (mUpscaler != null) {
                    // The upscaler is bound to the SurfaceView itself, not to the Surface the
                    // decoder renders into.
                    final SurfaceView surfaceView = mSurfaceCreator.getSurfaceView();
                    if (surfaceView == null) {
                        throw new PlaybackException(
                                PlaybackException.PlaybackError.UPSCALER_INITIALIZE_NULL_SURFACE,
                                "Playback surface was null when initializing upscaler");
                    }

                    mUpscaler.initialize(mVideoConfig.getMaxFrameRate(), surfaceView);
                }
                // Stores the settings' zoom level and resizes the surface to its region, so the
                // view matches the requested zoom from the start.
                mCurrentZoomLevel = videoRenderingSettings.mPlaybackZoomLevel;
                onVideoRegionChanged(mZoomCalculator.getVideoRegion(mCurrentZoomLevel));
            }
        }
    }

    @Nullable
    private Integer generateAudioSessionId() {
        final AudioManager audioManager = (AudioManager)mContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        Integer audioSessionId = null;
        if (audioManager != null) {
            // If audio manager is available and the audio session Id is not -1, then we can use it.
            final int dynamicallyGeneratedAudioSessionId = audioManager.generateAudioSessionId();
            if (dynamicallyGeneratedAudioSessionId != AudioManager.ERROR) {
                audioSessionId = dynamicallyGeneratedAudioSessionId;
                DLog.logf("Configuring renderer for tunneled playback with audioSessionId %d", audioSessionId);
            } else {
                DLog.warnf("Configuring renderer for non-tunneled playback, failed to generate audio session id");
            }
        } else {
            DLog.warnf("Configuring renderer for non-tunneled playback,failed to get audio manager service");
        }
        return audioSessionId;
    }

    /**
     * @return the position in microseconds to which playback should seek after the video track is recreated.
     */
    private long getAudioTrackRestartPositionUs() {
        synchronized(mMutex){
            final long restartPositionUs;
            if (mIsRunning) {
                // First priority is set to the MediaClock's timestamp.
                restartPositionUs = mMediaClock.getCurrentMediaTimeUs();
            } else {
                MediaTrackData audioSample = mTracks.get(SampleType.AUDIO_SAMPLE);
                if (audioSample != null && !audioSample.mPipeline.isUnconfigured()) {
                    // Second priority is set to the audio pipeline's next buffered presentation time.
                    restartPositionUs = audioSample.mPipeline.getNextBufferedPresentationTimeUs();
                } else {
                    // Otherwise fall back to the last cached media time.
                    restartPositionUs = mCachedLastMediaTimeUs;
                }
            }
            return restartPositionUs;
        }
    }

    /**
     * @return A JSON object that summarize the DRM information
     * <p>
     * Example:
     * <pre>
     *{
     *  "drmInfo": {
     *      "Widevine": "L3"
     *  }
     *}
     * </pre>
     */
    private JSONObject getDrmInfo() {
        final JSONObject result = new JSONObject();
        try {
            final JSONObject drmInfo = new JSONObject();
            drmInfo.put(mDrmFramework.getCurrentDrmScheme().name(), mDrmFramework.getDrmSecurityLevel().name());
            result.put("drmInfo", drmInfo);
        } catch (final JSONException ex) {
            DLog.warnf("Unable to format JSON at MediaCodecRenderer.getDrmInfo");
        }
        return result;
    }

    /**
     * Creates Buffer model objects from Buffer state retrieved from internal
     * buffer implementations.
     *
     * @return a list of buffer data beans to be converted to JSON by PMET
     */
    private List<Buffer> getRendererBufferStats() {
        if (mIsRendererBufferStatsEnabled) {
            final Buffer.Builder videoBufferBuilder = new Buffer.Builder();
            // Set general renderer buffer metrics
            videoBufferBuilder.type(Buffer.Type.Video);
            final MediaSource vBuffer = mTracks.get(SampleType.VIDEO_SAMPLE).mBuffer;
            videoBufferBuilder.timeAvailable(TimeUnit.MICROSECONDS.toMillis(Math.max(vBuffer.getBufferedTimeUs(), 0L)));
            videoBufferBuilder.timeCapacity(TimeUnit.MICROSECONDS.toMillis(Math.max(vBuffer.getCapacityUs(), 0L)));
            videoBufferBuilder.bytesAvailable(Math.max(vBuffer.getBufferedBytes(), 0L));
            videoBufferBuilder.bytesCapacity(Math.max(vBuffer.getCapacityBytes(), 0L));

            final Buffer.Builder audioBufferBuilder = new Buffer.Builder();
            // Set general renderer buffer metrics
            audioBufferBuilder.type(Buffer.Type.Audio);
            final MediaSource aBuffer = mTracks.get(SampleType.AUDIO_SAMPLE).mBuffer;
            audioBufferBuilder.timeAvailable(TimeUnit.MICROSECONDS.toMillis(Math.max(aBuffer.getBufferedTimeUs(), 0L)));
            audioBufferBuilder.timeCapacity(TimeUnit.MICROSECONDS.toMillis(Math.max(aBuffer.getCapacityUs(), 0L)));
            audioBufferBuilder.bytesAvailable(Math.max(aBuffer.getBufferedBytes(), 0L));
            audioBufferBuilder.bytesCapacity(Math.max(aBuffer.getCapacityBytes(), 0L));

            return ImmutableList.of(videoBufferBuilder.build(), audioBufferBuilder.build());
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Returns the upscaler to use for the content, or null when upscaling is disabled or unsupported.
     * The resulting status is recorded in the upscaler diagnostics.
     */
    @Nullable
    private Upscaler getUpscalerInstance(final boolean isEncrypted, @Nonnull final VideoConfig videoConfig) {
        if (!mIsUpscalerEnabled) {
            DLog.logf("Fovea upscaler disabled by config");
            mUpscalerDiagnostics.setUpscalerStatus(UpscalerStatus.DISABLED_BY_CONFIG);
            return null;
        }

        // Clear content skips this check; encrypted content needs a security level in
        // mUpscalerCompatibleDrmSecurityLevels.
        if (isEncrypted && !mUpscalerCompatibleDrmSecurityLevels.contains(mDrmFramework.getDrmSecurityLevel())) {
            DLog.warnf("Fovea upscaler not supported, incompatible drm security level: %s",
                    mDrmFramework.getDrmSecurityLevel());
            mPmetMetricReporter.reportUpscalerStatusMetric(UpscalerStatus.UNSUPPORTED_DRM_SECURITY_LEVEL);
            mUpscalerDiagnostics.setUpscalerStatus(UpscalerStatus.UNSUPPORTED_DRM_SECURITY_LEVEL);
            return null;
        }

        // With live-only mode on, content whose config is not dynamic is rejected.
        if (mIsUpscalerEnabledForLiveContentOnly && !videoConfig.mIsDynamic) {
            DLog.logf("Fovea upscaler not enabled for VOD content");
            mUpscalerDiagnostics.setUpscalerStatus(UpscalerStatus.UNSUPPORTED_CONTENT_TYPE);
            return null;
        }

        // With a limit of 30, 60 fps content is rejected while 30 fps passes.
        if (videoConfig.getMaxFrameRate() > mMaxFrameRateSupportedByUpscaler) {
            DLog.logf("Fovea upscaler not enabled because content frame rate %s exceeds max supported %s",
                    videoConfig.getMaxFrameRate(), mMaxFrameRateSupportedByUpscaler);
            mUpscalerDiagnostics.setUpscalerStatus(UpscalerStatus.UNSUPPORTED_FRAME_RATE);
            return null;
        }

        // A null instance means initialization failed, and the stored initialization exception is
        // mapped to the status that gets reported.
        final Upscaler upscaler = mUpscalerUtils.getUpscalerInstance(mContext.getAppContext());
        if (upscaler == null) {
            final Throwable initializeException = mUpscalerUtils.getInitializeException();
            DLog.warnf("Fovea upscaler initialization failed with %s!", initializeException);
            final UpscalerStatus status = UpscalerStatus.fromInitializeException(initializeException);
            mPmetMetricReporter.reportUpscalerStatusMetric(status);
            mUpscalerDiagnostics.setUpscalerStatus(status);
            return null;
        }

        final UpscalerStatus upscalerStatus = upscaler.getUpscalerStatus();
        if (upscalerStatus != UpscalerStatus.SUPPORTED) {
            DLog.warnf("Fovea upscaler not supported, returned failed status code: %s", upscalerStatus);
            mPmetMetricReporter.reportUpscalerStatusMetric(upscalerStatus);
            mUpscalerDiagnostics.setUpscalerStatus(upscalerStatus);
            return null;
        }

        DLog.logf("Fovea upscaler supported on this platform!");
        // Quality levels come from mVideoConfig, which the only caller also passes as videoConfig,
        // so both refer to the same config.
        final QualityLevel[] videoQualityLevels = mVideoConfig.mVideoQualityLevels;
        if (videoQualityLevels == null) {
            DLog.warnf("Fovea upscaler supported but content video quality levels is null!");
            mPmetMetricReporter.reportUpscalerStatusMetric(UpscalerStatus.NO_SUPPORTED_RESOLUTION);
            mUpscalerDiagnostics.setUpscalerStatus(UpscalerStatus.NO_SUPPORTED_RESOLUTION);
            return null;
        }

        final List<Size> supportedResolutions = upscaler.getSupportedResolutions();
        DLog.logf("Fovea upscaler supported resolutions: %s", supportedResolutions);
        final Set<Size> supportedResolutionSet = new HashSet<>(supportedResolutions);
        // The upscaler is used if any manifest resolution is supported
        for (final QualityLevel qualityLevel : videoQualityLevels) {
            // Size equality compares width and height, so a 1280 by 720 quality level matches only
            // if that exact size is supported.
            final Size resolution = new Size(qualityLevel.getMaxWidth(), qualityLevel.getMaxHeight());
            if (supportedResolutionSet.contains(resolution)) {
                DLog.logf("Fovea upscaler supports content manifest resolution %s", resolution);
                mPmetMetricReporter.reportUpscalerStatusMetric(UpscalerStatus.SUPPORTED);
                mUpscalerDiagnostics.setUpscalerStatus(UpscalerStatus.SUPPORTED);
                return upscaler;
            }
        }

        DLog.warnf("Fovea upscaler supported but content manifest does not contain any supported resolutions!");
        mPmetMetricReporter.reportUpscalerStatusMetric(UpscalerStatus.NO_SUPPORTED_RESOLUTION);
        mUpscalerDiagnostics.setUpscalerStatus(UpscalerStatus.NO_SUPPORTED_RESOLUTION);
        return null;
    }

    @Override
    public String getCodecInfo() {
        final JSONArray result = new JSONArray();
        try {
            for (final MediaTrackData track : mTracks.values()) {
                final JSONObject codecInfo = new JSONObject();
                codecInfo.put((track.mPipeline.mIsAudioPipeline) ? "audio" : "video", track.mPipeline.getCodecInfo());
                result.put(codecInfo);
            }
            // DRM info is appended once at the end
            result.put(getDrmInfo());
        } catch (final JSONException ex) {
            DLog.warnf("Unable to format JSON array at MediaCodecRenderer.getCodecInfo");
        }

        return result.toString();
    }

    @Override
    public int getBitrate(@Nonnull final SampleType simpleType) {
        final MediaTrackData track = mTracks.get(simpleType);
        if (track == null || (!track.mPipeline.mIsAudioPipeline && mIsVideoPipelineInactive)) {
            return 0;
        }
        return track.mPipeline.getLastDecodedSampleBitrate();
    }

    @Override
    public long getLastRenderedTimeStampInNanos() {
        final long renderedMediaTimeMicros;
        if (mIsRunning) {
            renderedMediaTimeMicros = mMediaClock.getCurrentMediaTimeUs();
        } else {
            renderedMediaTimeMicros = mCachedLastMediaTimeUs;
        }
        return TimeUnit.MICROSECONDS.toNanos(renderedMediaTimeMicros);
    }

    @Override
    public long getLastTimeStampPassedToRendererInNanos(@Nonnull final SampleType type) {
        final MediaTrackData track = mTracks.get(type);
        if (track == null) {
            // The track has not been configured yet
            return 0;
        }

        final MediaSource mediaSource = track.mBuffer;
        // Negative values from the source, such as before any sample was submitted, are reported
        // as 0.
        return Math.max(mediaSource.getLastSubmittedTimeInNanos(), 0L);
    }

    @Override
    @Nonnull
    public RendererCapabilities getRendererCapabilities() {
        return mRendererCapabilities;
    }

    @Override
    @Nonnull
    public String getRendererDebugInfo() {
        if (mMediaPipelineContext == null) {
            return "";
        }
        final RendererDebugTracker rendererDebugTracker = mMediaPipelineContext.mRendererDebugTracker;
        String debugInfo = "";
        try {
            debugInfo = (String) rendererDebugTracker.mExecutorService.submit(
                    new RendererDebugTracker.GetRendererDebugTrackerInfo(rendererDebugTracker.mDebugInformation))
                    .get();
        } catch (final InterruptedException | ExecutionException ex) {
            // Debug info is best effort; an empty string is returned on failure
        }
        return debugInfo;
    }

    @Override
    public RendererPerformanceData getRendererPerformanceData() {
        final MediaTrackData track = mTracks.get(SampleType.VIDEO_SAMPLE);
        if (track == null) {
            return RendererPerformanceData.EMPTY_PERF_DATA;
        }

        final MediaPipeline pipeline = track.mPipeline;
        if (pipeline.isUnconfigured() || mIsVideoPipelineInactive) {
            return RendererPerformanceData.EMPTY_PERF_DATA;
        }

        try {
            if (mIsFrameDropSimulationEnabled) {
                // The simulated count grows on every poll, not per frame: with 3 simulated drops,
                // four calls add 12 to the reported total.
                mSimulatedDroppedFrameAccumulatedCount += mNumSimulatedFrameDrops;
            }

            if (mUpscaler != null) {
                mUpscalerDiagnostics.setUpscalerStatistics(mUpscaler.getUpscalerStatistics());
            }

            return new RendererPerformanceData(
                pipeline.getLastFpsSample(),
                pipeline.getTotalDroppedFrames() + mSimulatedDroppedFrameAccumulatedCount,
                pipeline.getLastDecodedSampleBitrate(),
                getRendererBufferStats(),
                mUpscalerDiagnostics
            );
        } catch (final IllegalStateException ex) {
            DLog.warnf("Failed to read renderer performance data: %s", ex);
            return RendererPerformanceData.EMPTY_PERF_DATA;
        }
    }

    @Override
    public SampleType getRequiredNextSampleType() {
        final boolean audioHasMoreSpace = hasSpaceForMoreSamples(SampleType.AUDIO_SAMPLE);
        final boolean videoHasMoreSpace = hasSpaceForMoreSamples(SampleType.VIDEO_SAMPLE);

        if (!audioHasMoreSpace && !videoHasMoreSpace) {
            return null;
        } else if (!audioHasMoreSpace) {
            return SampleType.VIDEO_SAMPLE;
        } else if (!videoHasMoreSpace) {
            return SampleType.AUDIO_SAMPLE;
        } else {
            return getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE)
                    <= getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE)
                            ? SampleType.AUDIO_SAMPLE : SampleType.VIDEO_SAMPLE;
        }
    }

    @Override
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Override
    public boolean hasSpaceForMoreSamples(@Nonnull final SampleType sampleType) {
        final MediaTrackData track = mTracks.get(sampleType);
        if (track == null) {
            // track has not been configured yet
            return false;
        }

        final MediaSource source = track.mBuffer;
        return !source.hasReadEndOfStream() && source.hasCapacityForMoreSamples();
    }

    @Override
    public boolean haveStreamsReachedEnd() {
        return mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.mHasOutputStreamEnded.get()
                && (mIsTunneledPlayback ||  mIsVideoPipelineInactive
                || mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.mHasOutputStreamEnded.get());

    }

    @Override
    public int initialize(@Nonnull final String captions, @Nonnull final String profileSelectorHandle,
            final boolean devModeEnabled)
    {
        mLastRendererException = null;
        return 1;
    }

    @Override
    public boolean isOutOfSamples() {
        // With a 2000 ms threshold the limit is 2,000,000 us, so 5 s of audio and 1.5 s of video
        // counts as out of samples; unlike hasLessThanNeeded, queue capacity is not consulted.
        final long bufferedTillUs = mBufferedTimeRequiredToContinue.getTotalMicroseconds();

        // The source is out of samples if at least one track is below the continuation threshold
        return mTracks.get(SampleType.AUDIO_SAMPLE).mBuffer.getBufferedTimeUs() < bufferedTillUs
                || mTracks.get(SampleType.VIDEO_SAMPLE).mBuffer.getBufferedTimeUs() < bufferedTillUs;

    }

    @Override
    public boolean needsMoreSamplesToContinuePlaying() {
        // True when a track with room and no end of stream has less than the continue threshold
        // buffered.
        return hasLessThanNeeded(mBufferedTimeRequiredToContinue.mTimeNanoSeconds);
    }

    /**
     * Uses the smaller of the time required to start and the content buffer look-ahead size.
     */
    @Override
    public boolean needsMoreSamplesToStartPlaying() {
        // With 3 s required to start and a 2 s look-ahead, 2 s of buffered time is enough to
        // start.
        final long timeNanoSeconds = Math.min(mBufferedTimeRequiredToStart.mTimeNanoSeconds,
                mContentBufferLookAheadSize.mTimeNanoSeconds);
        return hasLessThanNeeded(timeNanoSeconds);
    }

    @Override
    public void onVideoRegionChanged(final VideoRegion region) {
        final int width = region.getWidth();
        final int height = region.getHeight();
        mSurfaceCreator.setDimensions(width, height);
        mVideoRegion = region;
        DLog.logf("VideoRegion width=%d height=%d", width, height);
    }

    @Override
    public void pause() {
        synchronized(mMutex) {
            /* Freeze the clock and keep the media time at which it was paused */
            if (mIsRunning || mShouldAlwaysPauseMediaClock) {
                final long currentMediaTimeUs;
                synchronized (mMediaClock.mMutex) {
                    currentMediaTimeUs = mMediaClock.getCurrentMediaTimeUs();
                    // Setting the sync fields to -1 discards the interpolation state, so timing
                    // starts fresh from the cached time on the next resume.
                    mMediaClock.mLastSyncInterpolationTimeUs = -1L;
                    mMediaClock.mLastSyncActualTimeUs = -1L;
                    mMediaClock.mCurrentInterpolationRatio = -1.0;
                }
                mCachedLastMediaTimeUs = currentMediaTimeUs;
            }

            // Cleared after the time is cached and before waiting, because the PipelineTask loops
            // only end once they see this flag.
            mIsRunning = false;
            if (arePipelinesSynchronous()) {
                try {
                    for (final List<Future<Void>> pipelineTaskFutures : mPipelineTaskFuturesMap.values()) {
                        for (final Future<Void> pipelineTaskFuture : pipelineTaskFutures) {
                            // Blocks until each task returns; tasks catch PlaybackException
                            // themselves, so only other failures arrive as ExecutionException and
                            // end the wait over the remaining futures.
                            pipelineTaskFuture.get();
                        }
                    }
                } catch (final InterruptedException | ExecutionException ex) {
                    DLog.warnf("Unexpected exception waiting for pipeline task to finish: %s", ex);
                }
            }

            for (final MediaTrackData track : mTracks.values()) {
                // Pipelines are stopped only after their tasks finished, so no feed or drain step
                // runs against a stopped pipeline.
                track.mPipeline.stop();
            }
        }
    }

    @Override
    public void recreateAudioTrack() throws PlaybackException {
        // reset this every time when recreating audioTrack
        mLastRendererException = null;
        // Recreate the renderer of the audio pipeline.
        mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.recreateRenderer();
    }

    @Override
    public void recreateVideoTrack() {
        // Reset this every time when reactivate video track
        DLog.logf("MediaCodecRenderer.recreateVideoTrack() reactivating video pipeline.");
        mLastRendererException = null;
    }

    /**
     * Makes the next configureOutputDisplay act as a first configuration: with the reference
     * cleared, cleanup finds no surface and the video pipeline is not restarted.
     */
    public void resetOutputDisplayConfigured() {
        mIsOutputDisplayConfiguredOnce = false;
        // Drop the reference to the old surface so that it is not used again.
        mSurfaceReference.set(null);
    }

    /**
     * Hands a new surface to the video pipeline only when recreation and hot swap are both
     * enabled; run inline, the task takes mMutex, which configureOutputDisplay may already hold.
     */
    public void restartVideoPipelineWithNewSurface(final Surface surface) {
        if (mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported) {
            final RestartVideoPipelineTask restartVideoPipelineTask =
                    new RestartVideoPipelineTask(surface);
            if (mUseBackgroundThreadForSurfaceCallbacks) {
                mSurfaceCallbackExecutor.execute(restartVideoPipelineTask);
            } else {
                restartVideoPipelineTask.run();
            }
        }
    }

    // Transition the renderer to the playing state
    @Override
    public void resume() throws PlaybackException {
        synchronized(mMutex) {
            // A second resume while running does nothing, so the clock and tasks are not started
            // twice.
            if (mIsRunning) {
                return;
            }

            // Start with audio since it drives the synchronization
            long startTime = Long.MAX_VALUE;
            final MediaTrackData audio = mTracks.get(SampleType.AUDIO_SAMPLE);
            if (audio != null) {
                // Audio is configured first because its renderer provides the clock's time source;
                // it never receives the upscaler.
                audio.mPipeline.configure(audio.mFormat, mSurfaceReference.get(), mDrmCryptoSession, null);
                audio.mPipeline.setVolume(mVolumeGain);
            }
            final MediaTrackData video = mTracks.get(SampleType.VIDEO_SAMPLE);
            if (video != null) {
                // mSurface might not have been created
                final Surface surface = mSurfaceReference.get();
                // Without a valid surface the video pipeline stays unconfigured until a later
                // surface arrives through RestartVideoPipelineTask.
                if (surface != null && surface.isValid()) {
                    video.mPipeline.configure(video.mFormat, mSurfaceReference.get(), mDrmCryptoSession, mUpscaler);
                }
            }

            if (audio != null) {
                // The audio pipeline provides the time source of the clock
                final MediaPipeline audioPipeline = audio.mPipeline;
                final TimeSource timeSource;
                // Reading the renderer under the pipeline mutex keeps it from changing during the
                // read; an unconfigured audio pipeline fails with IllegalStateException.
                synchronized (audioPipeline.mMutex) {
                    Preconditions.checkState(!audioPipeline.isUnconfigured(),
                            "Cannot getTimeSource() while in UNCONFIGURED state!");
                    timeSource = audioPipeline.mRenderer.getTimeSource();
                }
                // A time source is installed only while the clock is not started; flush resets the
                // start time checked next, allowing a new source afterwards.
                if (timeSource != null && !mMediaClock.isStarted()) {
                    final boolean isUpscalerConfigured = mUpscaler != null;
                    synchronized (mMediaClock.mMutex) {
                        Preconditions.checkState(mMediaClock.mStartActualTimeUs == -1L,
                                "Must call setTimeSource(..) before start(..)!");
                        Preconditions.checkNotNull(timeSource, "timeSource");
                        mMediaClock.mActualTimeSource = timeSource;
                        mMediaClock.mIsUpscalerConfigured = isUpscalerConfigured;
                    }
                }
                // Playback starts at the audio's next buffered sample time, so audio drives where
                // the clock begins.
                startTime = audio.mPipeline.getNextBufferedPresentationTimeUs();
            } else {
                // Start at the presentation time of the earliest sample if there is no audio
                for (final MediaTrackData track : mTracks.values()) {
                    // Without audio the earliest next sample across tracks is used; with no tracks
                    // at all startTime stays at Long.MAX_VALUE.
                    startTime = Math.min(startTime, track.mPipeline.getNextBufferedPresentationTimeUs());
                }
            }

            // Only start the clock once
            if (!mMediaClock.isStarted()) {
                mMediaClock.start(startTime);
            }

            // Start the pipelines after the clock has been started.
            if (audio != null) {
                audio.mPipeline.start();
            }

            if (video != null) {
                video.mPipeline.start();
            }
            // Set before the tasks are submitted because each task loop checks the flag on entry
            // and would exit at once if it were still false.
            mIsRunning = true;

            if (arePipelinesSynchronous()) {
                for (final List<Future<Void>> pipelineTasks : mPipelineTaskFuturesMap.values()) {
                    // Drops futures from the previous run, all of which finished during pause.
                    pipelineTasks.clear();
                }

                // The tasks keep running until the renderer is paused
                for (final PipelineTask pipelineTask : mPipelineTasks) {
                    // Submitted in the order constructMediaPipelineTasks built them, audio drain
                    // first.
                    mPipelineTaskFuturesMap.get(pipelineTask.getSampleType()).add(mExecutor.submit(pipelineTask));
                }
            }
        }
    }

    @Override
    public void setHdrStatus(final boolean useHdr) {
        final MediaTrackData video = mTracks.get(SampleType.VIDEO_SAMPLE);
        if (mIsHdrEnabled && video != null) {
            final MediaPipeline pipeline = video.mPipeline;
            synchronized (pipeline.mMutex) {
                final MediaCodec codec = pipeline.mCodec;
                if (codec != null) {
                    codec.setParameters(useHdr ? pipeline.mHdrOnBundle : pipeline.mHdrOffBundle);
                }
            }
        }
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        // Zero or negative speeds throw IllegalArgumentException before any pipeline is touched.
        Preconditions.checkArgument(playbackSpeed > 0.0f, "Playback speed must be positive.");

        for (final MediaTrackData track : mTracks.values()) {
            track.mPipeline.setPlaybackSpeed(playbackSpeed);
        }
    }

    @Override
    public void setVideoRegion(final VideoRegion region) {
        // Captured so the posted resize targets the creator current at call time even if cleanup
        // replaces it first; mVideoRegion is updated before the resize runs.
        final AndroidVideoSurface surfaceCreator = mSurfaceCreator;
        // The surface is resized on the UI thread
        surfaceCreator.mUIHandler.post(() -> surfaceCreator.setDimensions(region.getWidth(), region.getHeight()));
        mVideoRegion = region;
    }

    @Override
    public void setVolume(final float volumeGain) {
        Preconditions.checkArgument(volumeGain >= 0, "volume gain cannot be negative.");
        // Stored so a later resume applies it to a newly configured audio pipeline.
        mVolumeGain = volumeGain;

        MediaTrackData audioTrackData = mTracks.get(SampleType.AUDIO_SAMPLE);
        if (audioTrackData != null) {
            audioTrackData.mPipeline.setVolume(volumeGain);
        }
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel newZoomLevel, boolean force) throws PlaybackException {
        DLog.logf("Set zoom level to %s with ratio: %s", newZoomLevel.mZoomLevel, newZoomLevel.getZoomRatio());
        onVideoRegionChanged(mZoomCalculator.getVideoRegion(newZoomLevel));
        mCurrentZoomLevel = newZoomLevel;
    }

    /**
     * Moves the video pipeline off its surface only when recreation and hot swap are both enabled,
     * on the callback executor or inline.
     */
    public void stopVideoPipeline() {
        if (mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported) {
            final StopVideoPipelineTask stopVideoPipelineTask = new StopVideoPipelineTask();
            if (mUseBackgroundThreadForSurfaceCallbacks) {
                mSurfaceCallbackExecutor.execute(stopVideoPipelineTask);
            } else {
                stopVideoPipelineTask.run();
            }
        }
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sample) throws PlaybackException {
        // Samples for a track that is not configured yet are silently dropped.
        final MediaTrackData track = mTracks.get(sample.mType);
        if (track == null) {
            // The track has not been configured yet
            return;
        }

        track.mBuffer.submitSample(sample);

        if (sample.mType == SampleType.VIDEO_SAMPLE && mVideoSampleDurationMillis == null) {
            // Only the first video sample sets the consumer period; 41,708,333 ns truncates to 41
            // ms, and a sample shorter than 1 ms yields 0.
            mVideoSampleDurationMillis = TimeUnit.NANOSECONDS.toMillis(sample.mDuration);
        }
    }

    /**
     * Checks whether either track has space for more samples and less than the required time buffered.
     *
     * @param timeRequiredNanos Time require to determine whether more samples are necessary
     */
    private boolean hasLessThanNeeded(final long timeRequiredNanos) {
        // True when either track falls short; a track at end of stream or with a full queue never
        // counts as short.
        return hasSpaceForMoreAndLessThanNeededSamples(SampleType.AUDIO_SAMPLE, timeRequiredNanos)
                || hasSpaceForMoreAndLessThanNeededSamples(SampleType.VIDEO_SAMPLE, timeRequiredNanos);
    }

    /**
     * Helper function that returns a boolean for whether a specified track does not have enough
     * samples buffered.
     *
     * @param sampleType type to determine how many samples should be in queue
     * @param timeRequiredNanos Time require to determine whether more samples are necessary
     */
    private boolean hasSpaceForMoreAndLessThanNeededSamples(final SampleType sampleType,
            final long timeRequiredNanos)
    {
        // The buffered time is read only after hasSpaceForMoreSamples confirmed the track exists;
        // 2,000,000,000 ns compares as 2,000,000 us.
        return hasSpaceForMoreSamples(sampleType)
                && mTracks.get(sampleType).mBuffer.getBufferedTimeUs()
                < TimeUnit.NANOSECONDS.toMicros(timeRequiredNanos);
    }

    /**
     * Rejects a null surface with NullPointerException and an invalid one with PlaybackException.
     */
    private Surface validateExternallyProvidedSurface(final Surface surface) throws PlaybackException {
        Preconditions.checkNotNull(surface, "Nonnull surface must be provided in ATTACH mode");
        if (!surface.isValid()) {
            // The provided surface cannot be used for rendering
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_INVALID_SURFACE,
                    "MediaCodecRenderer: Provided surface is not valid!");
        }
        return surface;
    }

    /**
     * Puts the video pipeline onto a new surface, either by switching its output when it kept
     * decoding on the dummy surface, or by rebuilding it and asking the caller to seek.
     */
    public final class RestartVideoPipelineTask implements Runnable {
        private final Surface mSurface;

        @Override
        public void run() {
            synchronized (mMutex) {
                // The surface may already have been released by the time a background run starts,
                // and after dispose there is nothing to restart.
                if (mIsDisposed || !mSurface.isValid()) {
                    return;
                }
                final MediaTrackData videoTrack = mTracks.get(SampleType.VIDEO_SAMPLE);

                if (mDummySurface != null) {
                    try {
                        // The pipeline kept running on the dummy surface, so only its output
                        // target changes and playback needs no seek.
                        videoTrack.mPipeline.setOutputSurface(mSurface);
                        // A pipeline that never got a surface at resume is still unconfigured and
                        // must be fully set up with the new one.
                        if (videoTrack.mPipeline.isUnconfigured()) {
                            videoTrack.mPipeline.notifySurfaceRecreated(
                                    videoTrack.mFormat,
                                    mSurface,
                                    mDrmCryptoSession,
                                    mUpscaler);
                        }
                    } catch (final PlaybackException ex) {
                        mLastRendererException = ex;
                    }
                } else {
                    try {
                        videoTrack.mPipeline.notifySurfaceRecreated(
                                videoTrack.mFormat,
                                mSurface,
                                mDrmCryptoSession,
                                mUpscaler);

                        // The pipeline was torn down while inactive, so the caller gets an error
                        // carrying the position to seek to, and checkRendererError delivers it on
                        // the next check.
                        final long restartPositionUs = getAudioTrackRestartPositionUs();
                        mLastRendererException = new PlaybackException(PlaybackException.PlaybackError.RENDERER_VIDEO_SURFACE_RECREATED,
                                String.format("Video track recreated, seeking to the current audio track position %s Us",
                                        restartPositionUs), restartPositionUs);

                        // Video task loops that exited while inactive are not resubmitted here;
                        // resume submits them again.
                        mIsVideoPipelineInactive = false;
                        //So that the StopVideoPipelineTask can be executed if needed.
                    } catch (final PlaybackException ex) {
                        mLastRendererException = ex;
                    }
                    if (mVideoBufferConsumerFuture != null) {
                        // Cancelling with interruption stops the consumer from dropping samples
                        // the rebuilt pipeline now needs.
                        mVideoBufferConsumerFuture.cancel(true);
                    }
                }
            }
        }

        /**
         * Private, so instances come only from restartVideoPipelineWithNewSurface.
         */
        private RestartVideoPipelineTask(final Surface surface) {
            Preconditions.checkNotNull(surface, "surface");
            mSurface = surface;
        }
    }

    /**
     * Detaches the video pipeline from a lost surface, either onto the dummy surface so decoding
     * continues, or by deactivating video so audio plays on alone.
     */
    public final class StopVideoPipelineTask implements Runnable {

        private StopVideoPipelineTask() {}

        @Override
        public void run() {
            synchronized (mMutex) {
                if (mIsDisposed) {
                    return;
                }

                final MediaTrackData video = mTracks.get(SampleType.VIDEO_SAMPLE);
                if (mDummySurface != null) {
                    try {
                        // Decoding continues into the dummy surface, so no buffer consumer is
                        // needed and the restart later only switches the output back.
                        video.mPipeline.setOutputSurface(mDummySurface);
                    } catch (final PlaybackException ex) {
                        mLastRendererException = ex;
                    }
                } else {
                    // Set first so the video PipelineTask loops exit before the pipeline is torn
                    // down.
                    mIsVideoPipelineInactive = true;
                    // Waiting for the video futures ensures no feed or drain step runs during
                    // notifySurfaceDestroyed; the tasks do not take mMutex, so holding it here
                    // cannot block them.
                    if (arePipelinesSynchronous()) {
                        try {
                            for (final Future<Void> pipelineTaskFuture :
                                    mPipelineTaskFuturesMap.get(SampleType.VIDEO_SAMPLE)) {
                                pipelineTaskFuture.get();
                            }
                        } catch (final InterruptedException | ExecutionException ex) {
                            DLog.warnf("Unexpected exception in onDestroyed() waiting for pipeline task to finish: %s",
                                ex);
                        }
                    }
                    // Tells the video pipeline its surface is gone; RestartVideoPipelineTask later
                    // rebuilds it through notifySurfaceRecreated.
                    video.mPipeline.notifySurfaceDestroyed();
                    // Without a known sample duration there is no period for the consumer, so
                    // video samples stay queued.
                    if (mIsBackgroundAudioPlaybackSupported && mVideoSampleDurationMillis != null) {
                        // Created lazily and reused across later stops; the consumer shuts it down
                        // once the renderer is disposed.
                        if (mVideoBufferConsumerExecutor == null) {
                            final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor("VideoBufferConsumer");
                            builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
                            builder.withFixedThreadPoolSize(1);
                            builder.allowCoreThreadExpiry(1, TimeUnit.SECONDS);
                            mVideoBufferConsumerExecutor = builder.build();
                        }
                        // The period is the duration of the first submitted video sample. For
                        // example, 40 ms samples drop one sample every 40 ms, keeping pace with
                        // real time. It is scheduled only once a video sample has been submitted,
                        // and scheduleAtFixedRate rejects a period that is not positive.
                        mVideoBufferConsumerFuture = mVideoBufferConsumerExecutor
                            .scheduleAtFixedRate(
                                mVideoBufferConsumer,
                                0,
                                mVideoSampleDurationMillis,
                                TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    /**
     * Receives surface callbacks; the latch count tells the first creation, which releases the
     * waiting thread, apart from later callbacks, which swap the surface under a running pipeline.
     */
    public class SurfaceCreationListener implements AndroidVideoSurface.CreationListener {

        private final CountDownLatch mSurfaceLatch;
        /**
         * The same AtomicReference the renderer holds, passed in so the callback can publish the
         * surface to the waiting thread.
         */
        private final AtomicReference<Surface> mSurfaceReference;

        @Override
        public void onCreated(@Nonnull final SurfaceHolder surfaceHolder) {
            // A count of zero means the initial wait has ended, so this is a replacement surface
            // and goes to the video pipeline instead.
            if (mSurfaceLatch.getCount() == 0 && !mIsDisposed && mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported) {
                DLog.logf("SurfaceCreationListener video surface recreated mid-flight %s", surfaceHolder);
                restartVideoPipelineWithNewSurface(surfaceHolder.getSurface());
            } else {
                DLog.logf("SurfaceCreationListener video surface created %s", surfaceHolder);
                // Published before countDown, and the latch makes the write visible to the thread
                // returning from await.
                mSurfaceReference.set(surfaceHolder.getSurface());
                mSurfaceLatch.countDown();
            }
        }

        @Override
        public void onDestroyed(@Nonnull final SurfaceHolder surfaceHolder) {
            // After the initial wait, losing the surface moves the pipeline off it instead of
            // clearing the reference.
            if (mSurfaceLatch.getCount() == 0 && !mIsDisposed && mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported) {
                DLog.logf("SurfaceCreationListener video surface destroyed mid-flight %s", surfaceHolder);
                stopVideoPipeline();
            } else {
                DLog.logf("SurfaceCreationListener video surface destroyed %s", surfaceHolder);
                // A destroy during the initial wait leaves the reference null, which the creating
                // thread reports as RENDERER_INITIALIZE_FAILED.
                mSurfaceReference.set(null);
                mSurfaceLatch.countDown();
            }
        }

        private SurfaceCreationListener(
                @Nonnull final CountDownLatch surfaceLatch,
                @Nonnull final AtomicReference<Surface> surfaceReference) {
            Preconditions.checkNotNull(surfaceLatch, "surfaceLatch");
            mSurfaceLatch = surfaceLatch;
            Preconditions.checkNotNull(surfaceReference, "surfaceReference");
            mSurfaceReference = surfaceReference;
        }
    }

    /**
     * Registered on the parent view in dynamic resize mode; each layout change recomputes the
     * region at the current zoom level and resizes the surface.
     */
    public class VideoRegionUpdater extends LayoutUpdater {
        @Override
        public void update() {
            final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(mCurrentZoomLevel);
            onVideoRegionChanged(videoRegion);
        }

        private VideoRegionUpdater() {}
    }

    /**
     * Report Upscaler Statistics to PMET
     */
    private void reportUpscalerStatistics(@Nonnull final UpscalerStatistics upscalerStatistics) {
        Preconditions.checkNotNull(upscalerStatistics, "statistics");

        // Extract statistics from the report object
        final float percentUpscaled = upscalerStatistics.getPercentUpscaled();
        final long upscaleTimePerFrameMillis = upscalerStatistics.getUpscaleTimePerFrameMillis();
        final double averageUpscaleFactor = upscalerStatistics.getAverageUpscaleFactor();
        final String lastRenderedDeviceType = upscalerStatistics.getLastRenderedDeviceType();

        final Map<String, Object> upscaledMetric = new HashMap<>();
        upscaledMetric.put("upscaled", upscalerStatistics.getUpscaledAndRenderedFrameCount());
        upscaledMetric.put("rendered", upscalerStatistics.getRenderedFrameCount());
        upscaledMetric.put("percentUpscaled", percentUpscaled);
        upscaledMetric.put("upscaleTimePerFrameMillis", upscaleTimePerFrameMillis);
        upscaledMetric.put("averageUpscaleFactor", averageUpscaleFactor);
        upscaledMetric.put("deviceType", lastRenderedDeviceType);

        // The map becomes one JSON object that is both logged and sent to mRex.
        JSONObject jsonData = new JSONObject(upscaledMetric);

        // Log locally
        DLog.logf("Upscaler statistics: %s", jsonData);

        if (mPmetMetricReporter.mIsUpscalerPmetReportingEnabled) {
            // The cast truncates, so 87.6 percent upscaled is reported as 87.
            Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.UPSCALED_PERCENT.mMetricName,
                    ImmutableList.of("Counter"), (long) percentUpscaled));
        }

        if (mPmetMetricReporter.mIsUpscalerPmetReportingEnabled) {
            Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.UPSCALER_TIME_PER_FRAME.mMetricName,
                    ImmutableList.of("Counter"), upscaleTimePerFrameMillis));
        }

        if (mPmetMetricReporter.mIsUpscalerPmetReportingEnabled) {
            // The cast truncates here too, so an average factor of 1.5 is reported as 1.
            Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.UPSCALER_AVERAGE_UPSCALE_FACTOR.mMetricName,
                    ImmutableList.of("Counter"), (long) averageUpscaleFactor));
        }

        if (lastRenderedDeviceType != null) {
            final UpscalerDeviceType upscalerDeviceType = UpscalerDeviceType.fromString(lastRenderedDeviceType);
            if (mPmetMetricReporter.mIsUpscalerPmetReportingEnabled) {
                // A device type string that fromString cannot map gives null and fails here with
                // NullPointerException while reporting is enabled.
                Preconditions.checkNotNull(upscalerDeviceType, "upscalerDeviceType");
                Profiler.reportCounterWithValueParameters(EnumeratedPlaybackPmetMetrics.UPSCALER_DEVICE_TYPE,
                        ImmutableList.of(ImmutableList.of(upscalerDeviceType)));
            }
        }

        // Publish latest statistics to Aloysius
        mRex.report(AloysiusReportingExtensions.REXType.UPSCALER_ENABLED, jsonData.toString());
    }

    /**
     * Releases the pipelines, buffers, surfaces and executor of this renderer.
     */
    @Override
    public void dispose(final boolean clearSurface) {
        // pause runs under the same lock, so no resume can start tasks between stopping and
        // releasing.
        synchronized (mMutex) {
            // Stop the pipelines first
            pause();

            for (final MediaTrackData track : mTracks.values()) {
                // Pipelines are released before their buffers, so nothing reads from a disposed
                // source.
                track.mPipeline.release();
                track.mBuffer.dispose();
            }

            // Clearing the tracks makes arePipelinesSynchronous false and turns track lookups into
            // no-ops or empty results from here on.
            mTracks.clear();
            if (mDrmCryptoSession != null) {
                mDrmCryptoSession.release();
            }

            if (mParentViewGroup != null && mVideoRegionUpdater != null) {
                mParentViewGroup.removeOnLayoutChangeListener(mVideoRegionUpdater);
                mParentViewGroup = null;
            }

            // Set before the surface is destroyed so callbacks triggered by the destruction take
            // the non-swap path and pending surface tasks return early.
            mIsDisposed = true;
            mSurfaceCreator.destroy();
            if (mDummySurface != null) {
                DLog.logf("MediaCodecRenderer release dummy surface %s", mDummySurface);
                mDummySurface.release();
            }

            // Emit upscaler telemetry if the upscaler was instantiated and rendered something.
            if (mUpscaler != null) {
                final UpscalerStatistics upscalerStatistics = mUpscaler.getUpscalerStatistics();
                // Statistics are reported only if at least one frame was rendered through the
                // upscaler.
                if (upscalerStatistics.getRenderedFrameCount() > 0) {
                    reportUpscalerStatistics(upscalerStatistics);
                }
            }

            mExecutor.shutdown();
        }
    }

    /**
     * Resets the media clock and flushes the pipelines and queued buffers
     */
    @Override
    public void flush() throws PlaybackException {
        // Resets the clock and empties both pipelines and their sample queues; with no tracks,
        // only the clock is reset.
        synchronized (mMutex) {
            synchronized (mMediaClock.mMutex) {
                mMediaClock.getCurrentMediaTimeUs();
                mMediaClock.mLastSyncInterpolationTimeUs = -1L;
                mMediaClock.mLastSyncActualTimeUs = -1L;
                mMediaClock.mCurrentInterpolationRatio = -1.0;
                // Clearing the start times lets the next resume install a time source, which
                // requires a start time of -1, and start the clock again.
                mMediaClock.mStartActualTimeUs = -1L;
                mMediaClock.mStartPresentationTimeUs = -1L;
            }

            for (final MediaTrackData track : mTracks.values()) {
                track.mPipeline.flush();
                // Each pipeline is flushed before its source, so the pipeline cannot pull stale
                // samples from a queue in between.
                track.mBuffer.flush();
            }
        }
    }
}
