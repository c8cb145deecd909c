/*
 * Drives a native audio and video renderer through a JNI bridge and manages the Android
 * SurfaceView it draws into. Callers initialize, then configureCodecs stores the audio and video
 * configs, and configureOutputDisplay later either creates a surface (waiting up to ten seconds
 * for it) or attaches without one before handing the stored codecs to the native side. When track
 * recreation and hot swap are both enabled, later surface destroy and create callbacks run on a
 * one-thread executor to stop and then restart the video pipeline. A restart is reported as a
 * stored exception carrying the position to seek to, which checkRendererError rethrows.
 * Performance data is read on demand, throttled by a stopwatch, and by a periodic timer that
 * reports low performance to the listener.
 */
package com.amazon.avod.playback.renderer.telvinex;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.SurfaceHandlingMode;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.support.MutableRendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererCapabilities;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.PlaybackPerformanceConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativeRendererBase;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link Renderer} that uses the TelviNex rendering libraries to perform playback.
 */
public final class TelviNexRenderer extends NativeRendererBase {

    /**
     * Delay before the first periodic performance sample after scheduleStatisticsUpdateTask runs.
     */
    private static final int PERF_DATA_TIMER_START_DELAY_IN_MILLIS = 100;
    /**
     * How long createNewSurface waits for the first surface callback before failing with a timeout
     * error.
     */
    private static final int SURFACE_CREATION_TIMEOUT_MILLIS = 10000;
    /**
     * Upper bound accepted by setVolume; the lower bound is 0.
     */
    private static final float MAX_GAIN = 2.0f;
    /**
     * Multiplier from gain to the native integer volume: gain 2.0 becomes 200 and 0.5 becomes 50,
     * with the int cast dropping any fraction.
     */
    private static final int VOLUME_SCALE = 100;

    private final TelviNexRendererType mRendererType;
    private final TelviNexRendererJni mRendererJni;
    private final PlaybackPerformanceConfig mPlaybackPerformanceConfiguration;
    private final TimeSpan mRendererStatisticsUpdateInterval;
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;
    private final boolean mIsVideoSurfaceHotSwapSupported;
    private final RendererCapabilities mRendererCapabilities;
    private final MediaSystemSharedContext mMediaSystemSharedContext;
    /**
     * Measures time since the last on-demand native performance read; it reads zero until
     * configureNativeRenderer starts it, so no on-demand refresh happens before then.
     */
    private final Stopwatch mStatisticsUpdateWatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    /**
     * Guards mRendererPerformanceData between the timer thread and getRendererPerformanceData
     * callers, because the native call fills that one object in place.
     */
    private final Object mPerformanceDataLock = new Object();
    /**
     * Serializes pause, resume, dispose and the pipeline stop and restart, so a queued surface
     * callback that runs after dispose sees mIsDisposed and does nothing.
     */
    private final Object mMutex = new Object();
    /**
     * Separate from mMutex because configureOutputDisplay can reach
     * restartVideoPipelineWithNewSurface, which takes mMutex inside this lock.
     */
    private final Object mConfigureOutputDisplayMutex = new Object();
    /**
     * Single buffer that the native side writes samples into; readers get it wrapped in a new
     * RendererPerformanceData each time.
     */
    private final MutableRendererPerformanceData mRendererPerformanceData = new MutableRendererPerformanceData();
    /**
     * Set by the creation listener's callbacks and read by the configuring thread once the latch
     * is released, so it is held atomically.
     */
    private final AtomicReference<SurfaceView> mSurfaceViewReference;
    /**
     * One-thread executor that runs mid-playback stop and restart work in submission order, away
     * from the thread that delivered the surface callback.
     */
    private final ScheduledExecutorService mSurfaceCallbackExecutor;

    private PlaybackZoomLevel mCurrentZoomLevel;
    private VideoRegion mVideoRegion;
    /**
     * Set once in dispose and never cleared; the stop and restart methods and both listener
     * callbacks check it.
     */
    private boolean mIsDisposed = false;
    /**
     * Becomes true after the first configureOutputDisplay that does not throw; later calls then
     * treat the surface as a replacement instead of configuring the native renderer from scratch.
     */
    private boolean mIsOutputDisplayConfigured = false;
    /**
     * True between stopVideoPipeline and the next restart; while set, neither the timer nor
     * getRendererPerformanceData queries the native side.
     */
    private boolean mSurfaceDestroyed = false;
    /**
     * Tracks pause and resume, so that a surface restart resumes only when playback was running.
     */
    private boolean mIsPlaying = false;
    /**
     * Last gain applied or received from settings; resume reapplies it each time.
     */
    private float mVolumeGain = 1.0f;
    /**
     * Saved by configureCodecs and dereferenced in configureNativeRenderer, so codecs must be
     * configured before any output display call that reaches it.
     */
    private VideoConfig mStoredVideoConfig;
    private AudioConfig mStoredAudioConfig;
    /**
     * When non-null, checkRendererError throws it. It is written under mMutex but read without a
     * lock, which is why it is volatile. recreateVideoTrack clears it.
     */
    private volatile PlaybackException mLastRendererException;
    /**
     * Replaced with a fresh instance whenever cleanupExistingSurface releases the old one.
     */
    private AndroidVideoSurface mVideoSurface;
    private ViewGroup mParentViewGroup;
    private boolean mIsVideoTrackRecreationEnabled;
    /**
     * Created only when dynamic surface resize is enabled; dispose removes it from the parent
     * view.
     */
    private LayoutChangeListener mLayoutChangeListener;
    /**
     * Periodic performance sampler; each schedule replaces it and dispose cancels it.
     */
    private Timer mTimer;

    /**
     * Creates a new instance.
     *
     * @param mediaSystemSharedContext MMS system services
     * @param rendererType Base type of renderer
     * @param fileSystem Platform file system
     * @param playbackNativeLibrariesLoader Platform native libraries loader
     */
    public TelviNexRenderer(
            @Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
            @Nonnull final TelviNexRendererType rendererType,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader)
    {
        // Builds the default collaborators from the shared context and reads hot swap and
        // background audio support from the renderer config singleton.
        this(mediaSystemSharedContext.getExecutorService(),
                PlaybackConfig.INSTANCE,
                PlaybackPerformanceConfig.INSTANCE,
                new AndroidVideoSurface(mediaSystemSharedContext.getAppContext()),
                new VideoRegionInterpolator(),
                new ZoomCalculator(mediaSystemSharedContext.getDeviceConfiguration()),
                new TelviNexRendererJni(
                        mediaSystemSharedContext.getAppContext(),
                        mediaSystemSharedContext.getDeviceConfiguration(),
                        fileSystem,
                        playbackNativeLibrariesLoader
                ),
                rendererType, MediaDefaultConfiguration.INSTANCE,
                mediaSystemSharedContext, TelviNexRendererConfig.INSTANCE.isTelviNexVideoSurfaceHotSwapSupported(),
                TelviNexRendererConfig.INSTANCE.isTelviNexBackgroundAudioPlaybackSupported()
        );
    }

    /**
     * Main public constructor.
     */
    public TelviNexRenderer(
            @Nonnull final ExecutorService executorService,
            @Nonnull final PlaybackConfig playbackConfiguration,
            @Nonnull final PlaybackPerformanceConfig performanceConfiguration,
            @Nonnull final AndroidVideoSurface videoSurface,
            @Nonnull final VideoRegionInterpolator videoRegionInterpolator,
            @Nonnull final ZoomCalculator zoomCalculator,
            @Nonnull final TelviNexRendererJni telviNexRendererJni,
            @Nonnull final TelviNexRendererType rendererType,
            @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration,
            @Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
            final boolean isVideoSurfaceHotSwapSupported,
            final boolean isBackgroundAudioPlaybackSupported)
    {
        super(
                executorService,
                playbackConfiguration,
                videoRegionInterpolator,
                zoomCalculator,
                telviNexRendererJni,
                mediaDefaultConfiguration);

        mVideoSurface = videoSurface;
        mRendererType = rendererType;
        mRendererJni = telviNexRendererJni;
        mPlaybackPerformanceConfiguration = performanceConfiguration;
        // This interval throttles on-demand native reads in getRendererPerformanceData.
        mRendererStatisticsUpdateInterval = playbackConfiguration.mRendererUpdateStatisticsInterval.getValue();
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();
        mIsVideoSurfaceHotSwapSupported = isVideoSurfaceHotSwapSupported;
        // The second and third capability flags mirror the hot swap and background audio settings;
        // the other two are fixed true.
        mRendererCapabilities = new RendererCapabilities(true, mIsVideoSurfaceHotSwapSupported, isBackgroundAudioPlaybackSupported, true);

        mMediaSystemSharedContext = Preconditions.checkNotNull(mediaSystemSharedContext, "mediaSystemSharedContext");
        mCurrentZoomLevel = PlaybackZoomLevel.NATIVE;
        // Starts from the zoom calculator's screen region, which pairs with the NATIVE zoom level
        // set just above.
        mVideoRegion = mZoomCalculator.mScreenVideoRegion;
        mSurfaceViewReference = new AtomicReference<>(null);

        // A pool of size one keeps queued stop and restart tasks strictly ordered, and the idle
        // thread expires after one second.
        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(SurfaceCreationListener.class);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
        builder.withFixedThreadPoolSize(1);
        builder.allowCoreThreadExpiry(1, TimeUnit.SECONDS);
        mSurfaceCallbackExecutor = builder.build();
    }

    @Override
    public void checkRendererError(final boolean checkNativeStatus) throws MediaException {
        // A stored exception, such as the surface-recreated signal, takes priority over native
        // status and is rethrown on every call until recreateVideoTrack clears it.
        if (mLastRendererException != null) {
            throw mLastRendererException;
        } else if (!checkNativeStatus) {
            return;
        }
        // Any nonzero native code becomes an exception that carries that code; zero means no
        // error.
        final int rendererError = mPlaybackStatus.checkRendererError();
        if (rendererError != 0) {
            throw new TelviNexRendererException("Error returned on NativePlaybackStatus", rendererError);
        }
    }

    @Override
    public int configureCodecs(
            @Nonnull final VideoConfig videoConfig,
            @Nonnull final AudioConfig audioConfig,
            final boolean configureDrm,
            @Nonnull final TimeSpan desiredBufferLookAheadSize) throws PlaybackException
    {
        super.configureStreamHandlers(videoConfig, audioConfig);
        mRendererJni.configureDrm();

        // The configs are kept rather than sent, because the native renderer is configured only
        // once an output display exists.
        mStoredAudioConfig = audioConfig;
        mStoredVideoConfig = videoConfig;
        mContentBufferLookAheadSize = Preconditions.checkNotNull(desiredBufferLookAheadSize, "mContentBufferLookAheadSize");
        // Always returns 1.
        return 1;
    }

    @Override
    public void configureOutputDisplay(@Nonnull final VideoRenderingSettings videoRenderingSettings) throws PlaybackException {
        // Make sure no simultaneous configuration requests can pass
        synchronized (mConfigureOutputDisplayMutex) {
            Preconditions.checkNotNull(videoRenderingSettings, "settings");
            // Both values are used later: the flag gates all surface hot swap handling, and the
            // gain is reapplied on each resume.
            mIsVideoTrackRecreationEnabled = videoRenderingSettings.mIsVideoTrackRecreationEnabled;
            mVolumeGain = videoRenderingSettings.getVolumeGain();

            // Tears down any previous surface first; if a display was already configured, this
            // also stops the native video pipeline.
            final boolean isSurfaceCleared = cleanupExistingSurface();
            final SurfaceHandlingMode mode = Preconditions.checkNotNull(videoRenderingSettings.mSurfaceHandlingMode, "mode");
            switch (mode) {
                // First CREATE call: nothing was cleared and the flag is false, so the native
                // renderer is configured with the new view. A later CREATE finds a surface to
                // clear or the flag set, so it goes through the restart path instead, because the
                // native renderer already exists.
                case CREATE:
                    createNewSurface(videoRenderingSettings);
                    if (isSurfaceCleared || mIsOutputDisplayConfigured) {
                        restartVideoPipelineWithNewSurface();
                    } else {
                        configureNativeRenderer(mSurfaceViewReference.get());
                    }
                    break;
                // ATTACH creates no surface; the native renderer is configured with a null view
                // only when no display has been configured yet.
                case ATTACH:
                    if (!isSurfaceCleared && !mIsOutputDisplayConfigured) {
                        configureNativeRenderer(null);
                    }
                    break;
                default:
                    throw new PlaybackException(String.format(Locale.US, "Unsupported surface handling mode %s", mode));

            }
            // Also set for ATTACH, so later calls skip the initial native configuration; any
            // exception above leaves it unchanged.
            mIsOutputDisplayConfigured = true;
        }
    }

    @Override
    public void dispose(final boolean disposeRendererResourcesOnly) {
        // Holding mMutex means stop or restart tasks already queued on the executor see
        // mIsDisposed afterward and return.
        synchronized (mMutex) {
            // Stops periodic sampling before the base class releases native resources.
            if (mTimer != null) {
                mTimer.cancel();
            }
            super.dispose(false);
            // Both are set only when createNewSurface ran with dynamic resize enabled.
            if (mParentViewGroup != null && mLayoutChangeListener != null) {
                mParentViewGroup.removeOnLayoutChangeListener(mLayoutChangeListener);
                mParentViewGroup = null;
            }
            mIsDisposed = true;
            mSurfaceViewReference.set(null);
            mVideoSurface.destroy();
            // reset also stops the watch, so on-demand reads stay frozen after dispose.
            mStatisticsUpdateWatch.reset();
        }
    }

    @Nonnull
    @Override
    public RendererCapabilities getRendererCapabilities() {
        return mRendererCapabilities;
    }

    @Nonnull
    @Override
    public RendererPerformanceData getRendererPerformanceData() {
        synchronized (mPerformanceDataLock) {
            // Throttle: with a 5 second interval, 6 elapsed whole seconds trigger a native
            // refresh, while 3 return the cached values. Reads are also skipped while the surface
            // is destroyed.
            if ((mStatisticsUpdateWatch.elapsed(TimeUnit.SECONDS) > mRendererStatisticsUpdateInterval.getTotalSeconds()) && !mSurfaceDestroyed) {
                // Reset then start makes the next throttle window begin at zero.
                mStatisticsUpdateWatch.reset();
                mRendererJni.getPerformanceData(mRendererPerformanceData);
                mStatisticsUpdateWatch.start();
            }
            return new RendererPerformanceData(mRendererPerformanceData, getRendererBufferStats());
        }
    }

    @Override
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Override
    public int initialize(
            @Nonnull final String profileName,
            @Nonnull final String configPath,
            final boolean audioOnly) throws PlaybackException
    {
        // The native side is initialized before the base class initialization.
        mRendererJni.initialize();
        super.initialize(0, 0, profileName, configPath, audioOnly);
        // Always returns 1.
        return 1;
    }

    @Override
    public void pause() throws PlaybackException {
        synchronized (mMutex) {
            // Cleared first, so a surface restart that happens during a pause does not resume
            // playback.
            mIsPlaying = false;
            super.pause();
        }
    }

    @Override
    public void recreateVideoTrack() {
        DLog.logf("TelviNexRenderer.recreateVideoTrack() reactivating video track.");
        // Clearing the stored exception stops checkRendererError from rethrowing the
        // surface-recreated signal.
        mLastRendererException = null;
    }

    /**
     * Acts only when both track recreation and hot swap are enabled, and never after dispose. The
     * native side is told about the new view first; the destroyed flag is then cleared so sampling
     * can resume, the counters are reset and the timer rescheduled before the position is
     * captured.
     */
    public void restartVideoPipelineWithNewSurface() {
        if (!(mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported)) {
            return;
        }
        synchronized (mMutex) {
            if (mIsDisposed) {
                return;
            }
            mRendererJni.notifySurfaceRecreated(mSurfaceViewReference.get());
            mSurfaceDestroyed = false;
            mRendererPerformanceData.reset();
            scheduleStatisticsUpdateTask();
            // Capture the position before seeking in case we're currently resumed
            long presentationTimeUs;
            try {
                // Converts the last rendered timestamp: for example, 12,345,678,000 ns becomes
                // 12,345,678 µs. If no valid timestamp is available, the cached next audio
                // timestamp is used instead.
                presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(getLastRenderedTimeStampInNanos());
            } catch (final InvalidRendererTimestampException e) {
                DLog.warnf("Failed to get the last rendered timestamp: %s. Using last cached presentation time.", e);
                presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(mCachedNextAudioPtsNanos);
            }
            // Report a seek to the most recent displayed position so that the decoding pipeline is restarted.
            mLastRendererException = new PlaybackException(PlaybackException.PlaybackError.RENDERER_VIDEO_SURFACE_RECREATED, String
                    .format("Video surface recreated, seeking to the current audio track position %s Us", presentationTimeUs), presentationTimeUs);
            // A resume failure is only logged, so the restart still completes and the stored
            // signal stays in place.
            if (mIsPlaying) {
                try {
                    resume();
                } catch (final PlaybackException e) {
                    DLog.warnf("Failed to resume the native playback engine: %s", e);
                }
            }
        }
    }

    @Override
    public void resume() throws PlaybackException {
        synchronized (mMutex) {
            // Set before resuming, so the flag records the intent even if the base resume throws.
            mIsPlaying = true;
            // Re-apply the stored volume before resuming
            setVolume(mVolumeGain);
            super.resume();
        }
    }

    @Override
    public void setHdrStatus(final boolean isHdrSupported) {
        // HDR is not handled by this renderer
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        // The range 0.5 to 2.0 is inclusive; a value of 0.25 throws IllegalArgumentException
        // before any native call.
        Preconditions.checkArgument(playbackSpeed >= 0.5f && playbackSpeed <= 2.0,
                "Playback speed for TelviNex renderer must be within [0.5 - 2.0].");
        mRendererJni.setPlaybackSpeed(playbackSpeed);
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegion videoRegion) {
        Preconditions.checkNotNull(videoRegion, "videoRegion");
        // Uses absolute dimensions and leaves mCurrentZoomLevel unchanged, so a later parent size
        // change recomputes the region from the zoom level and replaces this one.
        mVideoRegion = videoRegion;
        mVideoSurface.setAbsoluteDimensions(mVideoRegion);
        DLog.logf("Resized video surface to absolute video region: %s", mVideoRegion.toString());
    }

    @Override
    public void setVolume(final float gain) {
        Preconditions.checkArgument(gain >= 0f, "volume gain cannot be negative.");
        Preconditions.checkArgument(gain <= MAX_GAIN, "volume gain exceeds maximum");
        mVolumeGain = gain;
        // The int cast truncates, so a gain of 1.5 becomes 150.
        mRendererJni.setParam("VOOSMP_PID_AUDIO_VOLUME", (int) (gain * VOLUME_SCALE));
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel, final boolean isScreensaverOrWhyWereWatchingZoomAlreadyActive)
            throws PlaybackException
    {
        DLog.logf("Set zoom level to %s with ratio: %s", zoomLevel.mZoomLevel, zoomLevel.getZoomRatio());
        // The region comes from the zoom calculator, and the level is stored so that parent layout
        // changes reuse it.
        resizeVideoSurfaceToVideoRegion(mZoomCalculator.getVideoRegion(zoomLevel));
        mCurrentZoomLevel = zoomLevel;
    }

    public void stopVideoPipeline() {
        // Uses the same gating as the restart method. The native side is told the surface is gone,
        // and mSurfaceDestroyed pauses every performance query until the next restart.
        if (!(mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported)) {
            return;
        }
        synchronized (mMutex) {
            if (mIsDisposed) {
                return;
            }
            mRendererJni.notifySurfaceDestroyed();
            mSurfaceDestroyed = true;
        }
    }

    /**
     * Cleans up resources associated with any existing surface. Returns {@code true} if a resource was released, {@code false} otherwise.
     */
    private boolean cleanupExistingSurface() {
        // The pipeline is stopped only for a previously configured display; on the first
        // configuration this step is skipped.
        if (mIsOutputDisplayConfigured) {
            stopVideoPipeline();
        }

        // Returns false when no view is held, for example after an ATTACH configuration or on the
        // first call.
        if (mSurfaceViewReference.get() == null) {
            return false;
        }
        mSurfaceViewReference.set(null);
        // Clearing the listener before destroy detaches this renderer from the old surface's
        // callbacks.
        mVideoSurface.mCreationListener = null;
        mVideoSurface.destroy();
        // A fresh surface object is made ready for the next CREATE.
        mVideoSurface = new AndroidVideoSurface(mMediaSystemSharedContext.getAppContext());
        return true;
    }

    private void configureNativeRenderer(@Nullable final SurfaceView surfaceViewHolder) throws PlaybackException {
        // Restarts the stopwatch from zero, which opens the first throttle window for on-demand
        // statistics.
        mStatisticsUpdateWatch.reset();
        mStatisticsUpdateWatch.start();
        // Maps the stored fourCC codes to native codec ids; if configureCodecs was never called,
        // the stored configs are null and this fails.
        final int nativeAudioCodec = NativeCodecTypes.valueOf(mStoredAudioConfig.mFourCC);
        final int nativeVideoCodec = NativeCodecTypes.valueOf(mStoredVideoConfig.mFourCC);
        // The surface view is null in ATTACH mode.
        mRendererJni.configureRenderer(nativeVideoCodec,
                nativeAudioCodec,
                mStoredAudioConfig.getSampleRate(),
                mStoredAudioConfig.getChannels(),
                mStoredAudioConfig.getBitRate(),
                surfaceViewHolder,
                mRendererType);
        // Periodic sampling starts only once the native renderer is configured.
        scheduleStatisticsUpdateTask();
    }

    private void createNewSurface(@Nonnull final VideoRenderingSettings videoRenderingSettings) throws PlaybackException {
        Preconditions.checkState(videoRenderingSettings.mSurfaceHandlingMode == SurfaceHandlingMode.CREATE,
                "Only CREATE mode can be be used to create a surface");
        // One count, released by whichever surface callback arrives first, creation or
        // destruction.
        final CountDownLatch surfaceCreateLatch = new CountDownLatch(1);
        final SurfaceCreationListener creationListener = new SurfaceCreationListener(surfaceCreateLatch, mSurfaceViewReference);
        // The parent is kept so that dispose can later remove the layout listener from it.
        mParentViewGroup = Preconditions.checkNotNull(videoRenderingSettings.getParentView(), "parentViewGroup");

        // With dynamic resize, the zoom calculator measures against this parent, and the listener
        // resizes the surface whenever the parent's size changes.
        if (mIsDynamicVideoSurfaceResizeEnabled) {
            mZoomCalculator.setParentLayoutOverride(mParentViewGroup);
            mLayoutChangeListener = new LayoutChangeListener();
            mParentViewGroup.addOnLayoutChangeListener(mLayoutChangeListener);
        }

        mVideoSurface.createAsync(videoRenderingSettings.getParentView(), creationListener, videoRenderingSettings.mIsMediaOverlay,
                videoRenderingSettings.getSystemUIFlags());

        try {
            // await returns false once the timeout passes without a callback, which here becomes a
            // timeout error after ten seconds.
            if (!surfaceCreateLatch.await(SURFACE_CREATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_TIMEOUT, "TelviNexRenderer: Create android SurfaceView time out");
            }
        } catch (final InterruptedException e) {
           throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "TelviNexRenderer: Create android SurfaceView was interrupted");
        }

        // A destroy callback that arrives before creation also releases the latch but leaves the
        // reference null, and that case is reported here.
        final SurfaceView surfaceView = mSurfaceViewReference.get();
        if (surfaceView == null) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_NULL_SURFACE, "TelviNexRenderer: Unable to create android SurfaceView. "
                    + "This can be caused by the view inflation failure (out of memory) or when the user terminates the playback before the surface creation finished.");
        }
        // A view can exist while its underlying surface is not yet or no longer valid.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_INVALID_SURFACE, "TelviNexRenderer: Surface is not valid!");
        }
        // The initial size comes from the zoom level in the settings, and that level becomes the
        // current one.
        final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(videoRenderingSettings.mPlaybackZoomLevel);
        mCurrentZoomLevel = videoRenderingSettings.mPlaybackZoomLevel;

        resizeVideoSurfaceToVideoRegion(videoRegion);
    }

    /**
     * Resize video surface to specified video region.
     * @param videoRegion video region
     */
    private void resizeVideoSurfaceToVideoRegion(@Nonnull final VideoRegion videoRegion) {
        Preconditions.checkNotNull(videoRegion, "region");
        mVideoRegion = videoRegion;
        mVideoSurface.setDimensions(videoRegion.getWidth(), videoRegion.getHeight());
        DLog.logf("Resized video surface to video region: %s", mVideoRegion.toString());
    }

    private void scheduleStatisticsUpdateTask() {
        // Cancels any earlier timer so that only one sampler runs at a time.
        if(mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Takes the same lock as on-demand reads, and skips sampling entirely while the
                // surface is destroyed.
                synchronized (mPerformanceDataLock) {
                    if (mSurfaceDestroyed) {
                        return;
                    }
                    mRendererJni.getPerformanceData(mRendererPerformanceData);

                    final RendererPerformanceEventListener rendererPerformanceEventListener = getPerformanceListener();
                    // The listener is called only when the native data flags low performance;
                    // buffer stats are passed as an empty list.
                    if (rendererPerformanceEventListener != null && mRendererPerformanceData.isLowPerformanceDetected()) {
                        final RendererPerformanceData rendererPerformanceData = new RendererPerformanceData(mRendererPerformanceData, ImmutableList.of());
                        rendererPerformanceEventListener.onLowPerformanceReported(rendererPerformanceData);
                    }
                }
            }

        };
        // Runs first after 100 ms and then at a fixed delay of one sampling period; with a 1000 ms
        // period, runs start near 100, 1100 and 2100 ms.
        mTimer.schedule(task, PERF_DATA_TIMER_START_DELAY_IN_MILLIS, mPlaybackPerformanceConfiguration.getPerformanceSamplingFrequency()
                .getTotalMilliseconds());
    }

    /**
     * Listener to observe video surface creation events.
     */
    @SuppressWarnings("checkstyle:InnerTypeLast")
    public class SurfaceCreationListener implements AndroidVideoSurface.CreationListener {

        /**
         * Counted down by the first create or destroy callback; a count of zero afterwards marks
         * any later callback as a mid-playback surface change.
         */
        private final CountDownLatch mSurfaceCreateLatch;

        /**
         * The same reference the renderer reads; createNewSurface passes it in.
         */
        private final AtomicReference<SurfaceView> mSurfaceViewReference;

        private SurfaceCreationListener(@Nonnull final CountDownLatch surfaceCreateLatch, @Nonnull final AtomicReference<SurfaceView> surfaceReference) {
            mSurfaceCreateLatch = Preconditions.checkNotNull(surfaceCreateLatch, "surfaceCreateLatch");
            mSurfaceViewReference = Preconditions.checkNotNull(surfaceReference, "surfaceReference");
        }

        @Override
        public void onCreated(@Nonnull final SurfaceHolder holder) {
            // A later creation with hot swap active queues a restart. Otherwise the view is stored
            // and the latch released; once the count is already zero, countDown does nothing.
            if (mSurfaceCreateLatch.getCount() == 0 && !mIsDisposed && mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported) {
                DLog.logf("SurfaceCreationListener video surface recreated mid-flight %s", holder);
                mSurfaceCallbackExecutor.execute(TelviNexRenderer.this::restartVideoPipelineWithNewSurface);
            } else {
                DLog.logf("SurfaceCreationListener video surface created %s", holder);
                // Stores the view before countDown, so the thread returning from await in
                // createNewSurface sees it.
                mSurfaceViewReference.set(mVideoSurface.getSurfaceView());
                mSurfaceCreateLatch.countDown();
            }
        }

        @Override
        public void onDestroyed(@Nonnull final SurfaceHolder holder) {
            // Mirrors onCreated: a later destruction with hot swap active queues a pipeline stop
            // on the executor.
            if (mSurfaceCreateLatch.getCount() == 0 && !mIsDisposed && mIsVideoTrackRecreationEnabled && mIsVideoSurfaceHotSwapSupported) {
                DLog.logf("SurfaceCreationListener video surface destroyed mid-flight %s", holder);
                mSurfaceCallbackExecutor.execute(TelviNexRenderer.this::stopVideoPipeline);
            } else {
                DLog.logf("SurfaceCreationListener video surface destroyed %s", holder);
                // Set to null before the latch is released, so a destruction that comes before
                // creation surfaces as the null-surface error in createNewSurface.
                mSurfaceViewReference.set(null);
                mSurfaceCreateLatch.countDown();
            }
        }

    }

    @SuppressWarnings("checkstyle:InnerTypeLast")
    public class LayoutChangeListener implements View.OnLayoutChangeListener {

        private LayoutChangeListener() { }

        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop,
                                   final int oldRight, final int oldBottom) {
            // Only a change in width or height triggers a resize; a move that keeps the size is
            // ignored. For example, a width changing from 1920 to 1280 recomputes the region.
            final int newWidth = v.getWidth();
            final int newHeight = v.getHeight();

            if (newWidth != (oldRight - oldLeft) || newHeight != (oldBottom - oldTop)) {
                // Recomputes the region for the current zoom level, with the zoom calculator
                // measuring against the parent layout override set in createNewSurface.
                final VideoRegion newVideoRegion = mZoomCalculator.getVideoRegion(mCurrentZoomLevel);
                DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface to (w=%s h=%s).", newWidth, newHeight,
                        newVideoRegion.getWidth(), newVideoRegion.getHeight());
                resizeVideoSurfaceToVideoRegion(newVideoRegion);
            }
        }
    }
}
