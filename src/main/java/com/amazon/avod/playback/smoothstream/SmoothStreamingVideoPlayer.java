/*
 * Drives playback of one title through a PlaybackSession. Most lifecycle calls check the
 * terminated flag, then queue actions on the session's playback engine or call its content
 * session. The engine and content session may be missing or rebuilding, so many getters refresh a
 * cached field when they can and otherwise return that cache. The current VideoSpecification lives
 * in one atomic reference: prepareAsync sets it first, restart and changeAudio replace it, and the
 * UTC, live and audio methods read it. Every restart, including audio changes and timer-driven
 * ones, goes through restart, whose atomic flag admits the first request and only new overriding
 * ones.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.LiveWindowDuration;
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
import com.amazon.avod.media.events.AloysiusReportingExtensions.REXType;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLock;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.PlayerHealthReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceFulfillmentReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.support.RendererCapabilities;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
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
import com.amazon.avod.playback.TimelineManager;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
public class SmoothStreamingVideoPlayer extends VideoPlayerBase implements PlaybackExperienceController {
    /**
     * Content session UUIDs of restarts already carried out; restart checks it so that an
     * overriding restart for the same UUID is not run twice. It is a concurrent set because
     * restarts can also arrive from timer threads.
     */
    public Set<String> mRestartingContentSessionUUIDs = Sets.newConcurrentHashSet();
    public final AVODContentUrlPolicyManager mUrlPolicyManager;
    public final DiagnosticsController mDiagnosticController;
    public final PlaybackSession mPlaybackSession;
    /**
     * Optional lock, acquired by start and setRenderingSettings and released by pause and
     * terminatePlayback; every use checks for null, so with no lock set those calls just skip this
     * step.
     */
    public final AtomicReference<PowerManagementLock> mWifiLock = new AtomicReference<PowerManagementLock>(null);
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final PowerManagementLockFactory mPowerLockFactory;
    public final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    public final TimelineUtils mTimelineUtils;
    public final PlaybackMediaEventReporters mMediaEventReporters;
    public final OriginFailoverTestingManager mOriginFailoverTestingManager;
    public final PlayerRestartConfig mPlayerRestartConfig;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    public final PlayerHealthReporter mPlayerHealthReporter;
    public final AloysiusDeviceFulfillmentReporter mAloysiusDeviceFulfillmentReporter;
    public final AloysiusReportingExtensions mREX;

    /**
     * Timeline manager that applies time transformations
     */
    public TimelineManager mTimelineManager;
    public VideoRegion mVideoRegion;
    /**
     * Set by seekTo so that getCurrentPositionAsTimeSpan returns the seek target from
     * mCachedPosition instead of the engine's position.
     */
    public volatile boolean mIsSeeking = false;
    public volatile boolean mIsPrepared = false;
    /**
     * Once terminatePlayback sets this, prepareAsync, start, pause, seekTo, setRenderingSettings,
     * notifyUserLaunchedPlayback and any further terminate call only log a warning and return.
     */
    public volatile boolean mIsTerminated = false;
    /**
     * Becomes true on the first restart call; while true, position, duration and seek-bound reads
     * use their caches, and the session-dependent getters throw or return empty statistics.
     */
    public final AtomicBoolean mIsRestarting;
    /**
     * Last values read from the engine or content session, returned whenever those cannot be read;
     * position and last seekable position start at zero, and duration and last available time
     * start at TimeSpan.MAX_VALUE.
     */
    public final AtomicReference<TimeSpan> mCachedPosition;
    public final AtomicReference<TimeSpan> mCachedContentDuration;
    public final AtomicReference<TimeSpan> mCachedLastAvailableTime;
    /**
     * Offset from media time to UTC, refreshed from the manifest by both conversion methods; it
     * stays 0 until a manifest is read, so until then media time and UTC millis are equal.
     */
    public volatile long mCachedAvailabilityStartTimeMillis = 0;
    public final AtomicReference<TimeSpan> mCachedLastSeekablePosition;
    /**
     * Live window bounds cached by getLiveTimeWindowStartMillis and getLiveTimeWindowEndMillis;
     * both stay 0 until a content session answers.
     */
    public volatile long mCachedLiveTimeWindowStartTimeMillis = 0;
    public volatile long mCachedLiveTimeWindowEndTimeMillis = 0;
    public final AtomicReference<Optional<String>> mCachedLanguage;
    /**
     * Filled by getRendererCapabilities from the first available engine, then returned without
     * being read again.
     */
    public RendererCapabilities mRendererCapabilities = null;
    /**
     * Absent until the engine or content session first answers; for the first three of these, the
     * matching getter throws IllegalStateException while the value is still absent.
     */
    public Optional<Boolean> mCachedIsStreamingSubtitlesSupported = Optional.absent();
    public Optional<Set<String>> mCachedAvailableSubtitleLanguageCodes = Optional.absent();
    public Optional<Set<String>> mCachedAvailableAudioLanguages = Optional.absent();
    public Optional<String> mCachedCurrentAudioLanguage = Optional.absent();
    /**
     * Last content session context seen by seekToUTC or getLiveEventInfo; it is kept while the
     * session is rebuilt, so live event info can still be computed.
     */
    public ContentSessionContext mCachedContentSessionContext = null;
    /**
     * Returned by getLiveEventInfo when no context or URL selector is available; absent until the
     * first full computation.
     */
    public Optional<LiveEventInfo> mCachedLiveEventInfo = Optional.absent();
    /**
     * UTC position captured on the first full getLiveEventInfo computation and passed to every
     * later LiveEventInfo; this class assigns it only that once.
     */
    public Long mPlayStartPositionUTCMillis = null;
    /**
     * Seeded from PlaybackZoomConfig and replaced by setZoomLevel only when an engine took the
     * change.
     */
    public PlaybackZoomLevel mZoomLevel;
    /**
     * Current specification, null until prepareAsync; checkUTCSupport, changeAudio,
     * getLiveEventInfo, getAudioTrackId and setRenderingSettings all read it.
     */
    public final AtomicReference<VideoSpecification> mVideoSpecification = new AtomicReference<VideoSpecification>(null);

    public final EventAdapter mClientEventAdapter;

    public final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;
    public final AutoEvalPlayerPerformanceEvaluator mAutoEvalPlayerPerformanceEvaluator;

    public SmoothStreamingVideoPlayer(
            @Nonnull final VideoSpecification initialVideoSpecification,
            @Nonnull final AVODContentUrlPolicyManager urlPolicyManager,
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackEventTransport eventTransport,
            @Nonnull final PlaybackListenerProxy playbackListenerProxy,
            @Nonnull final DiagnosticsController diagController,
            @Nonnull final PlaybackSession playbackSession,
            @Nonnull final PowerManagementLockFactory powerLockFactory,
            @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
            @Nonnull final TimelineUtils timelineUtils,
            @Nonnull final DeviceRebootErrorConfig deviceRebootErrorConfig,
            @Nonnull final LiveWindowDuration liveWindowDuration,
            @Nonnull final PlaybackZoomConfig playbackZoomConfig,
            @Nonnull final DeviceConfiguration deviceConfiguration,
            @Nonnull final PlayerRestartConfig playerRestartConfig,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
            @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
            @Nonnull final AutoEvalPlayerPerformanceEvaluator autoEvalPlayerPerformanceEvaluator,
            @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter,
            @Nonnull final PlayerHealthReporter playerHealthReporter)
    {
        super(playbackListenerProxy);
        mIsRestarting = new AtomicBoolean(false);
        mCachedPosition = new AtomicReference<TimeSpan>(TimeSpan.ZERO);
        mCachedContentDuration = new AtomicReference<TimeSpan>(TimeSpan.MAX_VALUE);
        mCachedLastAvailableTime = new AtomicReference<TimeSpan>(TimeSpan.MAX_VALUE);
        mCachedLastSeekablePosition = new AtomicReference<TimeSpan>(TimeSpan.ZERO);
        mCachedLanguage = new AtomicReference<Optional<String>>(Optional.<String>absent());

        // Both evaluators are checked here, before the EventAdapter below receives them.
        Preconditions.checkNotNull(highFrameRatePlayerPerformanceEvaluator, "highFrameRatePlayerPerformanceEvaluator");
        mHighFrameRatePlayerPerformanceEvaluator = highFrameRatePlayerPerformanceEvaluator;

        Preconditions.checkNotNull(autoEvalPlayerPerformanceEvaluator, "autoEvalPlayerPerformanceEvaluator");
        mAutoEvalPlayerPerformanceEvaluator = autoEvalPlayerPerformanceEvaluator;

        // The adapter gets this player with the same DRM system, listener proxy, transport,
        // evaluators and reporters; setZoomLevel sends fatal errors through it.
        mClientEventAdapter = new EventAdapter(drmSystem, playbackListenerProxy, eventTransport, this,
                deviceRebootErrorConfig, highFrameRatePlayerPerformanceEvaluator, autoEvalPlayerPerformanceEvaluator,
                EventAdapterConfig.SingletonHolder.INSTANCE, playbackMediaEventReporters);
        mUrlPolicyManager = Preconditions.checkNotNull(urlPolicyManager, "urlPolicyManager");
        mDiagnosticController = Preconditions.checkNotNull(diagController, "diagController");
        mPlaybackSession = Preconditions.checkNotNull(playbackSession, "playbackSession");
        mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport, "playbackEventTransport");
        mPowerLockFactory = Preconditions.checkNotNull(powerLockFactory, "powerLockFactory");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mTimelineUtils = Preconditions.checkNotNull(timelineUtils, "timelineUtils");
        Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");

        Preconditions.checkNotNull(playbackZoomConfig, "playbackZoomConfig");
        // The starting zoom level comes from config, so getZoomLevel has a value before any engine
        // exists.
        mZoomLevel = playbackZoomConfig.getPlaybackZoomLevel();
        Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");

        mMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mOriginFailoverTestingManager = Preconditions.checkNotNull(new OriginFailoverTestingManager(),
                "originFailoverTestingManager");
        mPlayerRestartConfig = Preconditions.checkNotNull(playerRestartConfig, "playerRestartConfig");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        // The constructor's specification is used only here, to tell the reporters whether the
        // content is live; the stored specification comes from prepareAsync.
        mMediaEventReporters.initialize(this, this, ContentType.isLive(initialVideoSpecification.mContentType));

        mPlayerHealthReporter = Preconditions.checkNotNull(playerHealthReporter, "playerHealthReporter");
        mAloysiusDeviceFulfillmentReporter = Preconditions.checkNotNull(AloysiusDeviceFulfillmentReporter.INSTANCE,
                "aloysiusDeviceFulfillmentReporter");
        mREX = Preconditions.checkNotNull(AloysiusReportingExtensions.SingletonHolder.INSTANCE, "rex");
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() { return this; }

    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification, @Nullable final File cookieFile) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        // After terminatePlayback the call is logged and ignored, not thrown, so nothing is
        // prepared.
        if (mIsTerminated) {
            DLog.warnf("Ignoring PrepareAsync call after Terminate for %s", this);
        } else {
            DLog.logf("PrepareAsync %s", this);
            // Both evaluators receive the session's context, and the auto-eval one also its
            // resources, before preparation starts; a null context or null resources throw here.
            mHighFrameRatePlayerPerformanceEvaluator.playbackSessionContext = mPlaybackSession.getContext();
            final PlaybackSessionContext playbackSessionContext = mPlaybackSession.getContext();
            final PlaybackSessionResources playbackSessionResources = mPlaybackSession.getResources();
            mAutoEvalPlayerPerformanceEvaluator.mPlaybackSessionContext =
                    Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
            mAutoEvalPlayerPerformanceEvaluator.mPlaybackSessionResources =
                    Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
            // Only the first requested audio track is kept: a list [a, b] becomes [a], and an
            // empty list stays empty, so the session is prepared with at most one audio track.
            final ImmutableList<String> audioTracks = videoSpecification.mAudioTrackIds.size() == 0? ImmutableList.<String>of() :
                ImmutableList.of(videoSpecification.mAudioTrackIds.get(0));
            final VideoSpecification.Builder singleAudioBuilder = new VideoSpecification.Builder(videoSpecification);
            singleAudioBuilder.mAudioTrackIds = audioTracks;
            final VideoSpecification singleAudioVideoSpecification = singleAudioBuilder.build();
            // The trimmed specification is stored before the session is prepared, so the
            // fulfillment report and the getters already see it.
            mVideoSpecification.set(singleAudioVideoSpecification);
            onVideoSpecificationChanged();

            /* Set initial position */
            mCachedPosition.set(singleAudioVideoSpecification.mStartTime);

            mPlaybackSession.prepare(singleAudioVideoSpecification, cookieFile, null, singleAudioVideoSpecification.mAudioVideoUrls);
            // The health reporter gets the caller's original specification with all its audio
            // tracks, not the trimmed copy the session was prepared with.
            mPlayerHealthReporter.initialize(this, videoSpecification, mPlaybackSession);

        }
    }

    /**
     * Throws if the VideoSpecification determined at {@link #prepareAsync} does not indicate a live
     * stream.  Note This check will be false the first time it is invoked till {@link #prepareAsync}
     * is called.
     */
    public final void checkUTCSupport() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        Preconditions.checkState(videoSpecification != null, "UTC functions are not supported before prepareAsync");
        Preconditions.checkState(videoSpecification.isLiveStream(), "UTC functions are supported for live only");
    }

    /**
     * Adds the manifest's availability start to a media time; for example, media 5,000 ms with
     * availability start 1,000,000 gives 1,005,000. Non-live content or a missing specification
     * throws through checkUTCSupport.
     */
    public long convertMediaTimeToUTCMillis(final long mediaTimeMillis) {
        checkUTCSupport();
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            // While the session is being rebuilt, reading the manifest throws
            // IllegalStateException, and the last cached offset is used instead.
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().mManifest.getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }

        }
        return mediaTimeMillis + mCachedAvailabilityStartTimeMillis;
    }

    /**
     * Inverse of convertMediaTimeToUTCMillis, clamped at zero: with availability start 1,000,000,
     * UTC 1,004,000 gives 4,000 and UTC 900,000 gives 0.
     */
    public final long convertUTCMillisToMediaTime(final long utcMillis) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().mManifest.getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }
        return Math.max(utcMillis - mCachedAvailabilityStartTimeMillis, 0);
    }

    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        try {
            // A missing content session and a restart in progress both surface as
            // IllegalPlayerStateException, so callers handle one exception type.
            if ((contentSession == null) || this.isRestarting()) {
                throw new IllegalPlayerStateException("The content session is under (re)construction.");
            }
            return contentSession.getAudioTrackMetadataList();
        } catch (final NullPointerException ex) {
            // A NullPointerException from a half-built session becomes the same checked exception
            // and keeps its message.
            throw new IllegalPlayerStateException(ex.getMessage());
        }
    }

    /**
     * Until a manager is set, restart uses the specification's start time without normalising it.
     */
    public void setTimelineManager(@Nonnull final TimelineManager timelineManager) {
        Preconditions.checkNotNull(timelineManager, "timelineManager");
        mTimelineManager = timelineManager;
    }

    @Override
    public void setVideoPlayerInBackground(final boolean videoPlayerInBackground) {
        // Cyclic reporting is paused in the background and resumed in the foreground only when
        // AloysiusConfig does not unify the media event reporters; otherwise the call has no
        // effect.
        if (!AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()) {
            mMediaEventReporters.setCyclicReportingPaused(videoPlayerInBackground);
        }
    }

    @Override
    public void scaleVolume(final float volume) {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Without a playback engine the volume change is dropped, not stored for later.
        if (playbackEngine != null) {
            playbackEngine.setVolume(volume);
        }
    }

    @Override
    public Optional<com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel> getPrimaryAudioQualityLevel() {
        // Unsupported
        return Optional.<com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel> absent();
    }

    @Override
    public Optional<List<com.amazon.avod.content.smoothstream.manifest.QualityLevel>>
            getQualityLevelsForGivenAudioStream(final String audioStreamId)
    {
        // Unsupported
        return Optional.<List<com.amazon.avod.content.smoothstream.manifest.QualityLevel>> absent();
    }

    public boolean isRestarting() {
        return mIsRestarting.get();
    }

    @Override
    public PlaybackMediaEventReporters getAloysiusReporter() {
        return mMediaEventReporters;
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Does nothing without an engine; otherwise each call marks the subtitles engine's
        // callback as complete and adds one to its count of submitted samples.
        if (playbackEngine != null) {
            final SubtitlesEngine subtitlesEngine = playbackEngine.getSubtitlesEngine();
            subtitlesEngine.mCallbackComplete = true;
            subtitlesEngine.mSubtitlesAggregator.mSuccessfullySubmittedSubtitleSamplesCount += 1L;
        }
    }

    /**
     * Restarts the session with baseVideoSpecification, whose start time is normalised through the
     * timeline manager, stores the result as the current specification, and reports the restart to
     * PMET, QoS and REX. Failures while reporting to PMET or QoS are logged and swallowed.
     */
    public final void restart(@Nonnull final VideoSpecification baseVideoSpecification,
                         @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        // Origin-failover live restarts evict the old specification from the cache before the
        // guard below, so the eviction happens even when the restart itself is skipped.
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER && oldVideoSpecification != null) {
            mPlaybackSession.getCacheManager().evict(oldVideoSpecification,
                    WhisperCacheMetrics.CacheEviction.LIVE_ORIGIN_FAILOVER, null);
        }
        // getAndSet lets the first caller through and leaves the flag set. Later calls proceed
        // only with mOverridePreviousRestart and a content session UUID not recorded yet: an
        // override with UUID A runs, a second override with A is ignored, and an override with B
        // runs. The flag stays true either way.
        if (!mIsRestarting.getAndSet(true)
                || (playbackRestartEvent.mOverridePreviousRestart
                && !mRestartingContentSessionUUIDs.contains(playbackRestartEvent.mContentSessionUUID)))
        {
            // The position arrives in nanoseconds; without a timeline manager the specification's
            // start time is kept as is.
            TimeSpan position = baseVideoSpecification.mStartTime;
            if (mTimelineManager != null) {
                position = mTimelineManager.getNormalisedRelativePosition(position.mTimeNanoSeconds);
            }
            final VideoSpecification.Builder restartBuilder = new VideoSpecification.Builder(baseVideoSpecification);
            restartBuilder.mStartTime = position;
            final VideoSpecification videoSpecification = restartBuilder.build();
            // The session restarts before the stored specification is swapped, and
            // onVideoSpecificationChanged then reports the new one.
            mPlaybackSession.restart(videoSpecification, playbackRestartEvent);
            mVideoSpecification.set(videoSpecification);
            onVideoSpecificationChanged();
            // Null UUIDs are not added because the set is backed by a concurrent map, which
            // rejects null elements.
            if (playbackRestartEvent.mContentSessionUUID != null) {
                mRestartingContentSessionUUIDs.add(playbackRestartEvent.mContentSessionUUID);
            }
            // With pivot reporting on, the restart goes to the PMET reporter tagged LIVE, RECAP or
            // VOD (live is checked first) together with CDN, origin and title. Otherwise a plain
            // PlayerRestart counter of 1, dimensioned by the restart type, is sent.
            if (mPlayerRestartConfig.mIsPlayerRestartPmetReportingPivotsEnabled.getValue()) {
                final VideoSpecification newVideoSpecification = mVideoSpecification.get();
                if (newVideoSpecification != null) {
                    ContentTypePivot contentTypePivot = ContentTypePivot.VOD;
                    if (newVideoSpecification.isLiveStream()) {
                        contentTypePivot = ContentTypePivot.LIVE;
                    } else if (newVideoSpecification.isRapidRecapRequest()) {
                        contentTypePivot = ContentTypePivot.RECAP;
                    }
                    mPlaybackPmetMetricReporter.reportPlayerRestartEvent(playbackRestartEvent.toReportableString(),
                            contentTypePivot, getCurrentCdn(), getCurrentOrigin(), newVideoSpecification.mTitleId);
                }
            } else {
                try {
                    DLog.warnf("PMET reporting: counterName %s, Type [%s, %s]", "PlayerRestart",
                            "Counter", playbackRestartEvent.getTypeString());
                    final SimpleCounterMetric counterMetric = new SimpleCounterMetric("PlayerRestart",
                            ImmutableList.of("Counter", playbackRestartEvent.getTypeString()), 1);
                    mEventReporter.mPMETEventReporter.reportCounterMetric(counterMetric);
                } catch (Exception e) {
                    DLog.exceptionf(e, "failed to report restart to PMET");
                }
            }

            // QoS report of the restart with its two timings, message and language; as with the
            // PMET counter, a failure is only logged.
            try {
                mEventReporter.mPlaybackReporterView.reportMetric(QOSEventName.PlaybackSession.toString(),
                        playbackRestartEvent.getTypeString(),
                        null,
                        String.format(Locale.US, "timeBeforeRestartMillis: %s restartTimeMillis: %s, note: %s",
                                playbackRestartEvent.mTimeBeforeRestartMillis,
                                playbackRestartEvent.mRestartTimeMillis,
                                playbackRestartEvent.mMessage),
                        playbackRestartEvent.mLanguageCode);
            } catch (Exception e) {
                DLog.exceptionf(e, "failed to report restart to QoS");
            }

            // The content type pivot for REX is derived again here, with null instead of VOD when
            // no specification is stored.
            final VideoSpecification newVideoSpecification = mVideoSpecification.get();
            ContentTypePivot contentTypePivot = ContentTypePivot.VOD;
            if (newVideoSpecification == null) {
                contentTypePivot = null;
            } else if (newVideoSpecification.isLiveStream()) {
                contentTypePivot = ContentTypePivot.LIVE;
            } else if (newVideoSpecification.isRapidRecapRequest()) {
                contentTypePivot = ContentTypePivot.RECAP;
            }
            final String cause = playbackRestartEvent.getTypeString();
            // The CDN is reported as an empty string when unknown, while origin and title id may
            // be reported as null.
            final String cdn = Strings.nullToEmpty(getCurrentCdn());
            final String origin = getCurrentOrigin();
            final String titleId = newVideoSpecification == null ? null : newVideoSpecification.mTitleId;
            final String languageCode = playbackRestartEvent.mLanguageCode;
            final long timeBeforeRestartMillis = playbackRestartEvent.mTimeBeforeRestartMillis;
            final long restartTimeMillis = playbackRestartEvent.mRestartTimeMillis;
            final String message = playbackRestartEvent.mMessage;
            // Nine separate REX values describe the one restart: cause, pivot, CDN, origin, title,
            // language, both timings and the message.
            mREX.report(REXType.RestartEventCause, cause);
            mREX.report(REXType.RestartEventContentTypePivot, contentTypePivot != null ? contentTypePivot.name() : null);
            mREX.report(REXType.RestartEventCDN, cdn);
            mREX.report(REXType.RestartEventOrigin, origin);
            mREX.report(REXType.RestartEventTitleId, titleId);
            mREX.report(REXType.RestartEventLanguageCode, languageCode);
            mREX.report(REXType.RestartEventTimeBeforeRestart, timeBeforeRestartMillis);
            mREX.report(REXType.RestartEventTime, restartTimeMillis);
            mREX.report(REXType.RestartEventMessage, message);
        }
    }

    /**
     * Sends the current title id, content id and content type, with the QoS session id and the
     * consumption id provider, to the device fulfillment reporter. It runs right after each place
     * that stores a new specification and does nothing while none is stored.
     */
    public final void onVideoSpecificationChanged() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (videoSpecification != null) {
            mAloysiusDeviceFulfillmentReporter.reportVideoPresentationPrepareAsync(
                    mEventReporter.mPlaybackReporterView.getPrimitiveSessionId(),
                    videoSpecification.mTitleId,
                    videoSpecification.mContentId,
                    videoSpecification.mContentType,
                    mMediaEventReporters.getPlaybackReporter().getConsumptionIdProvider());
        }
    }

    @Override
    public void start() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Start call after Terminate for %s", this);
        } else {
            DLog.logf("Start %s", this);
            final PowerManagementLock wifiLock = mWifiLock.get();
            if (wifiLock != null) {
                wifiLock.acquire();
            }

            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                // Play is queued on the engine's state machine as a PlayAction built from the
                // current state, after the lock is acquired; without an engine only the lock is
                // taken.
                playbackEngine.mStateMachine.enqueueAction(new PlayAction(playbackEngine.getPlaybackState()));
            }
        }
    }

    @Override
    public void pause() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Pause call after Terminate for %s", this);
        } else {
            DLog.logf("Pause %s", this);
            final PowerManagementLock wifiLock = mWifiLock.get();
            if (wifiLock != null) {
                wifiLock.release();
            }

            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                // The lock is released before the PauseAction is queued; start acquires it again.
                playbackEngine.mStateMachine.enqueueAction(new PauseAction());
            }
        }
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.setPlaybackSpeed(playbackSpeed);
        }
    }

    @Override
    public void seekToManifestPosition(final long seekMillis, final SeekAction.SeekCause seekCause) {
        // Delegates unchanged to the clamping seekTo and keeps the caller's seek cause.
        this.seekTo(seekMillis, seekCause);
    }

    @Override
    public void seekTo(final long seekMillis) {
        this.seekTo(seekMillis, SeekAction.SeekCause.MANUAL);
    }

    @Override
    public void seekToUTC(final long positionUTCMillis) {
        // Works only for live content after prepareAsync, and only once a content session context
        // has been seen, either now or cached by an earlier call.
        checkUTCSupport();
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }
        Preconditions.checkState(mCachedContentSessionContext != null, "must not call seekToUTC before player is active");
        // The UTC time becomes media time (clamped at 0), then seekTo clamps it again to the
        // seekable range as a MANUAL seek.
        this.seekTo(this.convertUTCMillisToMediaTime(positionUTCMillis), SeekAction.SeekCause.MANUAL);
    }

    @Override
    public boolean isPlaybackSpeedAdjustmentSupported() {
        return getRendererCapabilities().isPlaybackSpeedAdjustmentSupported();
    }

    /**
     * Clamps the requested media time to the range from the start boundary to the last seekable
     * position, caches it as the current position and queues a SeekAction. A terminated player or
     * a missing engine makes it a logged no-op.
     */
    public final void seekTo(final long seekTimeMillis, final SeekAction.SeekCause seekCause) {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Seek call after Terminate for %s", this);
            return;
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            DLog.warnf("Ignoring Seek call because video playback engine is null.");
            return;
        }

        // The lower bound is 0, except for live content with event info, where it is the live
        // window end minus the lookback duration, converted to media time. For example, window end
        // UTC 10,000,000, lookback 3,600,000 and availability start 1,000,000 give 5,400,000.
        long startTimeMillis = 0;
        final LiveEventInfo liveEventInfo = this.getLiveEventInfo().orNull();
        if (liveEventInfo != null) {
            final long liveTimeWindowEnd = this.getLiveTimeWindowEndMillis();
            startTimeMillis = this.convertUTCMillisToMediaTime(liveTimeWindowEnd -
                    liveEventInfo.getLookBackDurationMillis(liveTimeWindowEnd));
        }

        final long startBoundaryTimeMillis = TimeSpan.fromMilliseconds(startTimeMillis).getTotalMilliseconds();
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // The upper bound is refreshed only from an active session outside a restart; it keeps its
        // initial zero until then, so early seeks all clamp to 0.
        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            try {
                mCachedLastSeekablePosition.set(mTimelineUtils.getLastValidPosition(
                        contentSession, mTimelineUtils.mSeekingBeyondEndMargin));
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Using cached lastSeekablePosition.");
            }
        }
        final long lastMillisecondPosition = mCachedLastSeekablePosition.get().getTotalMilliseconds();
        // The lower bound is applied first, then the upper: with bounds 10,000 and 50,000, a
        // request of 5,000 becomes 10,000 and 70,000 becomes 50,000. If the bounds cross, the
        // upper one wins.
        final long seekTimeWithinBoundary = seekTimeMillis >= startBoundaryTimeMillis
                ? seekTimeMillis
                : startBoundaryTimeMillis;
        final long safeSeekTimeMillis = seekTimeWithinBoundary <= lastMillisecondPosition
                ? seekTimeWithinBoundary
                : lastMillisecondPosition;

        final TimeSpan safeSeekTimeTimeSpan = TimeSpan.fromMilliseconds(safeSeekTimeMillis);
        // Caching the target and raising mIsSeeking makes getCurrentPosition report the target at
        // once, before the engine has moved.
        mCachedPosition.set(safeSeekTimeTimeSpan);
        mIsSeeking = true;

        DLog.logf("Seek %s to position: %s millis, adjusted to %s millis",
                this, seekTimeMillis, safeSeekTimeTimeSpan.getTotalMilliseconds());

        // The action carries the state machine's state as it was when the seek was queued.
        final PlaybackState state = playbackEngine.mStateMachine.mState.getState();
        playbackEngine.mStateMachine.enqueueAction(new SeekAction(safeSeekTimeTimeSpan, state, seekCause));
    }

    @Override
    public long getCurrentPositionUTC() {
        // Goes through checkUTCSupport in the conversion, so calling this on non-live content
        // throws IllegalStateException.
        return convertMediaTimeToUTCMillis(this.getCurrentPosition());
    }

    @Override
    public long getCurrentAbsolutePosition() {
        return this.getCurrentPosition();
    }

    @Override
    public long getCurrentPosition() {
        // Negative positions are reported as 0.
        return Math.max(getCurrentPositionAsTimeSpan().getTotalMilliseconds(), 0);
    }

    /**
     * Chooses a source by state: the cache while restarting, while seeking or without an engine;
     * the engine's clock while Playing; otherwise the content session's play position. Each fresh
     * reading is written back to mCachedPosition.
     */
    public final TimeSpan getCurrentPositionAsTimeSpan() {
        if (isRestarting() || mIsSeeking || mPlaybackSession.getPlaybackEngine() == null) {
            return mCachedPosition.get();
        } else if (mPlaybackSession.getPlaybackEngine().getPlaybackState() == PlaybackState.Playing) {
            final TimeSpan currentTime = new TimeSpan(
                    Math.max(0, mPlaybackSession.getPlaybackEngine().getCurrentPositionInNanos()));

            // A zero engine position while Playing is not taken: the cache is returned unchanged,
            // so right after a seek to 30,000 ms the caller sees 30,000, not 0.
            if (currentTime.lessThanEquals(TimeSpan.ZERO)) {
                return mCachedPosition.get();
            }

            mCachedPosition.set(currentTime);
            return currentTime;
        } else {
            try {
                final ContentSession contentSession = mPlaybackSession.getContentSession();
                if (contentSession != null) {
                    final TimeSpan currentPosition = new TimeSpan(
                            Math.max(0, contentSession.getContext().mState.mPlayPositionInNanoseconds));
                    mCachedPosition.set(currentPosition);
                }
            } catch (final IllegalStateException ex) {
                // A session under reconstruction throws IllegalStateException; a warning is logged
                // and the cache is returned.
                DLog.warnf("Cannot fetch play position from content session %s", ex);
            }
            return mCachedPosition.get();
        }
    }

    /**
     * Builds one Buffer each for VIDEO and AUDIO, in StreamType order. Front measures from the
     * current position to the last available position and uses the protocol's front capacity; Back
     * measures from the first available position to now and uses the back capacity. A content
     * session is required, and getPlayerStatistics checks for one before calling.
     */
    public final List<Buffer> getContentBufferStats(final Buffer.Position position) {
        final PlaybackSessionProtocol playerProtocol = mPlaybackSession.getContentSession().getProtocol();
        final ImmutableList.Builder<Buffer> bufferStats = ImmutableList.builder();
        final long nowInNanos = getCurrentPositionAsTimeSpan().mTimeNanoSeconds;

        try {
            for (final StreamType streamType : StreamType.values()) {
                // Only video and audio buffers are reported.
                if(streamType != StreamType.VIDEO && streamType != StreamType.AUDIO) {
                    continue;
                }

                final Buffer.Builder bufferStat = new Buffer.Builder();
                bufferStat.type(streamType == StreamType.VIDEO ? Buffer.Type.Video : Buffer.Type.Audio);

                if (position == Buffer.Position.Front) {
                    final long lastBufferPositionInNanos = playerProtocol.getLastAvailablePositionInNanos(streamType);
                    // The absolute difference in nanoseconds is turned into whole milliseconds:
                    // with now at 10 s and last available at 25.5 s, the front buffer is 15,500
                    // ms.
                    bufferStat.timeAvailable(TimeUnit.NANOSECONDS.toMillis(
                            Math.abs(lastBufferPositionInNanos - nowInNanos)));
                    bufferStat.timeCapacity(playerProtocol.getMaxFrontBufferSizeInMillis());
                } else {
                    final long firstPositionInNanos = playerProtocol.getFirstAvailablePositionInNanos(streamType);
                    bufferStat.timeAvailable(TimeUnit.NANOSECONDS.toMillis(
                            Math.abs(nowInNanos - firstPositionInNanos)));
                    bufferStat.timeCapacity(playerProtocol.getMaxBackBufferSizeInMillis());
                }

                bufferStats.add(bufferStat.build());
            }
        } catch (final IllegalStateException | IndexOutOfBoundsException ex) {
            // An exception partway through keeps the entries already added, so the returned list
            // can hold fewer than two buffers.
            DLog.warnf("Could not read content buffer stats: %s", ex);
        }

        return bufferStats.build();
    }

    /**
     * Returns the content duration in milliseconds; a negative duration is reported as the
     * maximum time span.
     */
    @Override
    public long getDuration() {
        final long durationInMillis = getContentDuration().getTotalMilliseconds();
        return durationInMillis < 0 ? TimeSpan.MAX_VALUE.getTotalMilliseconds() : durationInMillis;
    }

    /**
     * Returns the content duration, falling back to the cached value while the content session
     * is unavailable.
     */
    public final TimeSpan getContentDuration() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Refreshed only from an active session outside a restart; until the first refresh the
        // cache holds TimeSpan.MAX_VALUE.
        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            try {
                mCachedContentDuration.set(contentSession.getContext().getDuration());
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Using cached contentDuration.");
            }
        }
        return mCachedContentDuration.get();
    }

    @Deprecated
    @Override
    public int getBufferPercentage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Unlike getContentDuration, the last available time is refreshed even when the session is
        // not active.
        if (!isRestarting() && contentSession != null) {
            try {
                mCachedLastAvailableTime.set(contentSession.getLastAvailableTime());
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Using cached lastAvailableTime.");
            }
        }
        // Percentage of the duration already available, computed in nanoseconds: 30 s available of
        // a 120 s title gives 25. The divisor is at least 1, so a zero duration cannot divide by
        // zero.
        final long percent = (100 * mCachedLastAvailableTime.get().mTimeNanoSeconds) /
            Math.max(this.getContentDuration().mTimeNanoSeconds, 1);
        return (int) percent;
    }

    @Override
    public Optional<String> getAudioTrackId() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();

        if (videoSpecification == null) {
            return Optional.absent();
        }

        List<String> audioTracks = videoSpecification.mAudioTrackIds;
        // Reports only the first track id; the result is absent before prepareAsync or when the
        // list is empty.
        return audioTracks.size() == 0 ? Optional.<String>absent() :
                Optional.<String>of(audioTracks.get(0));
    }

    @Override
    public Set<String> getAvailableSubtitleLanguageCodes() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            // Read again from the engine on every call while one exists; the cached copy is served
            // when there is no engine, and the check below throws if no engine ever answered.
            mCachedAvailableSubtitleLanguageCodes =
                    Optional.of(playbackEngine.getSubtitlesEngine().getAvailableSubtitleLanguageCodes());
        }
        Preconditions.checkState(mCachedAvailableSubtitleLanguageCodes.isPresent(),
        		"must not call getAvailableSubtitleLanguageCodes before player is active");
        return mCachedAvailableSubtitleLanguageCodes.get();
    }

    @Override
    public void startSubtitleDownload(final String language) {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().startDownload();
        }
    }

    @Override
    public void stopSubtitleDownload() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().stopDownload();
        }
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            // Follows the same read, cache and check pattern as the subtitle language codes.
            mCachedIsStreamingSubtitlesSupported =
                    Optional.of(playbackEngine.getSubtitlesEngine().isStreamingSubtitlesSupported());
        }
        Preconditions.checkState(mCachedIsStreamingSubtitlesSupported.isPresent(),
                "must not call isStreamingSubtitlesSupported before player is active");
        return mCachedIsStreamingSubtitlesSupported.get();
    }

    @Override
    public void registerSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        Preconditions.checkNotNull(subtitlesListener, "subtitlesListener");
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            final SubtitlesEngine subtitlesEngine = playbackEngine.getSubtitlesEngine();
            // The listener set is changed while holding the subtitles engine's mMutex; with no
            // engine the listener is not kept anywhere.
            synchronized (subtitlesEngine.mMutex) {
                subtitlesEngine.mSubtitlesListenerSet.add(subtitlesListener);
            }
        }
    }

    @Override
    public void deregisterSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        Preconditions.checkNotNull(subtitlesListener, "subtitlesListener");
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            final SubtitlesEngine subtitlesEngine = playbackEngine.getSubtitlesEngine();
            synchronized (subtitlesEngine.mMutex) {
                subtitlesEngine.mSubtitlesListenerSet.remove(subtitlesListener);
            }
        }
    }

    @Override
    public ContentSession getContentSession() {
        return mPlaybackSession.getContentSession();
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");

        if (mIsTerminated) {
            DLog.warnf("Ignoring SetRenderingSettings call after Terminate for %s", this);
        } else {
            DLog.logf("SetRenderingSettings %s", this);

            // The URL policy manager's launched flag is set before the session starts.
            notifyUserLaunchedPlayback();

            final PowerManagementLock wifiLock = mWifiLock.get();
            if (wifiLock != null) {
                wifiLock.acquire();
            }

            // Must follow prepareAsync, because the stored specification's start time is read for
            // the launched event, together with mIsPrepared and the surface handling mode.
            final VideoSpecification videoSpecification = mVideoSpecification.get();

            mPlaybackSession.start(settings);
            mPlaybackEventTransport.postEvent(
                    new PlaybackLaunchedEvent(videoSpecification.mStartTime, mIsPrepared, settings.mSurfaceHandlingMode));
        }
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(final boolean doRestrict) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // A session under reconstruction throws IllegalStateException, and the request is
                // dropped, not replayed later.
                contentSession.setPlaybackRestrictedToBufferedContent(doRestrict);
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Skip setRestrictPlaybackToBufferedContent.");
            }
        }
    }

    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();

        // Returns absent with no specification, for non-live content, or when lookback is
        // LOOKBACK_UNAVAILABLE; these checks run before any session access.
        if (videoSpecification == null ||
                !ContentType.isLive(videoSpecification.mContentType) ||
                videoSpecification.mLiveLookbackMetadata == LiveLookbackMetadata.LOOKBACK_UNAVAILABLE)
        {
            return Optional.absent();
        }

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }
        // Without a context or URL selector, the last computed info is returned, which may be
        // absent.
        if (mCachedContentSessionContext == null) {
            return mCachedLiveEventInfo;
        }
        final ContentUrlSelector contentUrlSelector = mCachedContentSessionContext.mContentUrlSelector;
        if (contentUrlSelector == null) {
            return mCachedLiveEventInfo;
        }

        // Manifest start and end times become UTC through convertMediaTimeToUTCMillis, which also
        // refreshes the availability offset.
        final long availabilityStartTimeInUTCMillis = this.convertMediaTimeToUTCMillis(mCachedContentSessionContext.mManifest.getManifestStartTime().getTotalMilliseconds());
        final long availabilityEndTimeInUTCMillis = this.convertMediaTimeToUTCMillis(mCachedContentSessionContext.mManifest.getManifestEndTime().getTotalMilliseconds());

        final ContentUrl currentContentUrl = contentUrlSelector.getCurrentContentUrl();
        // The current URL's start time is used when it is positive; otherwise the manifest start
        // in UTC is used.
        final long currentStartUtcMillis =
                currentContentUrl.startUtcMillis > 0 ? currentContentUrl.startUtcMillis : availabilityStartTimeInUTCMillis;
        final long windowSize = availabilityEndTimeInUTCMillis - currentStartUtcMillis;

        // The event duration is the longer of the URL's stated duration and the span from start to
        // manifest end: start 1,000,000, end 4,600,000 and URL duration 1,800,000 give 3,600,000.
        final long eventDuration = Math.max(currentContentUrl.durationMillis, windowSize);

        // The playback start in UTC is captured once, on the first full computation, and reused by
        // every later call.
        if (mPlayStartPositionUTCMillis == null) {
            mPlayStartPositionUTCMillis = this.getCurrentPositionUTC();
        }

        final LiveEventInfo newLiveEventInfo = LiveEventInfo.newLiveEventInfo(mPlayStartPositionUTCMillis, eventDuration,
                currentStartUtcMillis, videoSpecification.mLiveLookbackMetadata,
                mCachedContentSessionContext.mManifest.isDynamic());
        mCachedLiveEventInfo = Optional.of(newLiveEventInfo);

        return mCachedLiveEventInfo;
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedLiveTimeWindowStartTimeMillis = contentSession.getTimeWindowStartMillis();
            } catch (final ContentException | IllegalStateException | IndexOutOfBoundsException ex) {
                // ContentException, IllegalStateException and IndexOutOfBoundsException all fall
                // back to the cached start, which is 0 before the first read.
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
            } catch (final ContentException | IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowEndTimeMillis.");
            }
        }
        // The end is never below the start: with a cached end of 0 and a start of 5,000, the
        // result is 5,000. Calling the start getter here also refreshes its cache.
        return Math.max(this.getLiveTimeWindowStartMillis(), mCachedLiveTimeWindowEndTimeMillis);
    }

    @Override
    public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Throws when there is no session, the session is inactive, or a restart is running; the
        // same three checks guard getBitrateCapBps and getResolutionCap.
        if ((contentSession == null) || !contentSession.isActive() || this.isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        final PlaybackSessionProtocol playbackProtocol = contentSession.getProtocol();
        return playbackProtocol.getVideoConfig();
    }

    @Override
    public int getBitrateCapBps() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if ((contentSession == null) || !contentSession.isActive() || this.isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getBitrateCapBps();
    }

    @Override
    public QualityLevel getResolutionCap(final int bitrateCapBps) throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if ((contentSession == null) || !contentSession.isActive() || this.isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getResolutionCap(bitrateCapBps);
    }

    @Override
    public PlayerStatistics getPlayerStatistics() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Returns EMPTY_PLAYER_STATS during a restart or when the engine, session, active state or
        // protocol is missing; these checks also ensure getContentBufferStats finds a session.
        if (this.isRestarting() || playbackEngine == null ||
                mPlaybackSession.getContentSession() == null || !mPlaybackSession.getContentSession().isActive() ||
                mPlaybackSession.getContentSession().getProtocol() == null)
        {
            return PlayerStatistics.EMPTY_PLAYER_STATS;
        }

        // Front and back stats each read the current position on their own, so the two can be
        // measured at slightly different moments.
        return new PlayerStatistics(
                playbackEngine.mRenderer.getRendererPerformanceData(),
                getContentBufferStats(Buffer.Position.Front),
                getContentBufferStats(Buffer.Position.Back));
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel) {
        DLog.logf("Set zoom level %s %s", zoomLevel, this);

        try {
            // Reset only when switching between two visible zoom levels.
            boolean reset = false;
            if (zoomLevel != PlaybackZoomLevel.INVISIBLE) {
                reset = mZoomLevel != PlaybackZoomLevel.INVISIBLE;
            }

            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                playbackEngine.setZoomLevel(zoomLevel, reset);
                // The stored level changes only when an engine took the change; without an engine
                // the request is dropped and getZoomLevel keeps the old level.
                mZoomLevel = zoomLevel;
            }
        } catch (final PlaybackException ex) {
            // A PlaybackException is not rethrown. It becomes a FatalPlaybackErrorEvent sent
            // through the client event adapter, carrying the consumption id when a session exists.
            final TimeSpan now = TimeSpan.now();
            final ContentSession contentSession = mPlaybackSession.getContentSession();
            mClientEventAdapter.handleErrorEvent(new FatalPlaybackErrorEvent(now, ex, null,
                    contentSession == null ? null : contentSession.getConsumptionId()));
        }
    }

    @Override
    public PlaybackZoomLevel getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Changes the audio by restarting playback at the current position with a video specification
     * that carries the new audio language or audio track.
     * Note {@link #prepareAsync(VideoSpecification, File)} must be called before this method.
     *
     * @param audioTrackId track id or language of the audio we want to switch to
     * @param format audio format for the same
     * @param changeReason string that details the reason for the audio change, for metrics
     * @param isFromLanguageDialog true to set the audio language, false to set the audio track
     * @throws IllegalStateException if {@link #prepareAsync(VideoSpecification, File)} has not yet
     *          been called at the time of invocation.
     */
    @Override
    public void changeAudio(@Nonnull final String audioTrackId,
                            final AudioFormat format,
                            @Nonnull final String changeReason,
                            final boolean isFromLanguageDialog) {
        Preconditions.checkArgument(audioTrackId != null, "audioTrackId or audioFormat must be non-null.");
        final VideoSpecification prevVideoSpecification = mVideoSpecification.get();
        Preconditions.checkState(prevVideoSpecification != null, "Cannot call changeAudio before invoking prepareAsync");
        boolean videoSpecMutated = false;

        // Live restarts are placed by UTC millis and other content by media position; restart then
        // passes this start time through the timeline manager when one is set.
        final TimeSpan currentPosition = prevVideoSpecification.isLiveStream() ?
                TimeSpan.fromMilliseconds(getCurrentPositionUTC()) : getCurrentPositionAsTimeSpan();

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            // The renderer's current video region is captured so the restarted session keeps it;
            // without an engine, the last captured region, possibly null, is used.
            mVideoRegion = playbackEngine.mRenderer.getVideoRegion();
        }

        final VideoSpecification.Builder videoSpecBuilder = new VideoSpecification.Builder(prevVideoSpecification);
        videoSpecBuilder.mStartTime = currentPosition;
        videoSpecBuilder.mVideoRegion = mVideoRegion;

        if (audioTrackId != null) {
            // A language-dialog selection sets only the audio language; otherwise the track list
            // is replaced by the single chosen track, which also becomes the primary track.
            if (isFromLanguageDialog) {
                videoSpecBuilder.mAudioLanguage = audioTrackId;
            } else {
                videoSpecBuilder.mAudioTrackIds = ImmutableList.of(audioTrackId);
                videoSpecBuilder.mPrimaryAudioTrackId = audioTrackId;
            }
            videoSpecMutated = true;
        }

        if (videoSpecMutated) {
            // Goes through restart's guard, so while an earlier restart is still flagged, this
            // change runs only if its event overrides and carries a new content session UUID.
            restart(
                    videoSpecBuilder.build(),
                    PlaybackRestartEvent.newAudioChangeEvent(PlaybackRestartEvent.AUDIO_TRACK_CHANGE, changeReason, null)
            );
        } else {
            Preconditions2.failWeakly("Audio restart event sent when neither audio track nor audio format changed.");
        }
    }

    @Override
    public Set<String> getAvailableAudioLanguages() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // Read again on each call while a session exists; the cached copy is served during
                // reconstruction, and the check below throws if it was never read.
                mCachedAvailableAudioLanguages = Optional.of(contentSession.getAvailableAudioLanguages());
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. " +
                        "Trying to use cached availableAudioLanguages.");
            }
        }
        Preconditions.checkState(mCachedAvailableAudioLanguages.isPresent(),
                "Cannot call getAvailableAudioLanguages before session is created");
        return mCachedAvailableAudioLanguages.get();
    }

    @Override
    public Optional<String> getCurrentAudioLanguage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                final String currentAudioLanguage = contentSession.getCurrentAudioLanguage();
                // Null and empty languages are both reported as absent; a reconstruction failure
                // keeps the previous value, which is absent before any session answered.
                mCachedCurrentAudioLanguage = Strings.isNullOrEmpty(currentAudioLanguage) ?
                        Optional.<String>absent() :
                        Optional.of(currentAudioLanguage);
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Using cached currentAudioLanguage.");
            }
        }
        return mCachedCurrentAudioLanguage;
    }

    @Override
    public void terminatePlayback(final boolean reportTermination, @Nullable final MediaException exception) {
        if (mIsTerminated) {
            DLog.warnf("Ignoring duplicate Terminate call for %s", this);
        } else {
            DLog.logf("Terminate %s", this);

            // The flag is set first, so calls arriving during teardown are ignored. Then the lock
            // is released, and the session, media reporters, failover tester and health reporter
            // are terminated in that order.
            mIsTerminated = true;
            final PowerManagementLock wifiLock = mWifiLock.get();
            if (wifiLock != null) {
                wifiLock.release();
            }

            mPlaybackSession.terminate(reportTermination, exception);
            if (mMediaEventReporters != null) {
                mMediaEventReporters.terminate();
            }
            mOriginFailoverTestingManager.terminate();
            mPlayerHealthReporter.terminate();
        }
    }

    @Override
    public String toString() {
        // Used in every lifecycle log line; before prepareAsync it prints a placeholder instead of
        // a specification.
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        final String videoSpecLabel = videoSpecification == null ? "(Unspecified content)" : videoSpecification.toString();
        return String.format(Locale.US, "[SmoothStreamingVideoPlayer for %s]", videoSpecLabel);
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring NotifyUserLaunchedPlayback call after Terminate for %s", this);
        } else {
            DLog.logf("NotifyUserLaunchedPlayback %s", this);
            // Sets the URL policy manager's launched flag; setRenderingSettings also calls this
            // before starting the session.
            mUrlPolicyManager.mPlaybackLaunched.set(true);
        }
    }

    /**
     * Overrides the video quality of the content session with the provided {@link QualityLevel}.
     *
     * @param qualityLevel  {@link QualityLevel} to select
     */
    @Override
    public void overrideVideoQuality(@Nullable final QualityLevel qualityLevel) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // Dropped during reconstruction, like the other content session setters.
                contentSession.setVideoQualityOverride(qualityLevel);
            } catch (final IllegalStateException ex) {
                DLog.logf("The content session is under (re)construction. Skip overrideVideoQuality.");
            }
        }
    }

    @Override
    public void setFailoverZigZagSpeed(final int cycleSpeedInSeconds) {
        // Both failover test hooks hand the current session to the failover testing manager, which
        // terminatePlayback shuts down.
        mOriginFailoverTestingManager.setFailoverZigZagSpeed(cycleSpeedInSeconds, mPlaybackSession);
    }

    @Override
    public void manuallyTriggerFailover(final FailoverType failoverType, final FailoverMode failoverMode) {
        mOriginFailoverTestingManager.manuallyTriggerFailover(failoverType, failoverMode, mPlaybackSession);
    }

    public String getCurrentCdn() {
        // Null when there is no session or no URL selector; restart reports a null CDN as an empty
        // string.
        if (mPlaybackSession.getContentSession() == null || mPlaybackSession.getContentSession().getContentUrlSelector() == null) {
            return null;
        }
        return mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().cdnName;
    }

    public String getCurrentOrigin() {
        if (mPlaybackSession.getContentSession() == null || mPlaybackSession.getContentSession().getContentUrlSelector() == null) {
            return null;
        }
        return mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().origin;
    }

    @Override
    public boolean isVideoTrackRecreationSupported() {
        // Video track recreation relies on the same renderer support as background audio playback.
        return getRendererCapabilities().isBackgroundAudioPlaybackSupported();
    }

    public RendererCapabilities getRendererCapabilities() {
        // Cached from the first engine seen, so an engine that replaces it later is not queried.
        // Without an engine NONE is returned and nothing is cached, so the next call tries again.
        if (mRendererCapabilities != null) {
            return mRendererCapabilities;
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            mRendererCapabilities = playbackEngine.mRenderer.getRendererCapabilities();
            return mRendererCapabilities;
        }

        return RendererCapabilities.NONE;
    }

    /**
     * Restarts the player with the given specification when its timer fires (a delayed live key
     * rotation restart), then stops the timer so its thread ends after the single run.
     */
    public static class RestartTimerTask extends TimerTask {
        public final SmoothStreamingVideoPlayer mPlayer;
        public final VideoSpecification mSpecification;
        public final PlaybackRestartEvent mRestartEvent;
        public final Timer mTimer;

        public RestartTimerTask(@Nonnull final SmoothStreamingVideoPlayer player, @Nonnull final VideoSpecification specification,
                @Nonnull final PlaybackRestartEvent restartEvent, @Nonnull final Timer timer) {
            mPlayer = player;
            mSpecification = specification;
            mRestartEvent = restartEvent;
            mTimer = timer;
        }

        @Override
        public void run() {
            mPlayer.restart(mSpecification, mRestartEvent);
            // Cancelling from inside run lets this run finish and stops the timer, so no other
            // task scheduled on it will run.
            mTimer.cancel();
        }
    }
}
