/*
 * Watches playback health while registered on the content event bus. A retriable acquisition error
 * or a stale manifest can start a periodic task; each run computes every front buffer's fullness
 * as a percentage of its capacity and, on a critical reading, reports a breach to PMET, the
 * playback event reporter and Aloysius diagnostics. When enabled, slow and stale manifest errors
 * are also reposted on the bus as retriable service errors tagged with a level taken from the
 * lowest buffered time. initialize must run first to store the player, spec and session and
 * register the handlers, and terminate undoes this. The scheduler thread and bus callbacks share
 * the counter, breach flag, capacity and cached session state.
 */
package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.event.ContentEventErrorBase;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveManifestStatus;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.event.RetriableServiceErrorEvent;
import com.amazon.avod.content.event.SlowManifestErrorEvent;
import com.amazon.avod.content.event.StaleManifestErrorEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticsReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.BufferType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports buffer fullness stats on retriable content errors and stale manifests, and forwards retriable manifest
 * errors to Aloysius along with the front buffer state.
 */
public class PlayerHealthReporter {

    /**
     * Number of runs of the current buffer fullness task; the task compares it with the configured
     * count to decide when to stop, and resets it to 0 when it cancels itself.
     */
    public final AtomicInteger mCounter = new AtomicInteger();
    public final ContentManagementEventBus mEventBus;
    public final VideoPresentationEventReporter mEventReporter;
    public final PlaybackPmetMetricReporter mPmetMetricReporter;
    public final AloysiusDiagnosticsReporter mAloysiusDiagnosticsReporter;
    public final PlayerHealthMetricsConfig mPlayerHealthMetricsConfig;
    public final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    public final ScheduledThreadPoolExecutor mBufferFullnessReportScheduler;

    /**
     * Filled lazily by the first task run that finds a content session, then reused by later runs
     * until terminate clears it.
     */
    @Nullable public ContentSessionState mContentSessionState;
    @Nullable public Heuristics mHeuristics;
    /**
     * Handle of the running fullness task; a task that is not done blocks scheduling of another
     * one.
     */
    @Nullable public ScheduledFuture<?> mBufferFullnessScheduledTask;
    /**
     * The player, spec and session stay null unless initialize ran with health reporting enabled,
     * and reportBufferFullnessStats returns at once while any of them is null.
     */
    @Nullable public VideoPlayer mVideoPlayer;
    @Nullable public PlaybackSession mPlaybackSession;
    @Nullable public PlaybackEventReporter mPlaybackEventReporter;
    @Nullable public VideoSpecification mVideoSpec;

    /**
     * Largest live front buffer capacity computed so far; it only grows until the task resets it
     * or terminate clears it.
     */
    public final AtomicLong mCurrentFrontBufferCapacityInNanos = new AtomicLong();
    /**
     * Set once a breach has been reported, so the remaining runs of the same task skip measuring;
     * cleared when the task cancels itself or on terminate.
     */
    public final AtomicBoolean mIsFrontBufferFullnessBreachedAndReported = new AtomicBoolean();

    /**
     * All flags, intervals and thresholds below are read once in the constructor, so config
     * changes made later are not seen by this instance.
     */
    public final boolean mIsPlayerHealthReportEnabled;
    public final boolean mIsBufferFullnessReportEnabledForAcquisitionError;
    public final boolean mIsBufferFullnessReportEnabledForStaleManifest;
    public final long mBufferFullnessReportIntervalMillis;
    public final int mContinuousBufferFullnessReportCount;
    public final long mCriticalLowLevelOfBufferFullness;
    public final boolean mShouldReportRetriableManifestErrorToAloysius;
    public final long mCriticalFrontBufferThresholdInMilliseconds;
    public final long mNormalFrontBufferThresholdInMilliseconds;

    public PlayerHealthReporter(@Nonnull final ContentManagementEventBus eventBus,
                                @Nonnull final VideoPresentationEventReporter playbackEventReporter,
                                @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) {
        // Reporters and configs come from process-wide singletons rather than from the caller;
        // only the event bus, presentation reporter and media reporters are passed in.
        final PlaybackPmetMetricReporter pmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final AloysiusDiagnosticsReporter aloysiusDiagnosticsReporter =
                playbackMediaEventReporters.getDiagnosticsReporter();
        final ScheduledExecutorBuilder schedulerBuilder =
                ScheduledExecutorBuilder.newBuilderFor("bufferFullnessReportScheduler");
        // One thread runs every fullness task, so two runs of the task never overlap.
        schedulerBuilder.withFixedThreadPoolSize(1);
        schedulerBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ScheduledThreadPoolExecutor bufferFullnessReportScheduler = schedulerBuilder.build();
        final PlayerHealthMetricsConfig playerHealthMetricsConfig =
                PlayerHealthMetricsConfig.SingletonHolder.PLAYER_HEALTH_METRICS_CONFIG;
        final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig =
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE;
        final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        final AloysiusConfig aloysiusConfig = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;

        mEventBus = eventBus;
        mEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPmetMetricReporter = Preconditions.checkNotNull(pmetMetricReporter, "pmetMetricReporter");
        mAloysiusDiagnosticsReporter =
                Preconditions.checkNotNull(aloysiusDiagnosticsReporter, "aloysiusDiagnosticsReporter");
        mBufferFullnessReportScheduler = Preconditions.checkNotNull(bufferFullnessReportScheduler, "bufferFullnessReportScheduler");
        mPlayerHealthMetricsConfig = Preconditions.checkNotNull(playerHealthMetricsConfig, "playerHealthMetricsConfig");
        mLiveStreamingPlaybackConfig = Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        // The Aloysius config is only checked here; its manifest-error flag and the two front
        // buffer thresholds are copied into fields below.
        Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");

        mIsPlayerHealthReportEnabled = mPlayerHealthMetricsConfig.mIsPlayerHealthReportEnabled.getValue().booleanValue();
        mIsBufferFullnessReportEnabledForAcquisitionError =
                mPlayerHealthMetricsConfig.mIsBufferFullnessReportEnabledForAcquisitionError.getValue().booleanValue();
        mIsBufferFullnessReportEnabledForStaleManifest =
                mPlayerHealthMetricsConfig.mIsBufferFullnessReportEnabledForStaleManifest.getValue().booleanValue();
        mBufferFullnessReportIntervalMillis =
                mPlayerHealthMetricsConfig.mBufferFullnessReportIntervalMillis.getValue().longValue();
        mContinuousBufferFullnessReportCount =
                mPlayerHealthMetricsConfig.getContinuousBufferFullnessReportCount();
        mCriticalLowLevelOfBufferFullness =
                mPlayerHealthMetricsConfig.mCriticalLowLevelOfBufferFullness.getValue().longValue();

        mShouldReportRetriableManifestErrorToAloysius =
                aloysiusConfig.shouldReportRetriableManifestError();
        mCriticalFrontBufferThresholdInMilliseconds =
                aloysiusConfig.mCriticalFrontBufferThresholdMillis.getValue().getTotalMilliseconds();
        mNormalFrontBufferThresholdInMilliseconds =
                aloysiusConfig.mNormalFrontBufferThresholdMillis.getValue().getTotalMilliseconds();
    }

    /**
     * Called by the event bus only after initialize has registered this object.
     */
    @Subscribe
    public void handleRetriableContentEventError(final RetriableContentEventError retriableContentEventError) {
        Preconditions.checkNotNull(retriableContentEventError, "event");

        if (mIsBufferFullnessReportEnabledForAcquisitionError) {
            // The event is captured by the task for titleId and CDN pivots; if a task is already
            // running this event is dropped.
            reportBufferFullnessStats(retriableContentEventError);
        }
    }

    @Subscribe
    public void handleSlowManifestErrorEvent(final SlowManifestErrorEvent slowManifestErrorEvent) {
        Preconditions.checkNotNull(slowManifestErrorEvent, "event");

        // Slow manifests only go to Aloysius; they never start a buffer fullness task.
        if (mShouldReportRetriableManifestErrorToAloysius) {
            reportRetriableManifestErrorToAloysius(slowManifestErrorEvent.mContentException,
                    LiveManifestStatus.Slow);
        }
    }

    @Subscribe
    public void handleStaleManifestErrorEvent(final StaleManifestErrorEvent staleManifestErrorEvent) {
        Preconditions.checkNotNull(staleManifestErrorEvent, "event");

        // The two checks are independent, so one stale manifest event can both start a fullness
        // task and be reposted as a retriable service error.
        if (mIsBufferFullnessReportEnabledForStaleManifest) {
            reportBufferFullnessStats(staleManifestErrorEvent);
        }

        if (mShouldReportRetriableManifestErrorToAloysius) {
            reportRetriableManifestErrorToAloysius(staleManifestErrorEvent.mContentException,
                    staleManifestErrorEvent.mLiveManifestStatus);
        }
    }

    /**
     * Registers this reporter in the event bus and sets the data required for calculating the buffer fullness.
     */
    public void initialize(@Nonnull final VideoPlayer player,
                           @Nonnull final VideoSpecification videoSpecification,
                           @Nonnull final PlaybackSession playbackSession) {
        // When disabled, nothing is stored or registered, so no events arrive and later fullness
        // requests return early on the null player.
        if (!mIsPlayerHealthReportEnabled) {
            return;
        }

        Preconditions.checkNotNull(player, "player");
        mVideoPlayer = player;

        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mVideoSpec = videoSpecification;

        Preconditions.checkNotNull(playbackSession, "playbackSession");
        mPlaybackSession = playbackSession;

        // May be null; the breach path checks it before reporting.
        mPlaybackEventReporter = mEventReporter.getPlaybackReporter();

        // Cancelled periodic tasks are removed from the scheduler queue at once instead of staying
        // queued until their next fire time.
        mBufferFullnessReportScheduler.setRemoveOnCancelPolicy(true);

        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
    }

    /**
     * Schedules a task that fetches the buffer fullness (as a percentage) of the front buffers and reports a breach
     * when it is at or below the critical level. Once the task has run more than the configured number of times, it
     * resets its state and cancels itself.
     *
     * @param contentEventErrorBase
     *              Used for getting title id and cdn info when the buffer fullness is considered a "breach".
     */
    public final void reportBufferFullnessStats(@Nonnull final ContentEventErrorBase contentEventErrorBase) {
        // Guards against calls before initialize or when health reporting is disabled, since these
        // fields are only set there.
        if (mVideoPlayer == null || mVideoSpec == null || mPlaybackSession == null) {
            return;
        }

        // a buffer fullness task is still running
        if (mBufferFullnessScheduledTask != null && !mBufferFullnessScheduledTask.isDone()) {
            return;
        }

        // Runs every interval after an initial delay of one interval. With count N, runs 1..N
        // measure and run N+1 resets and cancels; for example, interval 1000 ms and count 5
        // measure at 1 s to 5 s and stop at 6 s.
        final ScheduledThreadPoolExecutor bufferFullnessReportScheduler = mBufferFullnessReportScheduler;
        final Runnable bufferFullnessReportTask = new Runnable() {
              @Override
              public void run() {
                  final int count = mCounter.incrementAndGet();
                  // Counts reaching past the configured limit end the task; the reset lets the
                  // next error event start a fresh task with a clean counter, capacity and breach
                  // flag.
                  if (count > mContinuousBufferFullnessReportCount) {
                      //reset values and cancel the task, to stop further breach reporting.
                      mCounter.set(0);
                      mCurrentFrontBufferCapacityInNanos.set(0);
                      mIsFrontBufferFullnessBreachedAndReported.set(false);
                      // The task cancels itself through the field, which the scheduling call has
                      // assigned by the time this runs.
                      mBufferFullnessScheduledTask.cancel(true);
                      return;
                  }

                  // The flag is only read at the start of a run, so within one run every front
                  // buffer below the critical level is reported, not only the first.
                  if (mIsFrontBufferFullnessBreachedAndReported.get()) {
                      return;
                  }

                  PlayerStatistics playerStatistics;

                  // The catch covers a null player and a player in a bad state; either way the run
                  // sees the empty statistics and measures nothing.
                  try {
                      playerStatistics = mVideoPlayer.getPlayerStatistics();
                  } catch (IllegalStateException | NullPointerException e) {
                      DLog.exceptionf(e, "Exception caught when fetching player statistics.");
                      playerStatistics = PlayerStatistics.EMPTY_PLAYER_STATS;
                  }

                  for (final Buffer buffer : playerStatistics.getFrontBuffers()) {
                      final Long bufferTimeCapacity = buffer.getTimeCapacity();
                      // Buffers with unknown or non-positive capacity are skipped, so the non-live
                      // branch below always divides by a positive number.
                      if (bufferTimeCapacity == null || bufferTimeCapacity <= 0) {
                          continue;
                      }

                      // A negative available time is treated as empty, so fullness is never below
                      // 0.
                      final double bufferTimeAvailableMillisf = Math.max(0, buffer.getTimeAvailableMillis());

                      // The session may not exist yet on early runs; the lookup is retried on each
                      // buffer until a session is found, then cached.
                      if (mContentSessionState == null) {
                          ContentSession contentSession = mPlaybackSession.getContentSession();
                          if (contentSession != null) {
                              ContentSessionContext contentSessionContext = contentSession.getContext();
                              mContentSessionState = contentSessionContext.mState;
                              mHeuristics = contentSessionContext.mHeuristics;
                          }
                      }

                      final long bufferTimeCapacityMillis;
                      //For live streams the capacity of the front buffer is calculated by taking the window end
                      //time, the configured future buffer and the time margin used while refreshing manifests.
                      if (mVideoSpec.isLiveStream() && mContentSessionState != null) {
                          final long liveWindowEndTimeNanos =
                                  mContentSessionState.getMediaTimeWindowEndNanos()
                                  + (TimeUnit.SECONDS.toNanos(
                                          mLiveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(mHeuristics)));
                          final long currentPlayPositionNanos  = mContentSessionState.mPlayPositionInNanoseconds;
                          final long SmoothStreamingPlaybackFutureBufferNanos =
                                  TimeUnit.SECONDS.toNanos(mSmoothStreamingPlaybackConfig.getStreamingFutureBufferSizeSeconds(mHeuristics));

                          // Example: window end 100 s plus live future buffer 10 s gives 110 s;
                          // minus play position 90 s and front margin 5 s gives 15 s; capped by a
                          // streaming future buffer of 30 s this stays 15 s.
                          final long candiateBufferTimeCapacityNanos = liveWindowEndTimeNanos
                                  - currentPlayPositionNanos
                                  - mContentSessionState.mLiveDynamicFrontMargin.mCurrentFrontMarginNanos;

                          final long currentCalculatedFrontBufferCapacityInNanos =
                                  Math.min(SmoothStreamingPlaybackFutureBufferNanos, candiateBufferTimeCapacityNanos);
                          //saving this value for the next run
                          mCurrentFrontBufferCapacityInNanos.set(Math.max(mCurrentFrontBufferCapacityInNanos.get(),
                                  currentCalculatedFrontBufferCapacityInNanos));
                          bufferTimeCapacityMillis =
                                  TimeUnit.NANOSECONDS.toMillis(mCurrentFrontBufferCapacityInNanos.get());

                      } else {
                          // This branch only runs for buffers already known to have a positive
                          // capacity, so the null case yields 0 only in theory.
                          bufferTimeCapacityMillis = (buffer.getTimeCapacity() == null) ? 0
                                  : buffer.getTimeCapacity();
                      }

                      //normalizing the value
                      final long bufferFullnessPercentile =
                              (long) Math.min((100.0) , (bufferTimeAvailableMillisf / bufferTimeCapacityMillis) * 100);

                      // The comparison is inclusive, so a critical level of 13 treats exactly 13
                      // percent as a breach.
                      if (bufferFullnessPercentile <= mCriticalLowLevelOfBufferFullness) {
                          final PlaybackPmetMetric metric = PlaybackPmetMetric.BUFFER_FULLNESS_BREACH;
                          final String bufferType = buffer.getType().name();
                          Preconditions.checkNotNull(metric, "metric");
                          Preconditions.checkNotNull(bufferType, "bufferType");
                          Preconditions.checkNotNull(contentEventErrorBase, "event");

                          final String titleId = contentEventErrorBase.getTitleId();
                          final ContentUrl currentUrl = contentEventErrorBase.mCurrentUrl;
                          final String cdn = currentUrl == null ? null : currentUrl.cdnName;
                          final String origin = currentUrl == null ? null : currentUrl.origin;
                          final ContentTypePivot pivot;
                          // Live content maps to the LIVE pivot, rapid recap requests to RECAP and
                          // everything else to VOD.
                          if (ContentType.isLive(mVideoSpec.mContentType)) {
                              pivot = ContentTypePivot.LIVE;
                          } else {
                              if (mVideoSpec.isRapidRecapRequest()) {
                                  pivot = ContentTypePivot.RECAP;
                              } else {
                                  pivot = ContentTypePivot.VOD;
                              }
                          }

                          // Report metric to PMET
                          Preconditions.checkNotNull(bufferType, "value");
                          BufferType bufferTypePivot = BufferType.Video;
                          // Any type name other than Video, compared case-insensitively, is
                          // counted under the Audio pivot.
                          if (!bufferTypePivot.toString().equalsIgnoreCase(bufferType)) {
                              bufferTypePivot = BufferType.Audio;
                          }
                          Preconditions.checkNotNull(pivot, "contentType");
                          // The same breach is counted three ways: by content type, by CDN and
                          // origin, and by title, CDN and origin when the title pivot is enabled
                          // in the reporter.
                          mPmetMetricReporter.reportCounterWithContentTypePivot(
                                  EnumeratedPlaybackPmetMetrics.BUFFER_FULLNESS_BREACH,
                                  ImmutableList.of(Separator.COLON, bufferTypePivot), pivot);
                          mPmetMetricReporter.reportCounterWithCdnOriginPivots(
                                  EnumeratedPlaybackPmetMetrics.BUFFER_FULLNESS_BREACH_CDN_ORIGIN,
                                  ImmutableList.of(Separator.COLON, bufferTypePivot), pivot, cdn, origin);
                          mPmetMetricReporter.reportCounterWithTitleIdCdnOriginPivots(
                                  mPmetMetricReporter.mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                                  EnumeratedPlaybackPmetMetrics.BUFFER_FULLNESS_BREACH_TITLEID_CDN_ORIGIN_TYPE,
                                  ImmutableList.of(Separator.COLON, bufferTypePivot), pivot, cdn, origin, titleId);

                          // Report metric to the playback event reporter
                          final String message = String.format(Locale.US, "%s-%s: %d, cdn: %s, origin: %s",
                                  metric.mMetricName, bufferType, bufferFullnessPercentile, cdn, origin);
                          if (mPlaybackEventReporter != null) {
                              mPlaybackEventReporter.reportMetric(
                                      QOSEventName.Information.name(),
                                      metric.name(),
                                      null,
                                      message,
                                      null
                              );
                          }

                          // Send metric to Aloysius
                          mAloysiusDiagnosticsReporter.handleDiagnosticsEvent(
                                  new AloysiusDiagnosticEvent(
                                          metric.name(),
                                          message,
                                          AloysiusDiagnosticsState.Discrete));

                          // Set only after all three reports, so later runs of this task skip
                          // measuring until the task resets.
                          mIsFrontBufferFullnessBreachedAndReported.set(true);
                      }
                  }
              }
        };

        // The field is replaced only here, after the running-task check above, so one task exists
        // at a time.
        mBufferFullnessScheduledTask = bufferFullnessReportScheduler.scheduleAtFixedRate(
                bufferFullnessReportTask,
                mBufferFullnessReportIntervalMillis,
                mBufferFullnessReportIntervalMillis,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Needs a stored video spec; when initialize did not run with reporting enabled, the spec
     * check throws. A null player is handled by the catch below and yields empty statistics.
     */
    public final void reportRetriableManifestErrorToAloysius(
            @Nonnull final ContentException contentException, @Nonnull final LiveManifestStatus manifestStatus) {
        Preconditions.checkNotNull(mVideoSpec, "mVideoSpec");
        Preconditions.checkNotNull(contentException, "contentException");
        Preconditions.checkNotNull(manifestStatus, "manifestStatus");

        // The content is built from the spec alone, with no extra optional data.
        final PlayableContent playableContent = new PlayableContent(mVideoSpec.mTitleId,
                mVideoSpec.isTrailer(), mVideoSpec.isRapidRecapRequest(), Optional.absent());
        final ContentSessionType sessionType = ContentSessionType.STREAMING;
        final String manifestStatusString = manifestStatus.mStatusDescription;
        PlayerStatistics playerStatistics;

        try {
            playerStatistics = mVideoPlayer.getPlayerStatistics();
        } catch (IllegalStateException | NullPointerException e) {
            DLog.exceptionf(e, "Exception caught when fetching player statistics.");
            playerStatistics = PlayerStatistics.EMPTY_PLAYER_STATS;
        }

        // Get minimum of all the front buffers in msec.
        long minFrontBufferTimeInMilliseconds = 0;
        boolean isFirstBuffer = true;
        // The first buffer seeds the minimum so later ones are compared against a real value
        // rather than the 0 default.
        for (final Buffer buffer : playerStatistics.getFrontBuffers()) {
            if (isFirstBuffer) {
                minFrontBufferTimeInMilliseconds = buffer.getTimeAvailableMillis();
                isFirstBuffer = false;
            } else {
                minFrontBufferTimeInMilliseconds =
                        Math.min(minFrontBufferTimeInMilliseconds, buffer.getTimeAvailableMillis());
            }
        }

        final String metadataEventDescription;

        // Example: buffers of 8000 ms and 3000 ms give a minimum of 3000; with thresholds 2000 and
        // 5000 this is FrontBufferLow. Both checks are strict, so exactly 2000 counts as low.
        if (minFrontBufferTimeInMilliseconds < mCriticalFrontBufferThresholdInMilliseconds) {
            metadataEventDescription = "FrontBufferCritical";
        } else if (minFrontBufferTimeInMilliseconds < mNormalFrontBufferThresholdInMilliseconds) {
            metadataEventDescription = "FrontBufferLow";
        } else {
            metadataEventDescription = "FrontBufferNormal";
        }

        // The error goes back onto the same event bus for other subscribers, with the manifest
        // status text and the buffer level as metadata.
        mEventBus.postEvent(new RetriableServiceErrorEvent(playableContent, sessionType, contentException, null,
                null, null, manifestStatusString, metadataEventDescription));
    }

    /**
     * This should be called as part of terminating playback. It unregisters the event bus handler and stops the
     * buffer fullness reporting.
     */
    public void terminate() {
        // Mirrors initialize: when disabled nothing was registered or scheduled, so there is
        // nothing to undo.
        if (!mIsPlayerHealthReportEnabled) {
            return;
        }

        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }

        if (mBufferFullnessScheduledTask != null) {
            // Passing true interrupts a run already in progress on the scheduler thread.
            mBufferFullnessScheduledTask.cancel(true);
        }

        // Once shut down, the scheduler rejects new tasks, so this instance cannot start fullness
        // reporting again after terminate.
        mBufferFullnessReportScheduler.shutdown();

        // Clears the cached session data, live capacity and breach flag; the run counter is reset
        // only by the task itself.
        mContentSessionState = null;
        mHeuristics = null;
        mCurrentFrontBufferCapacityInNanos.set(0);
        mIsFrontBufferFullnessBreachedAndReported.set(false);
    }
}
