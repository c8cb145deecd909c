/*
 * Turns playback events delivered through Guava EventBus subscriptions into QoS reporting. Each
 * handler reads fields from its event and forwards them to mReporter as timed events, buffer, seek
 * and session reports, error events or metrics, and several also write session state into the
 * reporter's ReporterContext while holding its mMutex. mReporter is not set by the constructor, so
 * it has to be assigned before events arrive. Playback start is reported on mExecutor while the
 * other handlers report on the posting thread. A live key rotation restart sets a volatile flag
 * that mutes buffer start and stop reports until the next playback start clears it.
 */
package com.amazon.avod.qos;

import android.content.Context;

import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerReporter;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.PlaybackRightsValidatedEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.event.playback.LiveManifestRefreshEvent;
import com.amazon.avod.playback.event.playback.LowFpsEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.event.playback.SubtitleEngineShutdownEvent;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.playback.subtitles.SubtitlesAggregator;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.internal.HdmiReceiver;
import com.amazon.avod.qos.internal.LowMemoryReceiver;
import com.amazon.avod.qos.listeners.QosEventListenerBase;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.model.internal.PrimitiveSessionContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.model.internal.StreamSwitchContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener that listens for playback related events.
 * It updates corresponding playback state data in {@link ReporterContext}.
 */
public class PlaybackEventListener extends QosEventListenerBase {

    /**
     * Built from the constructor's Context and unregistered in release.
     */
    public final LowMemoryReceiver mLowMemReceiver;

    /**
     * Built from the constructor's Context and unregistered in release, together with the low
     * memory receiver.
     */
    public final HdmiReceiver mHdmiReceiver;

    /**
     * Turns a MediaException, its retriable flag and its HTTP error code into the numeric severity
     * that errorEvent uses for both deduplication and reporting.
     */
    public final ErrorReportingConfiguration mErrorConfig;

    /**
     * Receives the preinit hit or miss flag from playbackLaunchedEvent.
     */
    public final AloysiusPlayerReporter mAloysiusPlayerReporter;

    /**
     * Used only by startPlaybackEvent; every other handler reports on the thread that posts its
     * event.
     */
    @Nonnull
    public final ExecutorService mExecutor;

    /**
     * Process-wide config whose mShouldDedupeFatalErrorEvents value is read again on every error
     * event, so a change applies from the next error onward.
     */
    @Nonnull
    public final ErrorReportingConfiguration.ErrorReportingConfig mErrorReportingConfig;

    /**
     * Process-wide extension reporter; receives the surface handling mode name from
     * playbackLaunchedEvent.
     */
    @Nonnull
    public final AloysiusReportingExtensions mREX;

    /**
     * Target of nearly all reporting and owner of the shared ReporterContext; the constructor
     * leaves it null, and restartPlaybackEvent is the only handler that never dereferences it.
     */
    public PlaybackEventReporter mReporter;

    /**
     * The last reported {@link PlaybackErrorEvent}, used to drop duplicate fatal errors.
     */
    @Nullable
    public volatile PlaybackErrorEvent mCachedPlaybackErrorEvent;

    /**
     * True from a LIVE_KEY_ROTATION restart until the next PlaybackStartEvent; while true, buffer
     * start and stop events are only logged. Being volatile, a write from one posting thread is
     * seen by handlers running on other threads.
     */
    public volatile boolean mIsLiveKeyRotationRestartPending = false;

    /**
     * Constructor of {@link PlaybackEventListener}.
     */
    @SuppressWarnings("WeakerAccess")
    public PlaybackEventListener(@Nonnull final ExecutorService executor,
                                 @Nonnull final Context context,
                                 @Nonnull final AloysiusPlayerReporter aloysiusReporter) {
        // mReporter is not assigned here and must be set before events are delivered.
        mErrorConfig = new ErrorReportingConfiguration();
        mExecutor = executor;
        mHdmiReceiver = new HdmiReceiver(context);
        mLowMemReceiver = new LowMemoryReceiver(context);
        // Both singletons are checked here, so a missing instance fails at construction instead of
        // inside a later handler.
        mErrorReportingConfig = Preconditions.checkNotNull(
                ErrorReportingConfiguration.ErrorReportingConfig.SingletonHolder.INSTANCE, "errorReportingConfig");
        mAloysiusPlayerReporter = Preconditions.checkNotNull(aloysiusReporter, "aloysiusPlayerReporter");
        mREX = Preconditions.checkNotNull(AloysiusReportingExtensions.SingletonHolder.INSTANCE, "rex");
    }

    @Override
    public void release() {
        // Both receivers are unregistered before the base class releases its own resources.
        mLowMemReceiver.unregister();
        mHdmiReceiver.unregister();
        super.release();
    }

    @Subscribe
    public void startPlaybackEvent(final PlaybackStartEvent event) {
        // A new playback session starts, so any pending key rotation restart is over.
        mIsLiveKeyRotationRestartPending = false;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The event fields are read inside the task, so the values used are those held
                // when the executor runs it; the initial playback index in seconds is recorded
                // before onPlaybackStart.
                final long initialPlaybackIndexInSeconds = event.mEventTimeStamp.getTotalSeconds();
                final StreamSelections streamSelections = event.mStreamSelections;
                mReporter.onInitialPlaybackIndex(initialPlaybackIndexInSeconds);
                // The third argument is passed as null; the video FourCC and the primary audio
                // stream's FourCC come from the stream selections, so both streams must be
                // non-null here.
                mReporter.onPlaybackStart(event.mEventTimeStamp,
                        event.mEpochTimeStamp, null,
                        event.mDeviceCapability,
                        event.mRendererInfo,
                        event.mHeuristicsSettingsId,
                        event.mAudioAdaptationSetSwitchContext,
                        streamSelections.mVideoStream.getFourCC(),
                        streamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex.getFourCC(),
                        event.mContentStoreType,
                        event.mIsLiveStream,
                        event.mIsRapidRecapRequested);
                // The renderer status flags are turned into a reporting string and sent as an
                // Information metric with subtype RendererReuse.
                final String renderStatus = VideoRenderer.RendererStatusFlags.getReportingString(event.getRendererStatusFlags());
                final MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
                metricsBuilder.eventSubtype = "RendererReuse";
                metricsBuilder.note = renderStatus;
                mReporter.sendMetric(QOSEventName.Information.name(), metricsBuilder, false);
            }
        });
    }

    @Subscribe
    public void startBufferEvent(final BufferStartEvent event) {
        // Buffer starts are dropped while a live key rotation restart is pending; this check reads
        // the volatile flag once per event.
        if (!mIsLiveKeyRotationRestartPending) {
            mReporter.reportBufferStart(event.mEventTimeStamp, event.mEpochTimeStamp,
                event.mBufferingAnalysis);
        } else {
            DLog.logf("BufferStartEvent qos reporting is skipped due to live keyrotation restarting pending");
        }
    }

    @Subscribe
    public synchronized void endSeekEvent(final SeekEndEvent event) {
        // Synchronized on this like startSeekEvent, so seek start and end reports from different
        // threads never interleave; the end report uses the target seek time rather than the event
        // time.
        this.mReporter.reportSeekEnd(event.mTargetSeekTime, event.mEpochTimeStamp, event.mSeekCause);
    }

    @Subscribe
    public synchronized void startSeekEvent(final SeekStartEvent event) {
        // onPlay runs before the SEEK timed event is opened, both at the same event and epoch
        // times.
        mReporter.onPlay(event.mEventTimeStamp, event.mEpochTimeStamp);
        mReporter.mReporterContext.timedEventStart(ReporterContext.TimedEventType.SEEK, event.mEventTimeStamp,
                event.mEpochTimeStamp);
    }

    @Subscribe
    public void resumeEvent(final ResumeEvent event) {
        // A resume is reported only through onPlay.
        mReporter.onPlay(event.mEventTimeStamp, event.mEpochTimeStamp);
    }

    @Subscribe
    public void restartPlaybackEvent(final PlaybackRestartEvent event) {
        // Other restart types are ignored here; audio track and adaptation set restarts are
        // handled in onRestartBeginEvent.
        if (event.getType() == PlaybackRestartEvent.LIVE_KEY_ROTATION) {
            mIsLiveKeyRotationRestartPending = true;
        }
    }

    @Subscribe
    public void onSubtitleEngineShutdownEvent(final SubtitleEngineShutdownEvent event) {
        String summary;
        SubtitlesAggregator subtitlesAggregator = event.mSubtitlesAggregator;
        final long submittedCount = subtitlesAggregator.mSuccessfullySubmittedSubtitleSamplesCount;
        // With zero successfully submitted samples a fixed text is used, so the percentage below
        // is never computed as 0 divided by 0 when both counts are zero.
        if (submittedCount == 0L) {
            summary = "No data - No samples successfully submitted.";
        } else {
            // Drop percentage is dropped over submitted plus dropped, times 100, with two
            // decimals: 95 submitted and 5 dropped gives 5 / 100 × 100 = "5.00". A US locale keeps
            // the decimal point independent of the device locale.
            final long droppedCount = subtitlesAggregator.mDroppedSubtitleSamplesCount;
            summary = String.format(Locale.US, "Subtitle download start time in nanoseconds: %s"
                            + "|Subtitle download end time in nanoseconds: %s"
                            + "|Number of caption starts invoked: %s"
                            + "|Number of caption stops invoked: %s"
                            + "|Number of successfully submitted samples: %s"
                            + "|Number of dropped samples: %s"
                            + "Percentage of dropped samples: %s",
                    subtitlesAggregator.mStartTimeInNanos,
                    subtitlesAggregator.mEndTimeInNanos,
                    Long.toString(subtitlesAggregator.mStartDownloadCount),
                    Long.toString(subtitlesAggregator.mStopDownloadCount),
                    Long.toString(subtitlesAggregator.mSuccessfullySubmittedSubtitleSamplesCount),
                    Long.toString(subtitlesAggregator.mDroppedSubtitleSamplesCount),
                    String.format(Locale.US, "%.2f",
                            (float) droppedCount / (submittedCount + droppedCount) * 100.0f));

        }

        Preconditions.checkNotNull(summary, "qosSummary");
        // The summary goes out as the note of an Information metric with subtype
        // SubtitlesAggregator.
        final MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
        metricsBuilder.eventSubtype = "SubtitlesAggregator";
        metricsBuilder.note = summary;
        mReporter.sendMetric(QOSEventName.Information.name(), metricsBuilder, false);

    }

    @Subscribe
    public void onLiveManifestRefreshEvent(final LiveManifestRefreshEvent event) {
        // The note records the seek cause name and whether the refresh target lies in the cached
        // region.
        final String note = String.format(Locale.US, "SeekCause: %s | Seek in cache region: %s",
                event.mSeekAction.mSeekCause.name(), event.mIsInCachedRegion);
        final TimeSpan targetTime = event.mTargetTimeStamp;
        final TimeSpan epochTime = event.mEpochTimeStamp;
        Preconditions.checkNotNull(targetTime, "targetTime");
        Preconditions.checkNotNull(epochTime, "epochTime");
        final MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
        final ReporterContext reporterContext = mReporter.mReporterContext;
        final TimeSpan lastSeekStartTime;
        synchronized (reporterContext.mMutex) {
            // Read while holding the context mutex because other handlers write the context from
            // their own threads.
            lastSeekStartTime = reporterContext.mLastSeekStartTime;
        }
        // The metric spans from the last seek start to the refresh target, both in whole seconds,
        // carries the played duration up to the epoch time and the refresh duration in
        // milliseconds, and is sent as a Buffering event.
        metricsBuilder.millisecondsStreamed = reporterContext.getPlayedDuration(epochTime);
        metricsBuilder.fromTimecode = lastSeekStartTime.getTotalSeconds();
        metricsBuilder.toTimecode = targetTime.getTotalSeconds();
        metricsBuilder.eventSubtype = "LiveManifestRefresh";
        metricsBuilder.eventDuration = event.mManifestRefreshDuration.getTotalMilliseconds();
        metricsBuilder.note = note;
        mReporter.sendMetric(QOSEventName.Buffering.name(), metricsBuilder, false);
    }

    @Subscribe
    public void stopBufferEvent(final BufferStopEvent event) {
        // Buffer ends follow the same key rotation gate as buffer starts, so a start muted during
        // a pending rotation has no reported end either.
        if (!mIsLiveKeyRotationRestartPending) {
            mReporter.reportBufferEnd(event.mEventTimeStamp, event.mEpochTimeStamp);
        } else {
            DLog.logf("BufferStopEvent qos reporting is skipped due to live keyrotation restarting pending");
        }
    }

    @Subscribe
    public void stopPlaybackEvent(final PlaybackStopEvent event) {
        // The stop details are reported first, then a final session report at the same epoch time.
        mReporter.onPlaybackStop(event.mEpochTimeStamp, event.mRendererScheme, event.mDrmScheme, event.mStreamMetaData, event.mUpscalerStatistics);
        mReporter.reportSession(event.mEpochTimeStamp);
    }

    @Subscribe
    public void pauseEvent(final PauseEvent event) {
        // A pause opens a PAUSE timed event at the event and epoch times.
        mReporter.mReporterContext.timedEventStart(ReporterContext.TimedEventType.PAUSE, event.mEventTimeStamp,
                event.mEpochTimeStamp);
    }

    @Subscribe
    public void statusEvent(final StatusEvent event) {
        final long playbackIndexInSeconds = event.mEventTimeStamp.getTotalSeconds();
        final ReporterContext reporterContext = mReporter.mReporterContext;
        synchronized (reporterContext.mMutex) {
            // The latest playback index in seconds replaces the previous one on every status
            // event, so the session ends with the last one seen.
            reporterContext.mPrimitiveSessionContext.mFinalPlaybackIndexSeconds = playbackIndexInSeconds;
        }
        final RendererPerformanceData rendererPerformanceData = event.mRendererPerformanceData;
        // Frame data is optional; the checks throw IllegalArgumentException before any context
        // field is written, so a negative value leaves the stored frame statistics as they were.
        if (rendererPerformanceData != null) {
            final int renderDropNum = rendererPerformanceData.getRenderDropNum();
            final int totalRenderDropNum = rendererPerformanceData.getTotalRenderDropNum();
            final double averageFramesPerSecond = rendererPerformanceData.getAverageFramesPerSecond();
            Preconditions.checkArgument(renderDropNum >= 0);
            Preconditions.checkArgument(totalRenderDropNum >= 0);
            Preconditions.checkArgument(averageFramesPerSecond >= 0.0);
            final ReporterContext frameRateContext = mReporter.mReporterContext;
            synchronized (frameRateContext.mMutex) {
                final PrimitiveSessionContext sessionContext = frameRateContext.mPrimitiveSessionContext;
                // Drop counts replace the stored ones rather than adding to them, while the same
                // average FPS is appended to both the windowed and the whole-session frame rate
                // series.
                sessionContext.mTotalDroppedFrames = totalRenderDropNum;
                sessionContext.mDroppedFrames = renderDropNum;
                sessionContext.mFrameRateWindow.append(averageFramesPerSecond);
                sessionContext.mFrameRate.append(averageFramesPerSecond);
            }
        }
        final TimeSpan epochTime = event.mEpochTimeStamp;
        // shouldSendEvent is paired with onEvent so the throttle records each send; the
        // AmountStreamed metric carries played duration and a device memory JSON note, and is
        // still sent without a note if building the JSON fails.
        if (mReporter.mAmountStreamedThrottle.shouldSendEvent()) {
            mReporter.mAmountStreamedThrottle.onEvent();
            final MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
            metricsBuilder.millisecondsStreamed = mReporter.mReporterContext.getPlayedDuration(epochTime);
            final JSONObject memoryInfo = new JSONObject();
            try {
                mReporter.mDeviceResources.appendMemoryInformationToJsonObject(memoryInfo);
                metricsBuilder.note = memoryInfo.toString();
            } catch (JSONException e) {
                DLog.logf("Exception creating json object. %s", e);
            }
            mReporter.sendMetric(QOSEventName.AmountStreamed.name(), metricsBuilder, false);
        }
        // A separate throttle controls the periodic session report, so it can be sent in the same
        // status event as AmountStreamed or independently of it.
        if (mReporter.mPlaybackSessionThrottle.shouldSendEvent()) {
            mReporter.mPlaybackSessionThrottle.onEvent();
            mReporter.reportSession(epochTime);
        }
    }

    @Subscribe
    public void videoQualityChangeEvent(final VideoQualityChangeEvent event) {
        // The event bitrate is taken as bits and wrapped in a DataRate.
        mReporter.onBitrateChange(new DataRate(event.getBitrate(), DataUnit.BITS));
    }

    @VisibleForTesting
    @Subscribe
    @SuppressWarnings("WeakerAccess")
    public void errorEvent(@Nonnull final PlaybackErrorEvent event) {
        // Use the appropriate method to calculate the event severity.
        final MediaException exception = event.mPlaybackException;
        final String eventName = exception.toString();
        // Severity is computed before deduplication because only severities of 2 or lower are ever
        // dropped as duplicates.
        final int severity = mErrorConfig.getSeverityFor(exception, event.isRetriable(), event.getHttpErrorCode());

        // An event is dropped only when deduplication is enabled, its severity is 2 or lower and
        // it equals the last cached event.
        if (mErrorReportingConfig.mShouldDedupeFatalErrorEvents.getValue().booleanValue() && severity <= 2 &&
                event.equals(mCachedPlaybackErrorEvent))
        {
            return;
        }

        // Every event that gets past the check replaces the cache, non-fatal ones included: fatal
        // A, then non-fatal B, then fatal A again reports the second A as well, since the cache
        // then holds B.
        mCachedPlaybackErrorEvent = event;

        final MediaInternalErrorCode errCode = exception.getErrorCode();
        final TimeSpan eventTime = event.mEpochTimeStamp;
        final String note = event.mNote;
        // The URL is concatenated onto an empty string, so a null URL becomes the text "null".
        final String additionalGroupDetail = event.mPlaybackException == null ? null : "" + event.mPlaybackException.getUrl();

        final PlaybackPmetMetricReporter pmetMetricReporter = mReporter.mPlaybackPmetMetricReporter;
        final ContentTypePivot contentType = mReporter.getContentType();
        Preconditions.checkNotNull(errCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");
        // A PMET counter keyed by a colon separator and the error code is incremented under the
        // current content type; a null code or content type throws NullPointerException before it
        // is counted.
        pmetMetricReporter.reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLSM_ERROR_CODE,
                ImmutableList.of(Separator.COLON, errCode), contentType);
        // The error is reported under the group name MediaPlayerError, with the device's memory
        // usage JSON attached.
        mReporter.processErrorEvent(eventTime, severity, "MediaPlayerError", eventName, note,
                mReporter.mDeviceResources.getMemoryUsageAsJsonString(), additionalGroupDetail);
    }

    @Subscribe
    public void playbackPerformanceEvent(@Nonnull final PlaybackPerformanceEvent event) {
        final PlaybackPerformanceReport performanceReport = event.mPerformanceReport;
        // A null report or NONE severity is ignored entirely, not even counted.
        if (performanceReport != null &&
                performanceReport.mSeverity != PlaybackPerformanceReport.PlaybackPerformanceSeverity.NONE) {
            final TimeSpan eventTime = event.mEventTimeStamp;
            Preconditions.checkNotNull(eventTime, "eventTimeStamp");
            final PlaybackPerformanceReport.PlaybackPerformanceSeverity severity = performanceReport.mSeverity;
            // MINOR severities are only counted; any other severity also raises a severity 3
            // ExcessiveDroppedFrames error when the throttle allows, time stamped with the current
            // time rather than the event time.
            if (severity != PlaybackPerformanceReport.PlaybackPerformanceSeverity.MINOR) {
                final String logLine = String.format(Locale.US, "Rendered time: %s, Performance severity: %s Reason: %s",
                        eventTime, severity.mDescription, performanceReport.mReason);
                final String details = String.format(Locale.US, "Detailed info: %s", performanceReport.mDetails);
                if (mReporter.mLowPerformanceEventThrottle.shouldSendEvent()) {
                    mReporter.mLowPerformanceEventThrottle.onEvent();
                    DLog.logf("Low playback performance reported: %s - Details: %s", logLine, details);
                    mReporter.processErrorEvent(TimeSpan.now(), 3, "ExcessiveDroppedFrames", logLine, details, null);
                }
            }
            // Count how often each severity was seen.
            final ReporterContext reporterContext = mReporter.mReporterContext;
            synchronized (reporterContext.mMutex) {
                // The per-severity count starts at 0 when absent, so the first MAJOR report stores
                // 1 and a stored 2 becomes 3.
                final int count = reporterContext.mPerformanceMap.containsKey(severity)
                        ? reporterContext.mPerformanceMap.get(severity).intValue() : 0;
                reporterContext.mPerformanceMap.put(severity, Integer.valueOf(count + 1));
            }
        }
    }

    @Subscribe
    public void playbackRightsValidatedEvent(@Nonnull final PlaybackRightsValidatedEvent event) {
        final ReporterContext reporterContext = mReporter.mReporterContext;
        synchronized (reporterContext.mMutex) {
            // The authority id from the latest validation replaces any earlier one.
            reporterContext.mPlaybackAuthorityId = event.mPlaybackAuthorityId;
        }
    }

    @Subscribe
    public void audioQualityChangeEvent(@Nonnull final AudioQualityChangeEvent event) {
        // Dolby Digital time is tracked as a timed event that is open while AC-3 5.1 audio plays.
        final ReporterContext.TimedEventType type = ReporterContext.TimedEventType.DOLBYDIGITAL;
        final TimeSpan now = TimeSpan.now();
        // AC_3_5_1 opens the timed event and any other format closes it; both calls pass a null
        // event time and the current time as epoch time.
        if (event.mAudioFormat == AudioFormat.AC_3_5_1) {
            mReporter.mReporterContext.timedEventStart(type, null, now);
        } else {
            mReporter.mReporterContext.timedEventEnd(type, null, now);
        }
    }

    @Subscribe
    public void lowFpsEvent(@Nonnull final LowFpsEvent event) {
        // Rendered and real durations are logged in milliseconds, and the group detail states how
        // many consecutive seconds had low FPS.
        String logLine = String.format(Locale.US, "Rendered time: %sms, Real time: %sms",
                                       event.mRenderedDuration.getTotalMilliseconds(),
                                       event.mRealtimeDuration.getTotalMilliseconds());

        String additionalGroupDetail = String.format(Locale.US, "Low FPS for %s consecutive seconds",
                                                     event.getConsecutiveCount());

        // When the throttle allows, the report uses severity 3 and the same MediaPlayerError group
        // name as errorEvent.
        if (mReporter.mFpsEventThrottle.shouldSendEvent()) {
            mReporter.mFpsEventThrottle.onEvent();
            mReporter.processErrorEvent(event.mEpochTimeStamp, 3, "MediaPlayerError", logLine, additionalGroupDetail, null);
        }
    }

    @Subscribe
    public void cacheStatusEvent(@Nonnull final CacheStatusEvent event) {
        // The subtype is CacheMiss without a record, CachedAtOtherStartPoint when the record
        // starts elsewhere, and otherwise depends on the cache state ordinal: 1 is
        // PartiallyCached, 2 is FullyCached and any other is SuggestedButNotCached. Reordering
        // that enum's constants changes these subtypes.
        final TimeSpan startTime = event.mVideoSpec.mStartTime;
        final CacheRecord cacheRecord = event.mCacheRecord;
        final StringBuilder eventSubTypeBuilder = new StringBuilder();
        final String eventSubType;

        if (cacheRecord != null) {
            eventSubTypeBuilder.append(cacheRecord).append("|");
            if (!cacheRecord.beginsAtTimestamp(startTime)) {
                eventSubType = "CachedAtOtherStartPoint";
            } else { // The start time is the same.
                switch (cacheRecord.getCacheState().ordinal()) {
                    case 1:
                        eventSubType = "PartiallyCached";
                        break;
                    case 2:
                        eventSubType = "FullyCached";
                        break;
                    default:
                        eventSubType = "SuggestedButNotCached";
                        break;
                }
            }
        } else {
            eventSubType = "CacheMiss";
        }

        // The note is the record's string and a bar, when a record exists, followed by the
        // requested start time; a miss has only the start time part.
        eventSubTypeBuilder.append("Requested start time = ").append(startTime);

        // Report the whisper cache state.
        mReporter.reportMetric(QOSEventName.WhisperCache.name(), eventSubType, null,
                eventSubTypeBuilder.toString(), null);
    }

    @Subscribe
    public void playbackLaunchedEvent(@Nonnull final PlaybackLaunchedEvent event) {
        // The media player start is reported first; the preinit status then goes both to a
        // WhisperCache metric and to the Aloysius reporter.
        mReporter.onMediaPlayerStart(event.mEventTimeStamp, event.mEpochTimeStamp);
        // Report whether player pre-initialization was hit or missed.
        final String preinitStatus = event.mWasPreparedAtLaunch ? "PreinitHit" : "PreinitMiss";
        mReporter.reportMetric(QOSEventName.WhisperCache.name(), preinitStatus, null, null, null);
        mAloysiusPlayerReporter.reportPreinitStatus(event.mWasPreparedAtLaunch);

        // Report the surface handling mode as a metric and to REX.
        final String surfaceHandlingMode = event.mSurfaceHandlingMode.name();
        // The surface handling mode name is sent both as an Information metric and to the
        // extension reporter.
        mReporter.reportMetric(QOSEventName.Information.name(), "SurfaceHandlingMode",
                null, surfaceHandlingMode, null);
        mREX.report(AloysiusReportingExtensions.REXType.SurfaceHandlingMode, surfaceHandlingMode);
    }

    @Subscribe
    public void onRestartBeginEvent(@Nonnull final RestartBeginEvent event) {

        // Audio track changes record a language switch and report it; audio adaptation set changes
        // only store a switch context.
        final int switchType = event.mCause.getType();
        // Any other type leaves the reporter context unchanged.
        if (switchType == PlaybackRestartEvent.AUDIO_TRACK_CHANGE
                || switchType == PlaybackRestartEvent.AUDIO_TRACK_AND_FORMAT_CHANGE) {
            final String oldLanguage = event.mOldLanguage;
            final LiveLanguageConfig liveLanguageConfig = LiveLanguageConfig.SingletonHolder.INSTANCE;

            final String oldLanguageMapped = liveLanguageConfig.getLanguageCodeMapping().get(oldLanguage);
            // The old language goes through the language code mapping, and a null mapped value
            // becomes "unknown".
            final String oldLang = (oldLanguageMapped == null) ? "unknown" : oldLanguageMapped;

            String newLanguageRaw = "unknown";
            // A live new spec gives its audio language, otherwise the restart cause's language
            // code is used; null falls back to "unknown", which is also looked up in the mapping
            // below.
            if (event.mNewSpec.isLiveStream()) {
                newLanguageRaw = MoreObjects.firstNonNull(event.mNewSpec.mAudioLanguage, "unknown");
            } else {
                final String langCode = event.mCause.mLanguageCode;
                newLanguageRaw = MoreObjects.firstNonNull(langCode, "unknown");
            }

            // Convert the raw language string
            final String newLanguageMapped = liveLanguageConfig.getLanguageCodeMapping().get(newLanguageRaw);
            final String newLang = (newLanguageMapped == null) ? "unknown" : newLanguageMapped;

            // Only the first audio track id of each spec is reported, and an empty list gives
            // "unknown".
            final String oldTrackId = event.mOldSpec.mAudioTrackIds.isEmpty() ?
                "unknown" : event.mOldSpec.mAudioTrackIds.get(0);
            final String newTrackId = event.mNewSpec.mAudioTrackIds.isEmpty() ?
                "unknown" : event.mNewSpec.mAudioTrackIds.get(0);

            // Record the language switch and report it as a MultiTrackAudio metric.
            StreamSwitchContext streamSwitchContext = new StreamSwitchContext(oldLang, newLang, oldTrackId, newTrackId);
            final ReporterContext reporterContext = mReporter.mReporterContext;
            synchronized (reporterContext.mMutex) {
                reporterContext.mStreamSwitchContext = streamSwitchContext;
            }
            synchronized (reporterContext.mMutex) {
                reporterContext.mAudioLanguage = newLang;
            }
            // The MultiTrackAudio metric carries the current time, the switch context string as
            // its note and the mapped new language.
            mReporter.reportMetric(QOSEventName.MultiTrackAudio.name(), null, TimeSpan.now(),
                    streamSwitchContext.toString(), newLang);

        }  else if (switchType == PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_BUFFER
                || switchType == PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_SEEK) {
            // Built from the adaptation set name, its bitrate, the restart cause's type string and
            // the stream selection parameters; it is stored in the context without a metric being
            // sent here.
            final AudioAdaptationSetSwitchContext switchContext = new AudioAdaptationSetSwitchContext(
                event.mAudioAdaptationSetName,
                event.getAudioAdaptationSetBitrate(),
                event.mCause.getTypeString(),
                event.mStreamSelectionParams
            );
            final ReporterContext reporterContext = mReporter.mReporterContext;
            synchronized (reporterContext.mMutex) {
                Preconditions.checkNotNull(switchContext, "audioAdaptationSetSwitchContext");
                reporterContext.mAudioAdaptationSetSwitchContext = switchContext;
            }
        }
    }
}
