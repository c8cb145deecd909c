/*
 * Drives the engine while it is in the Playing state. onEnter accepts only a PlayAction, re-seeks
 * a resumed live stream whose position fell outside the live window, resumes the renderer, and
 * resets the progress baselines; on the first entry it also posts a one-time playback start event
 * with stream metadata. onExecute runs once per tick: it posts resume, status and bitrate events,
 * detects low frame rate and a stalled renderer, pauses at end of content, forwards one sample to
 * the renderer, and enqueues a BufferAction when the renderer starves. onExit tells the heuristics
 * that playback stopped. The ticks depend on the baselines onEnter sets in this object, the
 * LowFpsChecker and the watchdog, so onEnter must run before onExecute.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.event.playback.BitrateChangeEvent;
import com.amazon.avod.playback.event.playback.LowFpsEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.player.LowFpsChecker;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.PlaybackLiveTimeWindowTracker;
import com.amazon.avod.playback.player.PlaybackPerformanceReporter;
import com.amazon.avod.playback.player.RendererActivityWatchdog;
import com.amazon.avod.playback.player.RendererSampleReceiver.ForwardSampleReturnCode;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.BufferAction;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.pmet.PmetLifecycleProfilerReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.qos.reporter.QosLifecycleProfilerReporter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ExponentialBackoff;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manages the playing state.
 */
public final class PlayingState extends PlaybackEngineState {
    
    /**
     * Playback-time gap, in nanoseconds, that must pass after the baseline before onExecute posts
     * a ResumeEvent. It comes from the configured TimeSpan at construction.
     */
    public final long mTimeToRenderedBeforePostingResumeInNanoseconds;
    /**
     * Playback-time gap, in nanoseconds, between StatusEvents. onExecute compares it against the
     * same baseline as the resume check.
     */
    public final long mStatusEventIntervalInNanoseconds;
    /**
     * Playback time of the last status event; starts at the max value and is reset on entering the state.
     */

    public long mTimeOfLastStatusEventInNanoseconds = Long.MAX_VALUE;
    /**
     * Set when the completion event is posted, so the end-of-content branch, which can run on many
     * ticks, posts that event once. Nothing in this class clears it.
     */
    public boolean mSentPlaybackCompletedEvent = false;
    /**
     * Guards the one-time start reporting in onEnter. While it is false, the live window re-check
     * is skipped, so that check applies only when playback is re-entered.
     */
    public boolean mSentPlaybackStartEvent = false;
    /**
     * Cleared on every onEnter and set when a ResumeEvent is posted, which allows at most one
     * resume event per entry into this state.
     */
    public boolean mSentResumeEvent = false;
    /**
     * Supplies either a fixed threshold or an exponential backoff. onEnter adds it to the window
     * start when a resumed live position lies before the window.
     */
    public final PlaybackLiveTimeWindowTracker mPlaybackLiveTimeWindowTracker;
    public final boolean mShouldReportMetaData;
    /**
     * Tick interval in milliseconds, used to sleep when the renderer or content cannot take or
     * supply a sample. The int cast drops any fractional part.
     */
    public final int mSleepTimeMillis;
    public final LowFpsChecker mFpsChecker;
    public final RendererActivityWatchdog mRendererActivityWatchdog;
    public final AloysiusReportingExtensions mREX;
    /**
     * Last bitrate reported for each sample type. It is seeded with -1, so the first positive
     * bitrate the renderer reports always counts as a change.
     */
    public final Map<SampleType, Integer> mLastBitrates;
    public final VideoRenderer mRenderer;

    /**
     * Builds the FPS checker, renderer watchdog, live window tracker and performance reporter from
     * the shared playback config. It converts the configured TimeSpans to nanoseconds or
     * milliseconds and registers the performance reporter as a renderer listener, so every
     * constructed instance adds another listener.
     */
    public PlayingState(final PlaybackStateDependencies dependencies, final PlaybackStateContext context) {
        super(dependencies, context, Tickers.ANDROID_TICKER);
        final LowFpsChecker fpsChecker = new LowFpsChecker(dependencies.mPlaybackConfig, dependencies.mEventTransport);
        final RendererActivityWatchdog rendererActivityWatchdog = new RendererActivityWatchdog(dependencies.mPlaybackConfig,
               dependencies.mRendererScheme);
        final TimeSpan timeToRenderedBeforePostingResume = dependencies.mPlaybackConfig.mTimeToRenderBeforePostingResume.getValue();
        final boolean shouldReportMetaData = dependencies.mPlaybackConfig.mShouldReportStreamMetaData.getValue().booleanValue();
        final TimeSpan sleepTime = dependencies.mPlaybackConfig.getPlaybackStateMachineTickInterval();
        final TimeSpan statusEventIntervalMillis = dependencies.mPlaybackConfig.mPlaybackStatusEventIntervalMillis.getValue();
        final PlaybackPerformanceReporter playbackPerformanceReporter = new PlaybackPerformanceReporter(dependencies.mEventTransport);
        final PlaybackLiveTimeWindowTracker timeWindowTracker = new PlaybackLiveTimeWindowTracker(
                dependencies.mPlaybackConfig);

        // Uses the shared singleton instance, the same one the start reporting later passes to the
        // lifecycle reporter.
        AloysiusReportingExtensions rex = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        mFpsChecker = Preconditions.checkNotNull(fpsChecker, "checker");
        mRendererActivityWatchdog = Preconditions.checkNotNull(rendererActivityWatchdog, "rendererActivityWatchdog");
        mTimeToRenderedBeforePostingResumeInNanoseconds = timeToRenderedBeforePostingResume.mTimeNanoSeconds;
        mStatusEventIntervalInNanoseconds = statusEventIntervalMillis.mTimeNanoSeconds;
        mPlaybackLiveTimeWindowTracker = Preconditions.checkNotNull(timeWindowTracker, "playbackLiveTimeWindowTracker");
        mShouldReportMetaData = shouldReportMetaData;
        mSleepTimeMillis = (int) sleepTime.getTotalMilliseconds();
        mREX = Preconditions.checkNotNull(rex, "rex");
        // An EnumMap keyed by SampleType. Only audio and video are seeded, and those are the only
        // two types sendBitrateChangeEvent is called with.
        mLastBitrates = Maps.newEnumMap(SampleType.class);
        mLastBitrates.put(SampleType.AUDIO_SAMPLE, -1);
        mLastBitrates.put(SampleType.VIDEO_SAMPLE, -1);

        // The renderer is cached once; pausing, resuming, forwarding samples and querying bitrates
        // all go through this same object.
        this.mRenderer = this.mPlaybackStateDependencies.mVideoRenderer;
        // Add listener on renderer
        this.mRenderer.addListener(playbackPerformanceReporter);
    }

    /**
     * Returns null for live streams. Otherwise it returns the track id of the primary audio
     * stream, with an empty id turned into null. It throws IllegalStateException if the video spec
     * or content session is missing.
     */
    public String getAudioTrackId() {
        final VideoSpecification videoSpec = this.mPlaybackStateContext.mVideoSpec;
        Preconditions.checkState(videoSpec != null, "videoSpecification must be nonnull here as we are in Playing State");
        if (videoSpec.isLiveStream()) {
            // Track ids are not applicable to live streams.
            return null;
        }
        final ContentSession contentSession = this.mPlaybackStateContext.mContentSession;
        Preconditions.checkState(contentSession != null && contentSession.getContext() != null,
                "contentSession and contentSessionContext must be nonnull here as we are in Playing State");
        return Strings.emptyToNull(contentSession.getContext().mStreamSelections
            .mPrimaryAudioStreamAndQualityPair.mStreamIndex.getAudioTrackId());
    }

    /**
     * Returns null both when there is no content session and when the session's consumption id is
     * empty.
     */
    @Override
    public String getConsumptionId() {
        final ContentSession contentSession = this.mPlaybackStateContext.mContentSession;
        if (contentSession != null) {
            return Strings.emptyToNull(contentSession.getConsumptionId());
        }
        return null;
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Playing;
    }

    /**
     * Entering the state handles a resumed live stream first, because an out-of-window position is
     * answered with a SeekAction and an early return. Only then does it resume the renderer, reset
     * the baselines and, on the first entry, post the start event.
     */
    @Override
    public void onEnter(final Action action) throws MediaException {
        // Any other action type fails with IllegalArgumentException. The message is formatted
        // before the check runs.
        Preconditions.checkArgument(action instanceof PlayAction,
                String.format(Locale.US, "Unhandled action of type %s sent to PlayingState", action.getClass().getSimpleName()));
        final Heuristics heuristics = mPlaybackStateContext.mContentSession.getContext().mHeuristics;
        
        // Heuristics may be null.
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Playing);
        }
        
    	// Playback time in milliseconds. For live streams the window checks below compare it with
    	// window bounds that are made relative to the manifest's availability start.
    	final long currentPlayTimeMs = getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;
        DLog.logf("Entering playing state current time (ms): %d", currentPlayTimeMs);
        
        final PlayAction playAction = (PlayAction) action;
        // Example: availability start 1,000,000 ms, window 1,060,000 to 1,120,000 ms. The relative
        // window is then 60,000 to 120,000. A position of 130,000 seeks to 120,000, and a position
        // of 50,000 seeks to 60,000 plus the threshold.
        if (mSentPlaybackStartEvent && mPlaybackStateContext.mVideoSpec.isLiveStream()) {
            // only called if we are resuming playback
            // Compute the time window relative to availabilityStart
            final ContentSession contentSession = this.mPlaybackStateContext.mContentSession;
            Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");
            final long availabilityStartTimeMillis = contentSession.getContext().mManifest.getAvailabilityStartTimeMillis();
            final long timeWindowStart = contentSession.getTimeWindowStartMillis() - availabilityStartTimeMillis;
            final long timeWindowEnd = contentSession.getTimeWindowEndMillis() - availabilityStartTimeMillis;
            // The seek cause records whether the PlayAction came from Buffering, so the two kinds
            // of out-of-window recovery are told apart.
            final SeekAction.SeekCause seekCause = (playAction.mOutgoingState == PlaybackState.Buffering)
                    ? SeekAction.SeekCause.LIVE_OUT_OF_WINDOW_BUFFER : SeekAction.SeekCause.LIVE_OUT_OF_WINDOW;
            
            if (currentPlayTimeMs > timeWindowEnd) {
                // If playback position (relative to availabilityStart) is beyond the time window then start playback at the window end
                final TimeSpan startPosition = TimeSpan.fromMilliseconds(timeWindowEnd);
                this.enqueueAction(new SeekAction(startPosition, PlaybackState.Playing, seekCause));
                // Returning here skips the renderer resume, the baseline reset and the resume-flag
                // reset; the enqueued SeekAction takes over.
                return;
            }
            
            if (currentPlayTimeMs < timeWindowStart) {
                // If playback position (relative to availabilityStart) is before the time window then start playback at the time window start + threshold
                final long timeWindowStartThreshold;
                // With the exponential mode, each consecutive entry before the window takes the
                // next, larger backoff value. That value is also stored in the tracker so it can
                // be reported once playback lands inside the window.
                if (!mPlaybackLiveTimeWindowTracker.mIsExponentialTimeWindowStartThresholdEnabled) {
                    timeWindowStartThreshold = mPlaybackLiveTimeWindowTracker.mTimeWindowStartThreshold;
                } else {
                    timeWindowStartThreshold = mPlaybackLiveTimeWindowTracker.mExponentialBackoff.nextBackoffMillis();
                    mPlaybackLiveTimeWindowTracker.mCurrentLiveWindowsStartTimeThreshold = timeWindowStartThreshold;
                }
                final long startPosition = timeWindowStart + timeWindowStartThreshold;
                final TimeSpan startPositionMs = TimeSpan.fromMilliseconds(startPosition);
                this.enqueueAction(new SeekAction(startPositionMs, PlaybackState.Playing, seekCause));
                final String s1 = "SeekAction enqueued with TimeWindowStartThresholdInMs: %s";
                DLog.logf(s1, timeWindowStartThreshold);
                return;
            }
            
            // Reached only when the position lies inside the window. It reports the last threshold
            // used, then resets the backoff to its minimum so the next out-of-window entry starts
            // from the smallest threshold again.
            mPlaybackStateDependencies.mEventTransport.postEvent(new AloysiusDiagnosticEvent("LiveWindowStartTimeThreshold", String.format(Locale.US, 
                    "TimeWindowStartThresholdInMs: %s ", mPlaybackLiveTimeWindowTracker.mCurrentLiveWindowsStartTimeThreshold), 
                    AloysiusDiagnosticsState.Discrete));
            mPlaybackStateContext.mContentSession.getContext().mPlaybackEventReporter
            .reportMetric(QOSEventName.Information.toString(), "LiveWindowStartTimeThreshold", null, 
                    String.format(Locale.US, "TimeWindowStartThresholdInMs: %s ", mPlaybackLiveTimeWindowTracker.mCurrentLiveWindowsStartTimeThreshold), null);
            // Reset the start threshold backoff
            final ExponentialBackoff exponentialBackoff = mPlaybackLiveTimeWindowTracker.mExponentialBackoff;
            exponentialBackoff.mNextBackoffMillis = exponentialBackoff.mMinBackoffMillis;
        }
        
        this.mPlaybackStateContext.mContentSession.notifyPlayerBindStateChange(PlayerBindState.ATTACHED_LOADED);

        // If we were paused, we need to resume the renderer so it continues rendering.
        MediaProfiler mediaProfiler = this.mPlaybackStateDependencies.mMediaProfiler;
        // The resume call is wrapped in a profiler span, so its duration is recorded under the
        // "ResumeRenderer" key.
        mediaProfiler.start("ResumeRenderer");
        this.mRenderer.resume();
        mediaProfiler.stop("ResumeRenderer");
        
        // Both the resume check and the status check measure from this baseline. The FPS checker
        // and the watchdog take the same playback time, paired with the current wall clock, so
        // their first interval starts at entry rather than at some earlier moment.
        this.mTimeOfLastStatusEventInNanoseconds = getPlaybackTimeInNanoseconds();
        // Reset the low fps checker and the renderer activity watchdog
        this.mFpsChecker.mLastRealtimeRenderedCheckInNanoseconds = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        this.mFpsChecker.mLastRenderedTimestampInNanoseconds = this.mTimeOfLastStatusEventInNanoseconds;
        this.mFpsChecker.mConsecutiveLowFpsIntervals = 0;
        this.mRendererActivityWatchdog.mLastRenderedTimestampInNanos = this.mTimeOfLastStatusEventInNanoseconds;
        this.mRendererActivityWatchdog.mLastSystemClockTimestampInNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        
        // First entry only. Because the flag is set only after all start reporting, an exception
        // thrown here leaves it false, and the next entry tries again.
        if (!mSentPlaybackStartEvent) {
            // Report the lifecycle profiler metrics before the playback start event.
            final PlaybackEventReporter mPlaybackEventReporter = this.mPlaybackStateContext.mContentSession.getContext().mPlaybackEventReporter;
            final QosLifecycleProfilerReporter qosLifecycleReporter = new QosLifecycleProfilerReporter(mPlaybackEventReporter,
                    AloysiusReportingExtensions.SingletonHolder.INSTANCE);
            // Lifecycle metrics go to both the QoS reporter and the Pmet reporter before the start
            // event is posted.
            this.mPlaybackStateContext.mLifecycleProfiler.reportMetric(
                    ImmutableList.of(qosLifecycleReporter, new PmetLifecycleProfilerReporter()));
            
            final int status = this.mPlaybackStateContext.getRendererStatusFlags();
            
            final ContentSessionContext csc = this.mPlaybackStateContext.mContentSession.getContext();
            
            // Without heuristics, a fixed settings id string is reported in their place.
            final String heuristicSettingId = (heuristics == null ? "HeuristicsSettingsIdG2S2" : heuristics.getSettingsId()); 
            final StreamSelections selectedStreams = csc.mStreamSelections;
            // The audio context carries the primary audio stream's FourCC and bitrate, labelled as
            // the stream-start adaptation.
            final AudioAdaptationSetSwitchContext audioInfo = new AudioAdaptationSetSwitchContext(selectedStreams.mPrimaryAudioStreamAndQualityPair.mStreamIndex.getFourCC(),
                    selectedStreams.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel.getBitrate(),
                    "AudioAdaptationSetChange-Streamstart", selectedStreams.mSelectionParams);
            
            // The start position is the baseline captured just above, not a fresh read of the
            // playback time.
            final TimeSpan currentPosition = new TimeSpan(this.mTimeOfLastStatusEventInNanoseconds);
            final DeviceCapability deviceCapability = this.mPlaybackStateDependencies.mRendererScheme.getCapabilityDetector().getDeviceCapability();
            final String rendererType = this.mPlaybackStateDependencies.mRendererScheme.getSchemeType().name();
            final String drmType = this.mPlaybackStateContext.mDecryptionContext.getDrmScheme().name();
            final String playerKey = this.mPlaybackStateDependencies.mVideoRenderer.getCodecInfo();
            final boolean isHDR = csc.mManifest.isHdr();
            final String consumptionId = this.getConsumptionId();
            final String audioTrackId = this.getAudioTrackId();

            final VideoSpecification videoSpec = this.mPlaybackStateContext.mVideoSpec;
            Preconditions.checkState(videoSpec != null, "videoSpecification must be nonnull here as we are in Playing State");
            final ContentSession contentSession = this.mPlaybackStateContext.mContentSession;
            Preconditions.checkState(contentSession != null && contentSession.getContext() != null,
                    "contentSession and contentSessionContext must be nonnull here as we are in Playing State");
            final StreamIndex selectedAudioIndex = contentSession.getContext().mStreamSelections
                    .mPrimaryAudioStreamAndQualityPair.mStreamIndex;
            
            // For non-live content, a metadata list with exactly one entry supplies the language
            // directly, without matching track ids. With zero or several entries the primary track
            // id is matched; if nothing matches, a warning is logged and the language stays null.
            final String languageCode;   
            // For live streams the language comes from the selected audio stream index instead of the audio track metadata list.
            if (videoSpec.isLiveStream()) {
                languageCode = Strings.emptyToNull(selectedAudioIndex.getLanguage());
            } else {
                final ImmutableList<AudioTrackMetadata> audioTrackMetadataList =
                        this.mPlaybackStateContext.mContentSession.getAudioTrackMetadataList();
                if (audioTrackMetadataList.size() != 1) {
                    final String audioTrackIdToBeMatched = getAudioTrackId();
                    String languageCodeTmp = null;
                    boolean isTrackMatched = false;
                    for (final AudioTrackMetadata audioTrackMetadata : audioTrackMetadataList) {
                        if (audioTrackMetadata.mAudioTrackId.equals(audioTrackIdToBeMatched)) {
                            languageCodeTmp = Strings.emptyToNull(audioTrackMetadata.mLanguageCode);
                            isTrackMatched = true;
                            break;
                        }
                    }
                    if (!isTrackMatched) {
                        final String warnMessage = "languageCode is not available in the audioTrackMetadataList";
                        DLog.warnf(warnMessage);
                    }
                    languageCode = languageCodeTmp;
                } else {
                    languageCode = Strings.emptyToNull(audioTrackMetadataList.get(0).mLanguageCode);
                }
            }
            final boolean isLive = this.mPlaybackStateContext.mVideoSpec.isLiveStream();
            final boolean isRapidRecap = this.mPlaybackStateContext.mVideoSpec.isRapidRecapRequest();
            final ContentStoreType contentStoreType = csc.mContentStoreType;

            // The third constructor argument is passed as null.
            final PlaybackStartEvent startPlaybackEvent = new PlaybackStartEvent(currentPosition, deviceCapability, null, status, rendererType,
                    drmType, playerKey, heuristicSettingId, audioInfo, selectedStreams, isHDR, consumptionId, audioTrackId, languageCode,
                    isLive, isRapidRecap, contentStoreType);
           
            // The same start event goes to the event transport, the heuristics reporter and the
            // playback reporter, in that order.
            this.mPlaybackStateDependencies.mEventTransport.postEvent(startPlaybackEvent);
            this.mPlaybackStateDependencies.mHeuristicsReporter.handlePlaybackStartEvent(startPlaybackEvent);
            this.mPlaybackStateDependencies.mPlaybackReporter.handlePlaybackStartEvent(startPlaybackEvent);
            
            this.mPlaybackStateDependencies.mEventTransport.postEvent(this.mPlaybackStateContext.mVideoSpec.mLiveLookbackMetadata);
            VideoRenderer.RendererStatusFlags.getQAEvent(status);

            // Report live metadata to REX
            final VideoSpecification liveVideoSpec = this.mPlaybackStateContext.mVideoSpec;
            // Live streams report the lookback metadata. When the config flag is on, they also
            // report a manifest feature label derived from the current content URL.
            if (liveVideoSpec != null && liveVideoSpec.isLiveStream()) {
                mREX.report(AloysiusReportingExtensions.REXType.LiveMetaDataLookback,
                        liveVideoSpec.mLiveLookbackMetadata.toString());
                if (PlaybackConfig.INSTANCE.mShouldReportManifestFeatureToREX.getValue().booleanValue()) {
                    final ContentSession liveContentSession = this.mPlaybackStateContext.mContentSession;
                    final ContentUrlSelector contentUrlSelector = liveContentSession != null
                            ? liveContentSession.getContentUrlSelector() : null;
                    if (contentUrlSelector != null) {
                        final String url = contentUrlSelector.getCurrentContentUrl().url;
                        Preconditions.checkNotNull(url, "url");
                        // A URL carrying the session id marker is tagged "DAI", otherwise "No
                        // DAI". A suffix follows: " - Timeshifting" for "/startover", " - No
                        // timeshifting" for "/live", or nothing. For example, a marker plus
                        // "/startover" gives "DAI - Timeshifting".
                        final String daiFeature = url.contains("aws.sessionId") ? "DAI" : "No DAI";
                        final String timeshiftingFeature = url.contains("/startover") ? " - Timeshifting"
                                : url.contains("/live") ? " - No timeshifting" : "";
                        mREX.report(AloysiusReportingExtensions.REXType.LiveMetaDataManifestFeature,
                                daiFeature + timeshiftingFeature);
                    }
                }
            }
            
            mSentPlaybackStartEvent = true;
            
            // Stream metadata is sent as one formatted string, both as a PlaybackSession metric
            // and as a discrete diagnostic event.
            if (mShouldReportMetaData) {
                // DAG, PVOR, ROD and SSAI are reported as null
                String reportMetadataStr = String.format(Locale.US, 
                        "isPatternTemplateManifest:%s, is_live:%s, is_dynamic:%s, manifest_refresh_enabled:%s, title:%s, appInstanceId:%s, DAG:%s, PVOR:%s, ROD:%s, SSAI:%s",
                        csc.mManifest.isPatternTemplateManifest(), mPlaybackStateContext.mVideoSpec.isLiveStream(), csc.mManifest.isDynamic(), csc.mIsManifestRefreshEnabledForLive,
                        this.mPlaybackStateContext.mVideoSpec.mTitleId, mPlaybackStateDependencies.mPlaybackReporter.getAppInstanceId(),
                        null, null, 
                        null, null);
                csc.mPlaybackEventReporter.reportMetric(QOSEventName.PlaybackSession.toString(), "StreamMetaData", null, reportMetadataStr, null);
                mPlaybackStateDependencies.mEventTransport.postEvent(new AloysiusDiagnosticEvent("StreamMetaData", reportMetadataStr, 
                        AloysiusDiagnosticsState.Discrete));
            }
        }
        // Clearing the flag on every entry lets each play period post its own resume event once
        // enough playback time has passed.
        this.mSentResumeEvent = false;
        this.mPlaybackStateContext.mPlaybackStarted = true;
    }

    /**
     * Runs once per tick, in a fixed order: a pending seek-over first, then resume and status
     * events, bitrates, the FPS and watchdog checks, end of content, one forwarded sample,
     * subtitles, the play position, and finally the buffering decision.
     */
    @Override
    public void onExecute() throws MediaException {
        // Both audio and video have a pending stream seek over; try to handle it first.
        if (mPendingAudioStreamSeekOverException != null && mPendingVideoStreamSeekOverException != null) {
            // The seek-over is attempted only when both audio and video have one pending. If it is
            // handled, the rest of the tick is skipped.
            if (attemptToHandleStreamSeekOver()) {
                return;
            }
        }
        final long currentPlaybackTimeInNanoseconds = getPlaybackTimeInNanoseconds();
        final SampleType video = SampleType.VIDEO_SAMPLE;
        final SampleType audio = SampleType.AUDIO_SAMPLE;
        
        // Example: status interval 1 s, baseline 10 s, current 11.5 s. A StatusEvent is posted and
        // the baseline becomes 11.5 s. The resume check sees the same gap before the status branch
        // moves the baseline.
        final long timeSinceLastRenderedEvent = Math.abs(currentPlaybackTimeInNanoseconds - this.mTimeOfLastStatusEventInNanoseconds);
        
        if (!this.mSentResumeEvent && timeSinceLastRenderedEvent > this.mTimeToRenderedBeforePostingResumeInNanoseconds) {
            final ResumeEvent resumeEvent = new ResumeEvent(new TimeSpan(currentPlaybackTimeInNanoseconds));
            this.mPlaybackStateDependencies.mEventTransport.postEvent(resumeEvent);
            this.mPlaybackStateDependencies.mPlaybackReporter.handleResumeEvent(resumeEvent);
            this.mSentResumeEvent = true;
        }
        
        if (timeSinceLastRenderedEvent > this.mStatusEventIntervalInNanoseconds) {
            long lastRenderedPositionInNanos;
            try { 
                // If the renderer cannot give a valid timestamp, the status event reports a
                // rendered position of 0, plus the availability offset for live streams.
                lastRenderedPositionInNanos = this.mRenderer.getLastRenderedTimeStampInNanos();
            } catch (InvalidRendererTimestampException e) {
                lastRenderedPositionInNanos = 0;
            }
            // For live streams the availability start is added so the position is absolute. For
            // example, an availability start of 1,000 ms adds 1,000,000,000 ns.
            final long lastRenderedPositionInNanosAbsolute = this.mPlaybackStateContext.mVideoSpec.isLiveStream() ?
                    TimeUnit.MILLISECONDS.toNanos(mPlaybackStateContext.mContentSession.getContext().mManifest.getAvailabilityStartTimeMillis())
                    + lastRenderedPositionInNanos : lastRenderedPositionInNanos;
            
            final ContentSession contentSession = mPlaybackStateContext.mContentSession;
            // The period id is looked up on the primary audio stream index at the current playback
            // time. It is null when there is no content session.
            final StatusEvent statusEvent = new StatusEvent(
                    currentPlaybackTimeInNanoseconds, 
                    lastRenderedPositionInNanosAbsolute,
                    this.mRenderer.getLastTimeStampPassedToRendererInNanos(video),
                    this.mRenderer.getLastTimeStampPassedToRendererInNanos(audio),
                    this.mRenderer.getRendererPerformanceData(),
                    contentSession == null
                            ? null
                            : contentSession
                                    .getContext()
                                    .mStreamSelections
                                    .mPrimaryAudioStreamAndQualityPair.mStreamIndex
                                    .getPeriodIdWithTimestampNanos(currentPlaybackTimeInNanoseconds)
            );
            this.mPlaybackStateDependencies.mEventTransport.postEvent(statusEvent);
            this.mTimeOfLastStatusEventInNanoseconds = currentPlaybackTimeInNanoseconds;
        }
        
        // troubleshoot/analytics
        this.sendBitrateChangeEvent(currentPlaybackTimeInNanoseconds, audio);
        this.sendBitrateChangeEvent(currentPlaybackTimeInNanoseconds, video);
       
        // check that we are making progress at the expected interval
        final long renderedTimeElapsedInNanos = Math.abs(currentPlaybackTimeInNanoseconds - this.mFpsChecker.mLastRenderedTimestampInNanoseconds);
        final long realtimeElapsedInNanos = Math.abs(this.mFpsChecker.mLastRealtimeRenderedCheckInNanoseconds
                - TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
        if (realtimeElapsedInNanos > this.mFpsChecker.mRendererTimeCheckIntervalInNanoseconds) {
            if (Math.abs(realtimeElapsedInNanos - renderedTimeElapsedInNanos) > this.mFpsChecker.mRealtimeDriftThresholdInNanoseconds) {
                // The pre-increment means the event fires on the interval after the required
                // count, for example the fourth consecutive one when three are required. The
                // counter then restarts from zero.
                if (++this.mFpsChecker.mConsecutiveLowFpsIntervals > this.mFpsChecker.mConsecutiveLowFpsIntervalsRequired) {
                    this.mFpsChecker.mEventTransport.postEvent(new LowFpsEvent(new TimeSpan(currentPlaybackTimeInNanoseconds),
                            new TimeSpan(renderedTimeElapsedInNanos), new TimeSpan(realtimeElapsedInNanos),
                            this.mFpsChecker.mConsecutiveLowFpsIntervals));
                    this.mFpsChecker.mConsecutiveLowFpsIntervals = 0;
                }
            } else {
                this.mFpsChecker.mConsecutiveLowFpsIntervals = 0;
            }
            // Both baselines move forward after every completed interval, whether or not it was
            // counted as low FPS.
            this.mFpsChecker.mLastRealtimeRenderedCheckInNanoseconds = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            this.mFpsChecker.mLastRenderedTimestampInNanoseconds = currentPlaybackTimeInNanoseconds;
        }
        
        // restart the player if the renderer has not made progress for too long
        if (mRendererActivityWatchdog.mIsRendererActivityWatchdogEnabled) {
            // Any change in playback time counts as renderer activity and refreshes both
            // baselines. Only a playback time that stays unchanged for longer than the inactivity
            // threshold in wall time reaches the throw, which ends this tick with a
            // PlaybackException.
            if (Math.abs(currentPlaybackTimeInNanoseconds - mRendererActivityWatchdog.mLastRenderedTimestampInNanos) > 0L) {
                mRendererActivityWatchdog.mLastRenderedTimestampInNanos = currentPlaybackTimeInNanoseconds;
                mRendererActivityWatchdog.mLastSystemClockTimestampInNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            } else {
                final long systemTimeElapsedInNanos = Math.abs(mRendererActivityWatchdog.mLastSystemClockTimestampInNanos
                        - TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
                if (systemTimeElapsedInNanos > mRendererActivityWatchdog.mRendererInactivityThresholdInNanos) {
                    String message = String.format(Locale.US, 
                            "RendererActivityWatchdog triggering player restart: System time elapsed since last renderer activity %d ms, Inactivity threshold %s ms, lastRenderedTimeInMs: %s",
                            TimeUnit.NANOSECONDS.toMillis(systemTimeElapsedInNanos),
                            TimeUnit.NANOSECONDS.toMillis(mRendererActivityWatchdog.mRendererInactivityThresholdInNanos),
                            TimeUnit.NANOSECONDS.toMillis(currentPlaybackTimeInNanoseconds));
                    DLog.errorf(message);
                    throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_DECODER_STALLED, message);
                }
            }
        }


        // Enqueues a PauseAction on every tick while the condition holds, but posts the completion
        // event only once. The return skips sample forwarding and the buffering checks.
        if (mRenderer.haveStreamsReachedEnd() && mRenderer.isOutOfSamples()) {
            // Video and audio have run out of samples, the content has ended; move to a paused state.
            this.enqueueAction(new PauseAction());
            if (!mSentPlaybackCompletedEvent) {
                if (mPlaybackStateContext.mContentSession != null) {
                    // With a content session, the completion event also carries the session
                    // context and a false flag; without one, only the position is sent.
                    PlaybackCompletedEvent playbackCompletedEvent = new PlaybackCompletedEvent(
                            new TimeSpan(currentPlaybackTimeInNanoseconds), false, mPlaybackStateContext.mContentSession.getContext());
                    this.mPlaybackStateDependencies.mEventTransport.postEvent(playbackCompletedEvent);
                } else {
                    PlaybackCompletedEvent playbackCompletedEvent = new PlaybackCompletedEvent(new TimeSpan(currentPlaybackTimeInNanoseconds));
                    this.mPlaybackStateDependencies.mEventTransport.postEvent(playbackCompletedEvent);
                }
                mSentPlaybackCompletedEvent = true;
            }
            return;
        }

        // have the content videoRenderer pull another sample from content management
        final ForwardSampleReturnCode lastForwardSampleCallResult = this.forwardSampleToRenderer();

        // After a seek-over, the subtitle submission, play-position update and buffering checks
        // wait until a later tick.
        if (lastForwardSampleCallResult == ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION) {
            // Nothing more to do in this tick on a stream seek over.
            return;
        }
        try {
            // A seek-over raised by subtitles is logged and dropped, so subtitles never trigger a
            // seek.
            this.mPlaybackStateContext.mSubtitlesEngine.trySubmitSample(currentPlaybackTimeInNanoseconds);
        } catch (StreamSeekOverException ex) {
            DLog.warnf("VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE in subtitles. Seek over not required for subtitles. Dropping the exception and moving to next subtitle sample");
        }
        
        // The protocol gets the playback time from the start of this tick.
        this.mPlaybackStateContext.mProtocol.setPlayPositionInNanos(currentPlaybackTimeInNanoseconds);
        
        // If we pulled a sample but the videoRenderer has not seemed to use a sample (buffer full), then sleep for a little bit.
        if (lastForwardSampleCallResult == ForwardSampleReturnCode.RENDERER_BUFFER_FULL ||
            lastForwardSampleCallResult == ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE) {
            // A full renderer buffer or no available samples means nothing moved forward this
            // tick, so the loop sleeps one tick interval instead of spinning.
            sleep(this.mSleepTimeMillis);
        }
        
        // if our videoRenderer needs data, report it if content management did not report buffering,
        // then add a buffer action
        if (this.mRenderer.needsMoreSamplesToContinuePlaying()) {
            if (lastForwardSampleCallResult != ForwardSampleReturnCode.CONTENT_BUFFERING) {
                DLog.warnf("Renderer ran out of data without content management reporting buffering, return code: %s", lastForwardSampleCallResult);
                RetriablePlaybackErrorEvent playbackError = new RetriablePlaybackErrorEvent(
                                new TimeSpan(currentPlaybackTimeInNanoseconds), 
                                new PlaybackException("Renderer ran out of data without content management reporting buffering."));
                this.mPlaybackStateDependencies.mEventTransport.postEvent(playbackError);
            }
            
            if (!canResumeFromTimeInNanos(currentPlaybackTimeInNanoseconds)
                    && (mPlaybackStateContext.mContentSession.getContext().mState.mIsPlaybackRestrictedToBufferedContent
                            || !waitForContentViewUpdates() || mPlaybackStateContext.mProtocol.hasDownloadErrors())) {
                ensureDataConnection();
            }
            
            this.enqueueAction(new BufferAction());
        } else if (lastForwardSampleCallResult == ForwardSampleReturnCode.CONTENT_BUFFERING) {
            sleep(this.mSleepTimeMillis);
        }
    }

    /**
     * Mirrors onEnter: it tells the heuristics, when present, that playback has stopped.
     */
    @Override
    public void onExit() {
        final Heuristics heuristics = this.mPlaybackStateContext.mContentSession.getContext().mHeuristics;
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.NotPlaying);
        }
    }
    
    /**
     * Example: last bitrate -1 and the renderer reports 3000, so an event from -1 to 3000 is
     * posted and 3000 is stored. A later 3000 posts nothing. A reading of 0 or below is ignored
     * and the stored value is kept.
     */
    public final void sendBitrateChangeEvent(final long currentPlayPositionInNanoseconds, final SampleType sampleType) {
        final int lastBitrate = this.mLastBitrates.get(sampleType);
        final int newBitrate = this.mPlaybackStateDependencies.mVideoRenderer.getBitrate(sampleType);
        if (newBitrate > 0 && newBitrate != lastBitrate) {
            final BitrateChangeEvent bitrateEvent = new BitrateChangeEvent(new TimeSpan(currentPlayPositionInNanoseconds), newBitrate, lastBitrate, sampleType);
            this.mPlaybackStateDependencies.mEventTransport.postEvent(bitrateEvent);
            this.mLastBitrates.put(sampleType, newBitrate);
        }
    }
}
