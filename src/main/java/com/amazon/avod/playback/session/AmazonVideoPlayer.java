/*
 * Adapts a PlaybackSession to the player and PlaybackExperienceController interfaces. Most control
 * calls first check a terminated flag. Play, pause and seek are then queued as actions on the
 * playback engine's state machine, and other requests go to the content session. Reads of
 * position, duration, languages, live window and capabilities ask the content session when it
 * exists and fall back to the atomic or volatile caches held here when it is missing or
 * restarting, or throws IllegalStateException. prepareAsync stores the VideoSpecification that
 * changeAudio, the UTC helpers and live info rely on, and restart replaces it and reports the
 * restart to several metric sinks. setRenderingSettings must run before initializeIVAWebView,
 * because it supplies the web view provider, request handler and dimensions.
 */
package com.amazon.avod.playback.session;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.power.PowerManagementLock;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.iva.IVAClientRequestHandler;
import com.amazon.avod.media.playback.iva.IVAPmetMetric;
import com.amazon.avod.media.playback.reporting.PlayerHealthReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceFulfillmentReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusErrorEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.support.RendererCapabilities;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playback.AutoEvalPlayerPerformanceEvaluator;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.OriginFailoverTestingManager;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.IVAAloysiusMetric;
import com.amazon.avod.playback.session.iva.simid.IVAContainerLoadStatus;
import com.amazon.avod.playback.session.iva.simid.IVAContainerLoadStatusListener;
import com.amazon.avod.playback.session.iva.simid.message.Dimensions;
import com.amazon.avod.playback.session.iva.simid.message.EnvironmentData;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.video.sdk.player.PlayerIVAWebViewProvider;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own PlaybackExperienceController, and getPlaybackExperienceController returns this.
 */
public class AmazonVideoPlayer extends VideoPlayerBase implements PlaybackExperienceController {

    public final AVODContentUrlPolicyManager mUrlPolicyManager;
    public final DiagnosticsController mDiagnosticController;
    public final PlaybackSession mPlaybackSession;
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final PowerManagementLockFactory mPowerLockFactory;
    public final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    public final TimelineUtils mTimelineUtils;
    public final PlaybackMediaEventReporters mMediaEventReporters;
    public final AloysiusDeviceFulfillmentReporter mAloysiusDeviceFulfillmentReporter;
    public final PlayerRestartConfig mPlayerRestartConfig;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    public final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;
    public final AutoEvalPlayerPerformanceEvaluator mAutoEvalPlayerPerformanceEvaluator;
    public final PlayerHealthReporter mPlayerHealthReporter;
    public final OriginFailoverTestingManager mOriginFailoverTestingManager;
    public final EventAdapter mClientEventAdapter;
    /**
     * Starts empty. start and setRenderingSettings acquire it, and pause and terminatePlayback
     * release it, each use checking for null first.
     */
    public final AtomicReference<PowerManagementLock> mWifiLock = new AtomicReference<>(null);
    public final AloysiusReportingExtensions mREX;

    /**
     * Set when a seek is requested; while set, the cached position is reported as the current position.
     */
    public volatile boolean mIsSeeking = false;

    /**
     * Set once by terminatePlayback. After that prepareAsync, start, pause, seeks,
     * setRenderingSettings and notifyUserLaunchedPlayback log a warning and return.
     */
    public volatile boolean mIsTerminated = false;
    public PlaybackZoomLevel mZoomLevel;
    /**
     * Turned on by restart through getAndSet. While true, the getters skip the content session and
     * answer from the caches, and a later restart proceeds only if it overrides with an unseen
     * content-session UUID.
     */
    public final AtomicBoolean mIsRestarting;
    /**
     * Offset between media time and UTC. It is refreshed from the manifest on each conversion, and
     * the last good value is reused while the session is rebuilding.
     */
    public volatile long mCachedAvailabilityStartTimeMillis = 0L;
    /**
     * Last live window bounds read from the content session; they are kept when a read throws.
     */
    public volatile long mCachedLiveTimeWindowStartTimeMillis = 0L;
    public volatile long mCachedLiveTimeWindowEndTimeMillis = 0L;
    /**
     * Fallback position. It is seeded with the start time by prepareAsync, set to the target by
     * each seek, and refreshed by getCurrentPositionAsTimeSpan.
     */
    public final AtomicReference<TimeSpan> mCachedPosition;
    /**
     * MAX_VALUE until an active session reports a duration, so getDuration reports an effectively
     * unbounded length before then.
     */
    public final AtomicReference<TimeSpan> mCachedContentDuration;
    public final AtomicReference<TimeSpan> mCachedLastAvailableTime;
    /**
     * Starts at zero. A non-ad seek made before any active session has reported a duration is
     * therefore clamped to zero, because min(target, 0) is 0 for any target that has passed the
     * lower bound.
     */
    public final AtomicReference<TimeSpan> mCachedLastSeekablePosition;
    public final AtomicReference<Optional<String>> mCachedLanguage;
    /**
     * Content-session UUIDs of restarts that have been applied. An overriding restart carrying one
     * of these UUIDs is ignored.
     */
    public final Set<String> mRestartingContentSessionUUIDs = Sets.newConcurrentHashSet();
    /**
     * Filled once an engine exists and then reused. RendererCapabilities.NONE is returned but
     * never stored, so later calls try again.
     */
    public RendererCapabilities mRendererCapabilities = null;
    /**
     * The Optional caches below stay absent until the first successful read. Getters that need a
     * value throw IllegalStateException through checkState while they are still absent.
     */
    public Optional<Set<String>> mCachedAvailableSubtitleLanguageCodes;
    public Optional<Boolean> mCachedIsStreamingSubtitlesSupported;
    public Optional<Set<String>> mCachedAvailableAudioLanguages;
    public Optional<String> mCachedCurrentAudioLanguage;
    /**
     * Null until getLiveEventInfo or seekToUTC reads a context from the content session. After
     * that it keeps the last context read.
     */
    public ContentSessionContext mCachedContentSessionContext;
    public Optional<LiveEventInfo> mCachedLiveEventInfo;
    /**
     * Created by initializeIVAWebView. While it is non-null, further initialize calls report
     * FAILED; terminatePlayback clears its load-status listener but not the handler itself.
     */
    public AdClipSimidCreativeJSHandler mAdClipSimidCreativeJSHandler;
    public VideoRegion mVideoRegion;
    public PlayerIVAWebViewProvider mWebViewProvider;
    public IVAClientRequestHandler mIvaRequestHandler;
    /**
     * Set by setRenderingSettings from the parent view's position and measured size, or all zeros
     * when there is no parent view, and used as the video dimensions in the IVA environment data.
     */
    public Dimensions mWebViewDimensions;
    // Milliseconds since epoch.
    public Long mPlayStartPositionUTCMillis;

    /**
     * Null until prepareAsync and replaced by restart. It is atomic because getters on other
     * threads read it while a restart swaps it.
     */
    public final AtomicReference<VideoSpecification> mVideoSpecification;

    /**
     * Public entry point. It supplies a new OriginFailoverTestingManager and the singleton
     * fulfillment and REX reporters, then delegates to the full constructor.
     */
    public AmazonVideoPlayer(final VideoSpecification specification,
                             final AVODContentUrlPolicyManager urlPolicyManager,
                             final BaseDrmSystem drmSystem,
                             final PlaybackEventTransport playbackEventTransport,
                             final PlaybackListenerProxy playbackListenerProxy,
                             final DiagnosticsController diagnosticsController,
                             final PlaybackSession playbackSession,
                             final PowerManagementLockFactory powerManagementLockFactory,
                             final SmoothStreamingVideoPresentationEventReporter eventReporter,
                             final TimelineUtils timelineUtils,
                             final DeviceRebootErrorConfig deviceRebootErrorConfig,
                             final LiveWindowDuration playerLiveWindowDuration,
                             final PlaybackZoomConfig playbackZoomConfig,
                             final PlayerRestartConfig playerRestartConfig,
                             final DeviceConfiguration deviceConfiguration,
                             final PlaybackMediaEventReporters playbackMediaEventReporters,
                             final HighFrameRatePlayerPerformanceEvaluator hfrPlayerPerformanceEvaluator,
                             final AutoEvalPlayerPerformanceEvaluator autoEvalPlayerPerformanceEvaluator,
                             final PlaybackPmetMetricReporter playbackPmetMetricReporter,
                             final PlayerHealthReporter playerHealthReporter) {
        this(specification,
             urlPolicyManager,
             drmSystem,
             playbackEventTransport,
             playbackListenerProxy,
             diagnosticsController,
             playbackSession,
             powerManagementLockFactory,
             eventReporter,
             timelineUtils,
             deviceRebootErrorConfig,
             playerLiveWindowDuration,
             playbackZoomConfig,
             playerRestartConfig,
             deviceConfiguration,
             playbackMediaEventReporters,
             hfrPlayerPerformanceEvaluator,
             autoEvalPlayerPerformanceEvaluator,
             new OriginFailoverTestingManager(),
             playbackPmetMetricReporter,
             playerHealthReporter,
             AloysiusDeviceFulfillmentReporter.INSTANCE,
                AloysiusReportingExtensions.SingletonHolder.INSTANCE
        );
    }
    /**
     * Package-private constructor that takes every collaborator explicitly, including the failover
     * manager and the two reporters.
     */
    AmazonVideoPlayer(final VideoSpecification specification,
                      final AVODContentUrlPolicyManager urlPolicyManager,
                      final BaseDrmSystem drmSystem,
                      final PlaybackEventTransport playbackEventTransport,
                      final PlaybackListenerProxy playbackListenerProxy,
                      final DiagnosticsController diagnosticsController,
                      final PlaybackSession playbackSession,
                      final PowerManagementLockFactory powerManagementLockFactory,
                      final SmoothStreamingVideoPresentationEventReporter eventReporter,
                      final TimelineUtils timelineUtils,
                      final DeviceRebootErrorConfig deviceRebootErrorConfig,
                      final LiveWindowDuration playerLiveWindowDuration,
                      final PlaybackZoomConfig playbackZoomConfig,
                      final PlayerRestartConfig playerRestartConfig,
                      final DeviceConfiguration deviceConfiguration,
                      final PlaybackMediaEventReporters playbackMediaEventReporters,
                      final HighFrameRatePlayerPerformanceEvaluator hfrPlayerPerformanceEvaluator,
                      final AutoEvalPlayerPerformanceEvaluator autoEvalPlayerPerformanceEvaluator,
                      final OriginFailoverTestingManager originFailoverTestingManager,
                      final PlaybackPmetMetricReporter playbackPmetMetricReporter,
                      final PlayerHealthReporter playerHealthReporter,
                      final AloysiusDeviceFulfillmentReporter aloysiusDeviceFulfillmentReporter,
                      final AloysiusReportingExtensions rex) {
        super(playbackListenerProxy);

        // Stays null until prepareAsync, so toString shows "(Unspecified content)" and the
        // spec-dependent getters return absent or throw until then.
        mVideoSpecification = new AtomicReference<>(null);

        mIsRestarting = new AtomicBoolean(false);
        // Position and last-seekable start at zero, while duration and last-available start at
        // MAX_VALUE, which means unknown.
        mCachedPosition = new AtomicReference<>(TimeSpan.ZERO);
        mCachedContentDuration = new AtomicReference<>(TimeSpan.MAX_VALUE);
        mCachedLastAvailableTime = new AtomicReference<>(TimeSpan.MAX_VALUE);
        mCachedLastSeekablePosition = new AtomicReference<>(TimeSpan.ZERO);
        mCachedLanguage = new AtomicReference<>(Optional.<String>absent());
        mCachedIsStreamingSubtitlesSupported = Optional.absent();
        mCachedAvailableSubtitleLanguageCodes = Optional.absent();
        mCachedAvailableAudioLanguages = Optional.absent();
        mCachedCurrentAudioLanguage = Optional.absent();
        mCachedContentSessionContext = null;
        mCachedLiveEventInfo = Optional.absent();
        mPlayStartPositionUTCMillis = null;

        // Both evaluators are checked before the EventAdapter is built, because the adapter is
        // handed them directly.
        mHighFrameRatePlayerPerformanceEvaluator = Preconditions.checkNotNull(hfrPlayerPerformanceEvaluator, "highFrameRatePlayerPerformanceEvaluator");
        mAutoEvalPlayerPerformanceEvaluator = Preconditions.checkNotNull(autoEvalPlayerPerformanceEvaluator, "autoEvalPlayerPerformanceEvaluator");

        //noinspection ThisEscapedInObjectConstruction
        mClientEventAdapter = new EventAdapter(drmSystem, playbackListenerProxy,
                playbackEventTransport, this, deviceRebootErrorConfig,
                hfrPlayerPerformanceEvaluator, autoEvalPlayerPerformanceEvaluator, EventAdapterConfig.SingletonHolder.INSTANCE,
                playbackMediaEventReporters);
        mUrlPolicyManager = Preconditions.checkNotNull(urlPolicyManager, "urlPolicyManager");
        mDiagnosticController = Preconditions.checkNotNull(diagnosticsController, "diagController");
        mPlaybackSession = Preconditions.checkNotNull(playbackSession, "playbackSession");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPowerLockFactory = Preconditions.checkNotNull(powerManagementLockFactory, "powerLockFactory");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mTimelineUtils = Preconditions.checkNotNull(timelineUtils, "timelineUtils");

        // This and deviceConfiguration are only checked for null and are not kept.
        Preconditions.checkNotNull(playerLiveWindowDuration, "liveWindowDuration");

        Preconditions.checkNotNull(playbackZoomConfig, "playbackZoomConfig");
        // The initial zoom level comes from the config, and setZoomLevel compares later requests
        // against it.
        mZoomLevel = playbackZoomConfig.getPlaybackZoomLevel();

        mPlayerRestartConfig = Preconditions.checkNotNull(playerRestartConfig, "playerRestartConfig");
        Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        mMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        mOriginFailoverTestingManager = Preconditions.checkNotNull(originFailoverTestingManager, "originFailoverTestingManager");
        mPlayerHealthReporter = Preconditions.checkNotNull(playerHealthReporter, "playerHealthReporter");
        mAloysiusDeviceFulfillmentReporter = Preconditions.checkNotNull(aloysiusDeviceFulfillmentReporter, "aloysiusDeviceFulfillmentReporter");
        mREX = Preconditions.checkNotNull(rex, "rex");
    }

    @Override
    public void prepareAsync(final VideoSpecification videoSpecification, File filesDir) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        final PlaybackMediaEventReporters playbackMediaEventReporters = mMediaEventReporters;
        // Runs before the terminated check, so the reporters are initialized even when the rest of
        // the call is then ignored.
        playbackMediaEventReporters.initialize(this, this, ContentType.isLive(videoSpecification.mContentType));


        if (mIsTerminated) {
            DLog.warnf("Ignoring PrepareAsync call after Terminate for %s", this);
            return;
        }

        DLog.logf("PrepareAsync %s", this);

        // Hands the session context and resources to both evaluators. checkNotNull throws
        // NullPointerException if the session has none yet.
        mHighFrameRatePlayerPerformanceEvaluator.playbackSessionContext = mPlaybackSession.getContext();
        final PlaybackSessionContext playbackSessionContext = mPlaybackSession.getContext();
        final PlaybackSessionResources playbackSessionResources = mPlaybackSession.getResources();
        mAutoEvalPlayerPerformanceEvaluator.mPlaybackSessionContext =
                Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mAutoEvalPlayerPerformanceEvaluator.mPlaybackSessionResources =
                Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");

        // Keep only the primary audio track id in the VideoSpecification.
        ImmutableList<String> audioTrackIds = videoSpecification.mAudioTrackIds.size() == 0 ?
                (ImmutableList.<String>of()) : (ImmutableList.<String>of(videoSpecification.mAudioTrackIds.get(0)));
        VideoSpecification.Builder videoSpecificationBuilder
                = new VideoSpecification.Builder(videoSpecification);
        videoSpecificationBuilder.mAudioTrackIds = audioTrackIds;
        final VideoSpecification adjustedVideoSpecification = videoSpecificationBuilder.build();

        // The spec is stored before onVideoSpecificationChanged, which reads it back to report the
        // prepare.
        mVideoSpecification.set(adjustedVideoSpecification);
        onVideoSpecificationChanged();

        // Position reads made before an engine exists return the requested start time instead of
        // zero.
        mCachedPosition.set(adjustedVideoSpecification.mStartTime);

        // The health reporter gets the caller's original specification, not the one trimmed to a
        // single audio track.
        mPlayerHealthReporter.initialize(this, videoSpecification, mPlaybackSession);
    }

    @Override
    public boolean isPlaybackSpeedAdjustmentSupported() {
        // Before an engine exists this asks RendererCapabilities.NONE rather than the real
        // renderer.
        return getRendererCapabilities().isPlaybackSpeedAdjustmentSupported();
    }

    @Override
    public boolean isVideoTrackRecreationSupported() {
        // The answer is the renderer's background-audio playback capability.
        return getRendererCapabilities().isBackgroundAudioPlaybackSupported();
    }

    @Override
    public void setPlaybackSpeed(final float rate) {
        // Without an engine the new speed is dropped and is not remembered for later.
        final VideoPlaybackEngine playbackEngine
                = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.setPlaybackSpeed(rate);
        }
    }

    @Override
    public String toString() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        // Used in every log line of this class to identify the player by its specification.
        return String.format(Locale.US, "[SmoothStreamingVideoPlayer for %s]", videoSpecification == null ? "(Unspecified content)" : videoSpecification);
    }

    @Override
    public void terminatePlayback(boolean forceTermination, MediaException mediaException) {
        if (mIsTerminated) {
            DLog.warnf("Ignoring duplicate Terminate call for %s", this);
            return;
        }

        // Detaches the IVA load-status listener from the handler before anything else is torn
        // down.
        if (mAdClipSimidCreativeJSHandler != null) {
            DLog.logf("Release IVA container load status listener.");
            mAdClipSimidCreativeJSHandler.mIvaContainerLoadStatusListener = null;
        }

        DLog.logf("Terminate %s", this);

        // The flag is raised before the session is terminated, so control calls made during
        // teardown are already rejected.
        mIsTerminated = true;

        PowerManagementLock maybeWifiLock = mWifiLock.get();
        if (maybeWifiLock != null) {
            maybeWifiLock.release();
        }

        // The session is terminated before the failover testing manager and the health reporter.
        mPlaybackSession.terminate(forceTermination, mediaException);

        mOriginFailoverTestingManager.terminate();
        mPlayerHealthReporter.terminate();
    }

    @Override
    public void start() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Start call after Terminate for %s", this);
            return;
        }

        DLog.logf("Start %s", this);

        PowerManagementLock maybeWifiLock = mWifiLock.get();
        if (maybeWifiLock != null) {
            maybeWifiLock.acquire();
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.mStateMachine.enqueueAction(
                    new PlayAction(playbackEngine.getPlaybackState()));
        }
    }

    @Override
    public void pause() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Pause call after Terminate for %s", this);
            return;
        }

        DLog.logf("Pause %s", this);

        PowerManagementLock maybeWifiLock = mWifiLock.get();
        if (maybeWifiLock != null) {
            maybeWifiLock.release();
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.mStateMachine.enqueueAction(new PauseAction());
        }
    }

    /**
     * Only Applicable to VOD Playback.
     * For Live, please use seekToUTC(long timeSinceEpoch).
     */
    @Override
    public void seekTo(final long timeInMillis) {
        // Treats the time as a manual seek in manifest (media) time, with the same clamping as
        // seekToManifestPosition.
        seekToManifestPosition(timeInMillis, SeekAction.SeekCause.MANUAL);
    }

    @Override
    public void seekToManifestPosition(final long timeInMillis, final SeekAction.SeekCause seekCause) {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Seek call after Terminate for %s", this);
            return;
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (null == playbackEngine) {
            DLog.warnf("Ignoring Seek call because video playback engine is null.");
            return;
        }

        TimeSpan actualSeekPosition;
        // Ad-driven seeks use the raw target with no bounds, so they can land before the live
        // lookback start or past the end margin.
        if (SeekAction.SeekCause.AD_SKIP == seekCause || SeekAction.SeekCause.AD_SEEK_OVER == seekCause) {
            // Do not adjust seekToSpan if seek happened during ad playback
            actualSeekPosition = TimeSpan.fromMilliseconds(timeInMillis);
        } else {
            final Optional<LiveEventInfo> liveEventInfo = getLiveEventInfo();
            final LiveEventInfo eventInfo = liveEventInfo.orNull();

            final long startTimeInMillis;
            // Live lower bound: the window end minus the lookback, converted to media time. For
            // example, window end 1,000,000 UTC ms, lookback 600,000 and availability start
            // 100,000 give 400,000 UTC, which is media time 300,000.
            if (eventInfo != null) {
                final long windowEndMillis = getLiveTimeWindowEndMillis();
                final long startTimeMillisUTC = windowEndMillis - eventInfo.getLookBackDurationMillis(windowEndMillis);
                startTimeInMillis = convertUTCMillisToMediaTime(startTimeMillisUTC);
            } else {
                startTimeInMillis = 0;
            }

            // don't allow seeking to before the earliest available time
            TimeSpan seekTargetBeforeWhichKmTickmarksWouldBeEnabled = TimeSpan.fromMilliseconds(startTimeInMillis);
            TimeSpan boundedSeekTo = TimeSpan.fromMilliseconds(Math.max(timeInMillis, seekTargetBeforeWhichKmTickmarksWouldBeEnabled.getTotalMilliseconds()));

            // Don't allow seek beyond what is currently available in the buffer.
            TimeSpan lastSeekablePosition = this.mCachedLastSeekablePosition.get();
            final ContentSession contentSession = mPlaybackSession.getContentSession();
            // The bound is refreshed only from an active session that is not restarting. Otherwise
            // the cached last-seekable position is used.
            if (!isRestarting() && contentSession != null && contentSession.isActive()) {
                try {
                    final TimeSpan contentDuration;
                    TimeSpan seekingBeyondEndMargin = mTimelineUtils.mSeekingBeyondEndMargin;
                    // For downloads, the end is what has been fetched so far, and the margin also
                    // covers the cache size needed for playback.
                    if (contentSession.getContext().mSessionType.mIsDownload) {
                        contentDuration = contentSession.getLastAvailableTime();
                        seekingBeyondEndMargin = TimeSpan.add(
                                mTimelineUtils.mRequiredCacheSizeForPlayback,
                                seekingBeyondEndMargin);
                    } else {
                        contentDuration = contentSession.getContext().getDuration();
                    }
                    // For example, a duration of 3,600,000 ms with a 10,000 ms margin gives
                    // 3,590,000, so a seek to 4,000,000 lands there. A duration shorter than the
                    // margin gives zero.
                    lastSeekablePosition = contentDuration.compareTo(seekingBeyondEndMargin) < 0
                            ? TimeSpan.ZERO
                            : TimeSpan.difference(contentDuration, seekingBeyondEndMargin);
                    mCachedLastSeekablePosition.set(lastSeekablePosition);
                } catch (final IllegalStateException e) {
                    DLog.logf("The content session is under (re)construction. Using cached lastSeekablePosition.");
                }
            }

            boundedSeekTo = TimeSpan.fromMilliseconds(Math.min(boundedSeekTo.getTotalMilliseconds(), lastSeekablePosition.getTotalMilliseconds()));
            actualSeekPosition = boundedSeekTo;
        }

        mCachedPosition.set(actualSeekPosition);
        mIsSeeking = true;
        DLog.logf("Seek %s to position: %s millis, adjusted to %s millis",
                this, timeInMillis, actualSeekPosition.getTotalMilliseconds());
        // The SeekAction carries the state the state machine is in at the moment the seek is
        // queued.
        final PlaybackState playbackState = playbackEngine.mStateMachine.mState.getState();
        playbackEngine.mStateMachine.enqueueAction(new SeekAction(actualSeekPosition, playbackState, seekCause));
    }

    /**
     * Retrieves the duration of video in milliseconds.
     *
     * @return The duration of video in milliseconds.
     */
    @Override
    public long getDuration() {
        // A negative duration is reported as the MAX_VALUE length, the same value used while the
        // duration is unknown.
        final long duration = getContentDuration().getTotalMilliseconds();
        if (duration < 0) {
            return TimeSpan.MAX_VALUE.getTotalMilliseconds();
        }
        return duration;
    }

    @Override
    public ContentSession getContentSession() {
        return mPlaybackSession.getContentSession();
    }

    @Override
    public void scaleVolume(final float multiplier) {
        final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSession.getPlaybackEngine();
        if (videoPlaybackEngine != null) {
            videoPlaybackEngine.setVolume(multiplier);
        }
    }

    @Override
    @Deprecated
    public int getBufferPercentage() {
        // Refreshes the last available time only when not restarting. The cache starts at
        // MAX_VALUE until a read succeeds.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (!isRestarting() && contentSession != null) {
            try {
                final TimeSpan lastAvailableTime = contentSession.getLastAvailableTime();
                mCachedLastAvailableTime.set(lastAvailableTime);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached lastAvailableTime.");
            }
        }
        // The result is last available ×100 divided by duration, both in nanoseconds, with the
        // divisor kept at least 1. For example, 30 s buffered of 120 s gives 25.
        return (int) ((mCachedLastAvailableTime.get().mTimeNanoSeconds * 100)
                / Math.max(getContentDuration().mTimeNanoSeconds, 1));
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(final boolean isRestricted) {
        // Skipped without effect, and not remembered, when there is no session or it is being
        // rebuilt.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setPlaybackRestrictedToBufferedContent(isRestricted);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip setRestrictPlaybackToBufferedContent.");
            }
        }
    }

    @Override
    public void setFailoverZigZagSpeed(final int zigZagSpeed) {
        // Delegates with the current session so the testing manager can act on that session.
        mOriginFailoverTestingManager.setFailoverZigZagSpeed(zigZagSpeed, mPlaybackSession);
    }

    @Override
    public void overrideVideoQuality(final QualityLevel qualityLevel) {
        // Same skip pattern: the override is lost if the session is absent or rebuilding.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setVideoQualityOverride(qualityLevel);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip overrideVideoQuality.");
            }
        }
    }

    @Override
    public void startSubtitleDownload(final String subtitleUrl) {
        // Starts the engine's subtitle download. There is nothing to start when no engine exists.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (null != playbackEngine) {
            playbackEngine.getSubtitlesEngine().startDownload();
        }
    }

    @Override
    public void stopSubtitleDownload() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (null != playbackEngine) {
            playbackEngine.getSubtitlesEngine().stopDownload();
        }
    }

    @Override
    public void registerSubtitleListener(final SubtitlesListener subtitlesListener) {
        Preconditions.checkNotNull(subtitlesListener, "subtitlesListener");
        // Without an engine the listener is not registered and is not kept for a later engine.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (null != playbackEngine) {
            final SubtitlesEngine subtitlesEngine = playbackEngine.getSubtitlesEngine();
            // Adds under the subtitles engine's mutex, the same lock deregistration takes.
            synchronized (subtitlesEngine.mMutex) {
                subtitlesEngine.mSubtitlesListenerSet.add(subtitlesListener);
            }
        }
    }

    @Override
    public void deregisterSubtitleListener(final SubtitlesListener subtitlesListener) {
        Preconditions.checkNotNull(subtitlesListener, "subtitlesListener");
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (null != playbackEngine) {
            final SubtitlesEngine subtitlesEngine = playbackEngine.getSubtitlesEngine();
            synchronized (subtitlesEngine.mMutex) {
                subtitlesEngine.mSubtitlesListenerSet.remove(subtitlesListener);
            }
        }
    }

    @Override
    public int getBitrateCapBps() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession == null || !contentSession.isActive() || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getBitrateCapBps();
    }

    @Override
    public QualityLevel getResolutionCap(final int maxResolutionLevel) throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession == null || !contentSession.isActive() || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getResolutionCap(maxResolutionLevel);
    }

    @Override
    public void changeAudio(final String audioStream,
                            final AudioFormat overriddenAudioQualityLevelFormat,
                            final String trigger,
                            final boolean useLanguage) {
        Preconditions.checkArgument(audioStream != null,
                "audioTrackId or audioFormat must be non-null.");

        final VideoSpecification videoSpecification = mVideoSpecification.get();
        Preconditions.checkState(videoSpecification != null, "Cannot call changeAudio before invoking prepareAsync");

        final TimeSpan seekToSpan;
        // Live streams restart at the current UTC position and VOD at the media position, because
        // the restart spec's start time is read in that form.
        if (videoSpecification.isLiveStream()) {
            seekToSpan = TimeSpan.fromMilliseconds(getCurrentPositionUTC());
        } else {
            seekToSpan = getCurrentPositionAsTimeSpan();
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Captures the renderer's current video region so the restarted player keeps it. Without
        // an engine the last region captured, possibly null, is reused.
        if (playbackEngine != null) {
            mVideoRegion = playbackEngine.mRenderer.getVideoRegion();
        }
        final VideoSpecification.Builder videoSpecBuilder = new VideoSpecification.Builder(videoSpecification);
        videoSpecBuilder.mStartTime = seekToSpan;
        videoSpecBuilder.mVideoRegion = mVideoRegion;

        boolean hasChanged = false;

        if (audioStream != null) {
            // When useLanguage is true the string is an audio language. Otherwise it replaces the
            // track list with just this id.
            if (useLanguage) {
                videoSpecBuilder.mAudioLanguage = audioStream;
            } else {
                videoSpecBuilder.mAudioTrackIds = ImmutableList.of(audioStream);
                videoSpecBuilder.mPrimaryAudioTrackId = audioStream;
            }
            hasChanged = true;
        }

        if (hasChanged) {
            final VideoSpecification restartVideoSpec = videoSpecBuilder.build();
            final PlaybackRestartEvent restartEvent
                    = PlaybackRestartEvent.newAudioChangeEvent(PlaybackRestartEvent.AUDIO_TRACK_CHANGE, trigger, null);
            restart(restartVideoSpec, restartEvent);
        } else {
            Preconditions2.failWeakly("Audio restart event sent when neither audio track nor audio format changed.");
        }
    }

    public String getCurrentCdn() {
        // Returns null when there is no session or URL selector. Otherwise it returns the CDN name
        // of the URL in use.
        if (this.mPlaybackSession.getContentSession() != null
                && this.mPlaybackSession.getContentSession().getContentUrlSelector() != null) {
            return this.mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().cdnName;
        } else {
            return null;
        }
    }

    public String getCurrentOrigin() {
        // Returns null in the same cases as getCurrentCdn. Otherwise it returns the origin of the
        // URL in use.
        if (this.mPlaybackSession.getContentSession() != null
                && this.mPlaybackSession.getContentSession().getContentUrlSelector() != null) {
            return this.mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().origin;
        } else {
            return null;
        }
    }

    @Override
    public Optional<String> getCurrentAudioLanguage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                final String currentAudioLanguageString = contentSession.getCurrentAudioLanguage();
                // A null or empty language is stored as absent. A read that throws leaves the
                // previous value, which is absent until a read succeeds.
                mCachedCurrentAudioLanguage = Strings.isNullOrEmpty(currentAudioLanguageString)
                        ? Optional.<String>absent()
                        : Optional.of(currentAudioLanguageString);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached currentAudioLanguage.");
            }
        }

        return mCachedCurrentAudioLanguage;
    }

    @Override
    public Optional<String> getAudioTrackId() {
        // Absent before prepareAsync. After prepareAsync or changeAudio by track id, the list
        // holds at most one id.
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (videoSpecification == null) {
            return Optional.<String>absent();
        }

        List<String> audioTrackIds = videoSpecification.mAudioTrackIds;
        return audioTrackIds.size() == 0 ? Optional.<String>absent() : Optional.<String>of(audioTrackIds.get(0));
    }

    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList()
            throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        try {
            // Also fails during a restart, rather than returning metadata from the session being
            // replaced.
            if (contentSession == null || isRestarting()) {
                throw new IllegalPlayerStateException("The content session is under (re)construction.");
            }
            return contentSession.getAudioTrackMetadataList();
        } catch (final NullPointerException ex) {
            throw new IllegalPlayerStateException(ex.getMessage());
        }
    }

    @Override
    public Set<String> getAvailableAudioLanguages() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailableAudioLanguages = Optional.of(contentSession.getAvailableAudioLanguages());
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached availableAudioLanguages.");
            }
        }

        // Throws if no session has ever returned languages. After that, the last set read is
        // returned even while the session is rebuilding.
        Preconditions.checkState(mCachedAvailableAudioLanguages.isPresent(),
                "Cannot call getAvailableAudioLanguages before session is created");

        return mCachedAvailableAudioLanguages.get();
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (null != playbackEngine) {
            // Refreshed whenever an engine exists. Without one, the last answer is reused, and the
            // call throws if there never was one.
            mCachedIsStreamingSubtitlesSupported = Optional.of(playbackEngine.getSubtitlesEngine().isStreamingSubtitlesSupported());
        }

        Preconditions.checkState(mCachedIsStreamingSubtitlesSupported.isPresent(),
                "must not call isStreamingSubtitlesSupported before player is active");

        return mCachedIsStreamingSubtitlesSupported.get();
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (null != playbackEngine) {
            final SubtitlesEngine subtitlesEngine = playbackEngine.getSubtitlesEngine();
            // Marks the subtitles callback done and adds one to the engine's count of submitted
            // subtitle samples.
            subtitlesEngine.mCallbackComplete = true;
            subtitlesEngine.mSubtitlesAggregator.mSuccessfullySubmittedSubtitleSamplesCount += 1L;
        }
    }

    @Override
    public Set<String> getAvailableSubtitleLanguageCodes() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (null != playbackEngine) {
            // Refreshed from the engine when present. Otherwise the last set is used, and the call
            // throws if there has never been one.
            final Set<String> availableSubtitleLanguageCodes = playbackEngine.getSubtitlesEngine().getAvailableSubtitleLanguageCodes();
            mCachedAvailableSubtitleLanguageCodes = Optional.of(availableSubtitleLanguageCodes);
        }

        Preconditions.checkState(mCachedAvailableSubtitleLanguageCodes.isPresent(), "must not call getAvailableSubtitleLanguageCodes before player is active");

        return mCachedAvailableSubtitleLanguageCodes.get();
    }

    @Override
    public long getCurrentAbsolutePosition() {
        // Returns the same clamped media-time position as getCurrentPosition.
        return getCurrentPosition();
    }

    /**
     * @return The current media playback position in milliseconds. The return value is never
     * negative.
     */
    @Override
    public long getCurrentPosition() {
        final long currentPositionInMillis = getCurrentPositionAsTimeSpan().getTotalMilliseconds();
        if (currentPositionInMillis < 0) {
            return 0;
        }
        return currentPositionInMillis;
    }

    @Override
    public PlaybackMediaEventReporters getAloysiusReporter() {
        return mMediaEventReporters;
    }

    /**
     * Chooses the position source. The cache is used while restarting, seeking or without an
     * engine. The session's stored play position is used when the engine is not Playing. The
     * engine's live position is used while Playing. Negative readings become zero in the last two
     * cases.
     */
    public final TimeSpan getCurrentPositionAsTimeSpan() {
        if (isRestarting() || mIsSeeking || mPlaybackSession.getPlaybackEngine() == null) {
            return mCachedPosition.get();
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine.getPlaybackState() != PlaybackState.Playing) {
            try {
                final ContentSession contentSession = mPlaybackSession.getContentSession();
                if (contentSession != null) {
                    // The session's play position is clamped at zero before it replaces the cache.
                    final TimeSpan playPosition = new TimeSpan(Math.max(0L, contentSession.getContext().mState.mPlayPositionInNanoseconds));
                    mCachedPosition.set(playPosition);
                }
            } catch (final IllegalStateException e) {
                DLog.warnf("Cannot fetch play position from content session %s", e);
            }

            return mCachedPosition.get();
        }

        final TimeSpan currentPosition = new TimeSpan(Math.max(0L, playbackEngine.getCurrentPositionInNanos()));

        // A zero engine reading while Playing falls back to the cache. For example, it keeps
        // reporting a seek target until the engine reports a real position.
        if (currentPosition.lessThanEquals(TimeSpan.ZERO)) {
            return mCachedPosition.get();
        }
        mCachedPosition.set(currentPosition);

        return currentPosition;
    }

    @Override
    public long getCurrentPositionUTC() {
        // Live only, since the conversion calls checkUTCSupport. For example, availability start
        // 5,000 ms plus position 2,000 ms gives 7,000 UTC ms.
        return convertMediaTimeToUTCMillis(getCurrentPosition());
    }

    @Override
    public void setZoomLevel(final PlaybackZoomLevel playbackZoomLevel) {
        DLog.logf("Set zoom level %s %s", playbackZoomLevel, this);
        try {
            // Rendering begins only when neither the current nor the requested level is INVISIBLE.
            // For example, INVISIBLE to FULL passes false.
            boolean rendererBeginsRendering =
                    (playbackZoomLevel != PlaybackZoomLevel.INVISIBLE && mZoomLevel != PlaybackZoomLevel.INVISIBLE);
            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            // The new level is recorded only when an engine applied it. Without an engine
            // getZoomLevel keeps the old value.
            if (playbackEngine != null) {
                playbackEngine.setZoomLevel(playbackZoomLevel, rendererBeginsRendering);
                mZoomLevel = playbackZoomLevel;
            }
        } catch (final PlaybackException e) {
            // A PlaybackException becomes a fatal error event, with the session's consumption id
            // when a session exists.
            final ContentSession contentSession = mPlaybackSession.getContentSession();
            mClientEventAdapter.handleErrorEvent(new FatalPlaybackErrorEvent(TimeSpan.now(), e, null,
                    contentSession == null ? null : contentSession.getConsumptionId()));
        }
    }

    @Override
    public PlaybackZoomLevel getZoomLevel() {
        return mZoomLevel;
    }

    @Override
    public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Throws when the session is missing, inactive or restarting, rather than serving a cached
        // config.
        if (contentSession == null || !contentSession.isActive() || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getProtocol().getVideoConfig();
    }

    @Override
    public Optional<List<QualityLevel>> getQualityLevelsForGivenAudioStream(String audioStreamId) throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        // Unlike getVideoConfig, this does not require the session to be active.
        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }

        return Optional.<List<QualityLevel>>of(contentSession.getQualityLevelsForGivenAudioStream(audioStreamId));
    }

    @Override
    public Optional<AudioQualityLevel> getPrimaryAudioQualityLevel() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        // Like the quality-level query, this checks for a missing session and a restart but not
        // for an active session.
        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        final ContentSessionContext contentSessionContext = contentSession.getContext();
        // Reads the audio quality level from the session's current primary audio stream selection.
        return Optional.of(contentSessionContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel);
    }

    public RendererCapabilities getRendererCapabilities() {
        // Returns the memoized capabilities once an engine has supplied them.
        if (null != mRendererCapabilities) {
            return mRendererCapabilities;
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (null != playbackEngine) {
            mRendererCapabilities = playbackEngine.mRenderer.getRendererCapabilities();
            return mRendererCapabilities;
        }
        // NONE is returned without caching, so a later call retries once an engine exists.
        return RendererCapabilities.NONE;
    }

    @Override
    public PlayerStatistics getPlayerStatistics() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Returns EMPTY_PLAYER_STATS unless not restarting, with an engine, and with an active
        // session that has a protocol. These guards are what let getContentBufferStats use the
        // session without null checks.
        if (!isRestarting() && playbackEngine != null && mPlaybackSession.getContentSession() != null
                && mPlaybackSession.getContentSession().isActive()
                && mPlaybackSession.getContentSession().getProtocol() != null) {
            return new PlayerStatistics(playbackEngine.mRenderer.getRendererPerformanceData(),
                    getContentBufferStats(Buffer.Position.Front), getContentBufferStats(Buffer.Position.Back));
        }
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    /**
     * Builds one Buffer for video and one for audio. Callers must ensure a content session exists,
     * since it is dereferenced without a check.
     */
    public final List<Buffer> getContentBufferStats(final Buffer.Position position) {
        final PlaybackSessionProtocol protocol = mPlaybackSession.getContentSession().getProtocol();
        final long currentPositionInNanos = getCurrentPositionAsTimeSpan().mTimeNanoSeconds;
        final ImmutableList.Builder<Buffer> buffers = new ImmutableList.Builder<>();
        try {
            for (final StreamType streamType : StreamType.values()) {
                // Only video and audio buffers are reported.
                if (streamType == StreamType.VIDEO || streamType == StreamType.AUDIO) {
                    final Buffer.Builder bufferBuilder = new Buffer.Builder();
                    bufferBuilder.type(streamType == StreamType.VIDEO ? Buffer.Type.Video : Buffer.Type.Audio);
                    if (position == Buffer.Position.Front) {
                        // The front buffer is the distance from the current position to the last
                        // available position. For example, position 10 s with 40 s available gives
                        // 30,000 ms.
                        final long lastAvailablePositionInNanos = protocol.getLastAvailablePositionInNanos(streamType);
                        bufferBuilder.timeAvailable(TimeUnit.NANOSECONDS.toMillis(
                                Math.abs(lastAvailablePositionInNanos - currentPositionInNanos)));
                        bufferBuilder.timeCapacity(protocol.getMaxFrontBufferSizeInMillis());
                    } else {
                        // The back buffer is the distance from the first available position back
                        // to the current position.
                        final long firstAvailablePositionInNanos = protocol.getFirstAvailablePositionInNanos(streamType);
                        bufferBuilder.timeAvailable(TimeUnit.NANOSECONDS.toMillis(
                                Math.abs(currentPositionInNanos - firstAvailablePositionInNanos)));
                        bufferBuilder.timeCapacity(protocol.getMaxBackBufferSizeInMillis());
                    }
                    buffers.add(bufferBuilder.build());
                }
            }
        } catch (final IllegalStateException | IndexOutOfBoundsException e) {
            DLog.warnf("Could not read content buffer stats: %s", e);
        }
        return buffers.build();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void setRenderingSettings(final VideoRenderingSettings settings) {
        // The null check runs before the terminated check, so a null settings object throws even
        // after termination.
        Preconditions.checkNotNull(settings, "settings");

        if (mIsTerminated) {
            DLog.warnf("Ignoring SetRenderingSettings call after Terminate for %s", this);
            return;
        }

        DLog.logf("SetRenderingSettings %s", this);

        // The provider and request handler are stored for initializeIVAWebView, which reports
        // FAILED while either is null.
        mWebViewProvider = settings.mWebViewProvider;
        mIvaRequestHandler = settings.mIvaRequestHandler;

        if (null != settings.getParentView()) {
            ViewGroup parent = settings.getParentView();
            // Uses the parent's position and measured size. These are zero if the parent has not
            // been measured yet.
            mWebViewDimensions = new Dimensions((long) parent.getX(), (long) parent.getY(), parent.getMeasuredWidth(), parent.getMeasuredHeight());
        } else {
            mWebViewDimensions = new Dimensions(0L, 0L, 0L, 0L);
        }

        // Applying rendering settings also counts as the user launching playback, and the power
        // lock is acquired afterwards.
        notifyUserLaunchedPlayback();

        PowerManagementLock maybeWifiLock = mWifiLock.get();
        if (maybeWifiLock != null) {
            maybeWifiLock.acquire();
        }
    }

    /**
     * Sets up the IVA container once. The load is posted to the web view, and LOADING is reported
     * immediately; later status changes reach the listener through the handler.
     */
    public void initializeIVAWebView(final IVAContainerLoadStatusListener ivaContainerLoadStatusListener) {
        DLog.logf("IVA initializes webview, AdClipSimidCreativeJSHandler: %s, WebViewProvider: %s, IvaRequestHandler: %s",
                mAdClipSimidCreativeJSHandler, mWebViewProvider, mIvaRequestHandler);
        // Reports FAILED when a handler already exists or setRenderingSettings has not supplied a
        // provider and request handler.
        if (null != mAdClipSimidCreativeJSHandler
                || null == mWebViewProvider
                || null == mIvaRequestHandler) {
            ivaContainerLoadStatusListener.onStatusChanged(IVAContainerLoadStatus.FAILED);
            return;
        }
        final WebView ivaWebView = mWebViewProvider.getIvaWebView();
        if (ivaWebView == null) {
            ivaContainerLoadStatusListener.onStatusChanged(IVAContainerLoadStatus.FAILED);
            return;
        }

        DLog.logf("IVAWebView is initializing %s", this);
        final DeviceIdentity deviceIdentity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity();

        final AdClipSimidCreativeJSHandler jsHandler = new AdClipSimidCreativeJSHandler(ivaWebView, mIvaRequestHandler);
        // The handler is stored before the checks below. If one of them throws, the handler stays
        // set and later calls report FAILED.
        mAdClipSimidCreativeJSHandler = jsHandler;
        final AloysiusErrorEventReporter aloysiusErrorEventReporter = mMediaEventReporters.getAloysiusErrorEventReporter();
        jsHandler.mAloysiusErrorEventReporter =
                Preconditions.checkNotNull(aloysiusErrorEventReporter, "aloysiusErrorEventReporter");
        jsHandler.mIvaContainerLoadStatusListener = ivaContainerLoadStatusListener;

        final Dimensions videoDimensions = mWebViewDimensions;
        final String appId = deviceIdentity.getAppPackageName();
        final String deviceId = deviceIdentity.getDeviceId();
        Preconditions.checkNotNull(videoDimensions, "videoDimensions");
        Preconditions.checkNotNull(appId, "appId");
        Preconditions.checkNotNull(deviceId, "deviceId");

        final WebView webView = jsHandler.getIvaWebview();
        Preconditions.checkNotNull(webView, "ivaWebview");
        // The web view's parent must be a RelativeLayout, or this cast throws ClassCastException.
        final RelativeLayout parent = (RelativeLayout) webView.getParent();
        final Dimensions webViewDimensions = new Dimensions((long) webView.getX(), (long) webView.getY(),
                parent.getMeasuredWidth(), parent.getMeasuredHeight());
        // The environment data pairs the video dimensions from setRenderingSettings with the web
        // view's own position and its parent's measured size.
        jsHandler.mPreEnvironmentData = new EnvironmentData(videoDimensions, webViewDimensions, appId, deviceId);
        // View.post runs the load on the web view's UI thread, so this method can be called from
        // other threads.
        webView.post(() -> jsHandler.loadWebView(webView));

        jsHandler.reportCounterMetricToPmet(IVAPmetMetric.INIT_CONTAINER_LOADING);
        jsHandler.mIvaEventReporter.reportContainerMetric(IVAAloysiusMetric.IVACounterMetric.INIT_CONTAINER_LOADING);
        jsHandler.setContainerLoadStatus(IVAContainerLoadStatus.LOADING);
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring NotifyUserLaunchedPlayback call after Terminate for %s", this);
            return;
        }

        DLog.logf("NotifyUserLaunchedPlayback %s", this);

        // Sets the launched flag on the URL policy manager.
        mUrlPolicyManager.mPlaybackLaunched.set(true);
    }

    @Override
    public void setVideoPlayerInBackground(final boolean paused) {
        // Background pause or resume of cyclic reporting applies only when media event reporters
        // are not unified. Otherwise the call has no effect.
        if(!AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()) {
            mMediaEventReporters.setCyclicReportingPaused(paused);
        }
    }

    @Override
    public void manuallyTriggerFailover(final FailoverType failoverType,
            final FailoverMode failoverMode) {
        // Delegates with the current session so the testing manager can fail over on it.
        mOriginFailoverTestingManager.manuallyTriggerFailover(failoverType, failoverMode,
                mPlaybackSession);
    }

    public final TimeSpan getContentDuration() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        // Refreshed only from an active session that is not restarting. Otherwise the cached
        // value, MAX_VALUE until known, is returned.
        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            try {
                final TimeSpan contentDuration = contentSession.getContext().getDuration();
                mCachedContentDuration.set(contentDuration);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached contentDuration.");
            }
        }

        return mCachedContentDuration.get();
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // This read also tolerates ContentException and IndexOutOfBoundsException, keeping
                // the previous start value.
                mCachedLiveTimeWindowStartTimeMillis = contentSession.getTimeWindowStartMillis();
            } catch (final ContentException | IllegalStateException | IndexOutOfBoundsException e) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowStartTimeMillis.");
            }
        }
        return mCachedLiveTimeWindowStartTimeMillis;
    }

    @Override
    public long getLiveTimeWindowEndMillis() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedLiveTimeWindowEndTimeMillis = contentSession.getTimeWindowEndMillis();
            } catch (final ContentException | IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowEndTimeMillis.");
            }
        }

        // The end is never reported before the start. For example, start 5,000 and cached end
        // 4,000 give 5,000. This also refreshes the start.
        return Math.max(getLiveTimeWindowStartMillis(), mCachedLiveTimeWindowEndTimeMillis);
    }

    /** Measures the playable time window for the live content.
     * Applicable for live and event stream only. */
    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (videoSpecification == null
                || !ContentType.isLive(videoSpecification.mContentType)
                || videoSpecification.mLiveLookbackMetadata == LiveLookbackMetadata.LOOKBACK_UNAVAILABLE) {
            return Optional.absent();
        }

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        if (mCachedContentSessionContext == null || mCachedContentSessionContext.mContentUrlSelector == null) {
            return mCachedLiveEventInfo;
        }

        final ContentUrlSelector urlSelector = mCachedContentSessionContext.mContentUrlSelector;

        // Manifest start and end are converted to UTC, which requires a live spec through
        // checkUTCSupport.
        final long manifestStreamStartTime =
                convertMediaTimeToUTCMillis(mCachedContentSessionContext.mManifest.getManifestStartTime()
                                            .getTotalMilliseconds());
        final long manifestStreamEndTime =
                convertMediaTimeToUTCMillis(mCachedContentSessionContext.mManifest.getManifestEndTime()
                                            .getTotalMilliseconds());

        final ContentUrl currentContentUrl = urlSelector.getCurrentContentUrl();

        // The URL's start time wins when it is positive. For example, a URL start of 0 with a
        // manifest start of 1,000 gives a clip start of 1,000.
        final long clipStartTime = (currentContentUrl.startUtcMillis > 0)
                ? currentContentUrl.startUtcMillis : manifestStreamStartTime;

        final long manifestDuration = manifestStreamEndTime - clipStartTime;
        // The lookback is the longer of the URL duration and the manifest span. For example,
        // 90,000 versus 60,000 (manifest end 61,000 minus clip start 1,000) gives 90,000.
        final long currentLookbackDuration =
                Math.max(currentContentUrl.durationMillis, manifestDuration);

        if (mPlayStartPositionUTCMillis == null) {
            mPlayStartPositionUTCMillis = getCurrentPositionUTC();
        }

        final LiveEventInfo liveEventInfo = LiveEventInfo.newLiveEventInfo(mPlayStartPositionUTCMillis,
                currentLookbackDuration, clipStartTime, videoSpecification.mLiveLookbackMetadata,
                mCachedContentSessionContext.mManifest.isDynamic());
        mCachedLiveEventInfo = Optional.of(liveEventInfo);

        return mCachedLiveEventInfo;
    }

    /**
     * Only the first restart, or an overriding one with an unseen content-session UUID, restarts
     * the session and replaces the spec. A restart that is skipped does nothing more, apart from
     * any cache eviction above.
     */
    public final void restart(final VideoSpecification restartVideoSpec,
                              final PlaybackRestartEvent playbackRestartEvent) {
        final ContentTypePivot RECAP = ContentTypePivot.RECAP;
        final ContentTypePivot VOD = ContentTypePivot.VOD;
        final ContentTypePivot LIVE = ContentTypePivot.LIVE;

        final VideoSpecification currentVideoSpecification = mVideoSpecification.get();

        // Type 1 is a live origin failover: drop the cached entry for the current content.
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER && currentVideoSpecification != null) {
            mPlaybackSession.getCacheManager().evict(currentVideoSpecification, WhisperCacheMetrics.CacheEviction.LIVE_ORIGIN_FAILOVER, null);
        }

        // getAndSet leaves the flag true even when this restart is skipped, so a later restart
        // also needs an unseen overriding UUID to proceed.
        if(!mIsRestarting.getAndSet(true) || ( playbackRestartEvent.mOverridePreviousRestart &&
                !mRestartingContentSessionUUIDs.contains(playbackRestartEvent.mContentSessionUUID))) {
            // The session restarts with the new spec before the spec is stored here and the
            // prepare is reported.
            mPlaybackSession.restart(restartVideoSpec, playbackRestartEvent);
            mVideoSpecification.set(restartVideoSpec);
            onVideoSpecificationChanged();
            final String uuid = playbackRestartEvent.mContentSessionUUID;
            if (uuid != null) {
                mRestartingContentSessionUUIDs.add(uuid);
            }

            // When pivots are enabled, the restart is reported with content-type, CDN, origin and
            // title pivots. Otherwise a plain PlayerRestart counter is sent.
            if (mPlayerRestartConfig.mIsPlayerRestartPmetReportingPivotsEnabled.getValue()) {
                final VideoSpecification videoSpecification = mVideoSpecification.get();
                if (videoSpecification != null) {
                    final ReportableString reportableRestartEvent = playbackRestartEvent.toReportableString();

                    // Live streams map to LIVE, rapid recap requests to RECAP, and everything else
                    // to VOD.
                    final ContentTypePivot contentTypePivot = videoSpecification.isLiveStream() ? LIVE :
                            videoSpecification.isRapidRecapRequest() ? RECAP : VOD;

                    final String currentCdn = getCurrentCdn();

                    final String currentOrigin = getCurrentOrigin();

                    final String titleId = videoSpecification.mTitleId;

                    mPlaybackPmetMetricReporter.reportPlayerRestartEvent(reportableRestartEvent, contentTypePivot, currentCdn, currentOrigin, titleId);
                }
            } else {
                try {
                    DLog.warnf("PMET reporting: counterName %s, Type [%s, %s]", "PlayerRestart", "Counter", playbackRestartEvent.getTypeString());
                    mEventReporter.mPMETEventReporter.reportCounterMetric(
                            new SimpleCounterMetric("PlayerRestart", ImmutableList.of("Counter", playbackRestartEvent.getTypeString()), 1L));
                } catch (Exception e) {
                    DLog.exceptionf(e, "failed to report restart to PMET");
                }
            }

            try {
                mEventReporter.mPlaybackReporterView.reportMetric(
                        QOSEventName.PlaybackSession.toString(),
                        playbackRestartEvent.getTypeString(),
                        null,
                        String.format(Locale.US, "timeBeforeRestartMillis: %s restartTimeMillis: %s, note: %s",
                                playbackRestartEvent.mTimeBeforeRestartMillis, playbackRestartEvent.mRestartTimeMillis, playbackRestartEvent.mMessage),
                        playbackRestartEvent.mLanguageCode);
            } catch (Exception e) {
                DLog.exceptionf(e, "failed to report restart to QoS");
            }

            final VideoSpecification videoSpecification = mVideoSpecification.get();
            final String type = playbackRestartEvent.getTypeString();
            // The same pivot is computed again for REX, with null when no spec is stored.
            final ContentTypePivot contentTypePivot = videoSpecification == null ? null : videoSpecification.isLiveStream() ? LIVE : videoSpecification.isRapidRecapRequest() ? RECAP : VOD;
            // For REX a missing CDN is sent as an empty string, while a missing origin stays null.
            final String cdn = Strings.nullToEmpty(getCurrentCdn());
            final String origin = getCurrentOrigin();
            final String titleId = videoSpecification == null ? null : videoSpecification.mTitleId;
            final String languageCode = playbackRestartEvent.mLanguageCode;
            final long timeBeforeRestartMillis = playbackRestartEvent.mTimeBeforeRestartMillis;
            final long restartTimeMillis = playbackRestartEvent.mRestartTimeMillis;
            final String message = playbackRestartEvent.mMessage;

            mREX.report(AloysiusReportingExtensions.REXType.RestartEventCause, type);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventContentTypePivot, contentTypePivot != null ? contentTypePivot.name() : null);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventCDN, cdn);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventOrigin, origin);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventTitleId, titleId);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventLanguageCode, languageCode);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventTimeBeforeRestart, timeBeforeRestartMillis);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventTime, restartTimeMillis);
            mREX.report(AloysiusReportingExtensions.REXType.RestartEventMessage, message);
        }
    }

    /**
     * Reports a prepare to the fulfillment reporter for the stored spec. prepareAsync and each
     * successful restart call it, and it is a no-op before any spec exists.
     */
    public final void onVideoSpecificationChanged() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (null == videoSpecification) {
            return;
        }

        mAloysiusDeviceFulfillmentReporter.reportVideoPresentationPrepareAsync(
                mEventReporter.mPlaybackReporterView.getPrimitiveSessionId(),
                videoSpecification.mTitleId,
                videoSpecification.mContentId,
                videoSpecification.mContentType,
                mMediaEventReporters.getPlaybackReporter().getConsumptionIdProvider()
        );
    }

    public final void checkUTCSupport() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        // Throws IllegalStateException before prepareAsync or for non-live content.
        Preconditions.checkState(videoSpecification != null, "UTC functions are not supported before prepareAsync");
        Preconditions.checkState(videoSpecification.isLiveStream(), "UTC functions are supported for live only");
    }

    @Override
    public void seekToUTC(final long timeInMillis) {
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        // Throws if no context has ever been read, even though the conversion below uses only the
        // cached availability start.
        Preconditions.checkState(mCachedContentSessionContext != null,
                "must not call seekToUTC before player is active");

        final long playerTimeInMillis = convertUTCMillisToMediaTime(timeInMillis);
        seekToManifestPosition(playerTimeInMillis, SeekAction.SeekCause.MANUAL);
    }

    public long convertMediaTimeToUTCMillis(long timeInMillis) {
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().mManifest.getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        // For example, availability start 5,000 and media time 2,000 give 7,000 UTC ms.
        return mCachedAvailabilityStartTimeMillis + timeInMillis;
    }

    /**
     * Unlike the reverse conversion, this does not call checkUTCSupport, so seekToManifestPosition
     * can use it for any content.
     */
    public final long convertUTCMillisToMediaTime(long timeInMillis) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().mManifest.getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        // Clamped at zero. For example, 3,000 UTC with availability start 5,000 gives media time
        // 0, not -2,000.
        return Math.max(timeInMillis - mCachedAvailabilityStartTimeMillis, 0);
    }

    public boolean isRestarting() {
        return mIsRestarting.get();
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return this;
    }
}
