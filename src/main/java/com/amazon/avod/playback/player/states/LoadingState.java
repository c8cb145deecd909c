/*
 * Runs the loading phase of playback. On entry it takes the content session and video spec from a
 * load action and starts the session protocol at the requested start time, which is first resolved
 * to the time window boundary for live streams. It then wires the protocol into the sample
 * forwarder and a new subtitles session, configures the renderer codecs, and records the
 * protocol's actual start time as the resume point. updateResumeTime opens a sample-queueing
 * measurement flagged by mIsFeedingSamples, and tryReportLoadingComplete closes it and posts a
 * loaded event when content becomes ready to watch or the state exits. Seeks during loading move
 * the protocol and renderer but keep this state.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FragmentRepresentation;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.LoadAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.subtitles.SubtitlesAggregator;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;

public class LoadingState extends BufferingBaseState {

    /**
     * Playback position in nanoseconds that loading resumes from; it is written only by
     * updateResumeTime and stays 0 until onEnter or a seek sets it.
     */
    public long mResumeTimeInNanoseconds = 0L;

    /**
     * True while samples are being queued after a resume time update; cleared once loading completion is reported.
     */
    public boolean mIsFeedingSamples = false;

    public LoadingState(final PlaybackStateDependencies dependencies, final PlaybackStateContext context) {
        // Unlike PauseState, this state passes the configured state-machine tick interval to its
        // base.
        super(dependencies, context, Tickers.ANDROID_TICKER, dependencies.mPlaybackConfig.getPlaybackStateMachineTickInterval());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Loading;
    }

    @Override
    public void handleReadyToWatch() {
        super.handleReadyToWatch();
        // Completion is reported before waiting, so the loaded event is posted as soon as content
        // is ready and samples have been fed.
        this.tryReportLoadingComplete();
        this.waitForNextAction();
    }

    @Override
    public PlaybackState handleSeekAction(final SeekAction action, final PlaybackState playbackState) throws MediaException {
        TimeSpan resultTime = action.mToTime;
        // For live content the seek target is resolved to the time window boundary, with false
        // here where onEnter passes true.
        if (mPlaybackStateContext.mVideoSpec.isLiveStream()) {
            resultTime = resolveToTimeWindowBoundary(resultTime, false);
        }

        // The protocol may adjust the target, so the time it returns, not the requested one,
        // becomes the resume point.
        TimeSpan resultTimeAfterResolving = mPlaybackStateContext.mProtocol.seekTo(resultTime, false);
        // Flushing drops samples already queued for the old position so they are not rendered
        // after the seek.
        mPlaybackStateDependencies.mVideoRenderer.flush();

        // Reset subtitle rendering progress for the new position.
        final SubtitlesEngine subtitlesEngine = mPlaybackStateContext.mSubtitlesEngine;
        // -1 marks that no subtitle fragment has been rendered for the new position, the same
        // reset that onEnter performs.
        subtitlesEngine.mLastRenderedFragmentEndTimestampNanos = -1L;
        subtitlesEngine.mWaitIOCount = 0;
        // If a queueing measurement is already open, for example a seek before the first report,
        // it keeps running from its original start.
        updateResumeTime(resultTimeAfterResolving);

        // remain in the current state
        return null;
    }

    @Override
    public boolean isContentReadyToWatch() {
        // Readiness is judged at the stored resume time, which onEnter sets to the protocol's
        // actual start time.
        return mPlaybackStateContext.mProtocol.canStartWatchingFromTimeInNanos(mResumeTimeInNanoseconds);
    }

    @Override
    public void onEnter(final Action action) throws MediaException {
        /*
         * Restart the logging stopwatch to measure the time spent loading.
         */
        mLoggingStopwatch.reset();
        // The stopwatch runs until onExit stops it, so it measures the whole time spent in this
        // state.
        mLoggingStopwatch.start();
        mIsEndOfStreamErrorReported = false;

        // Any other action type fails here with IllegalArgumentException, before the content
        // session or context is changed.
        Preconditions.checkArgument(action instanceof LoadAction, "Can only accept LoadAction in LoadingState!");
        final LoadAction loadAction = (LoadAction) action;
        final ContentSession contentSession = loadAction.mContentSession;
        mPlaybackStateContext.mContentSession = contentSession;
        contentSession.notifyPlayerBindStateChange(PlayerBindState.ATTACHED_LOADING);

        final VideoSpecification videoSpec = loadAction.mVideoSpec;
        mPlaybackStateContext.mVideoSpec = videoSpec;

        // For live streams the start time is resolved to the time window boundary.
        TimeSpan startTime = videoSpec.mStartTime;
        if (videoSpec.isLiveStream()) {
            // true is passed here, while a seek in this state passes false.
            startTime = resolveToTimeWindowBoundary(startTime, true);
        }

        final PlaybackSessionProtocol playbackSessionProtocol = contentSession.getProtocol();
        final ContentSessionState contentSessionState = contentSession.getContext().mState;

        final MediaProfiler mediaProfiler = mPlaybackStateDependencies.mMediaProfiler;
        mediaProfiler.start("PlaybackSessionProtocol.start");
        // The returned start time can differ from the requested one and is used later as the
        // resume point.
        final TimeSpan actualStartTime = playbackSessionProtocol.start(startTime);
        // The protocol must be in the context before updateResumeTime, which calls
        // mProtocol.setPlayPositionInNanos, and before any seek, which calls seekTo on it.
        mPlaybackStateContext.mProtocol = playbackSessionProtocol;

        final RendererSampleReceiver dataForwarder = mPlaybackStateDependencies.mDataForwarder;
        Preconditions.checkNotNull(playbackSessionProtocol, "protocol");
        // The forwarder is pointed at this session's protocol and session state, replacing any
        // values left from an earlier load.
        dataForwarder.mSessionProtocol = playbackSessionProtocol;
        Preconditions.checkNotNull(contentSessionState, "state");
        dataForwarder.mSessionState = contentSessionState;

        // Start a new subtitles session bound to this protocol and timeline.
        final SubtitlesEngine subtitlesEngine = mPlaybackStateContext.mSubtitlesEngine;
        final PlaybackEventTransport eventTransport = mPlaybackStateDependencies.mEventTransport;
        // A new timeline built on the renderer is created for each load and shared by the
        // subtitles engine and its aggregator.
        final VideoPlaybackTimeline videoPlaybackTimeline = new VideoPlaybackTimeline(mPlaybackStateDependencies.mVideoRenderer);
        final StreamSelections streamSelections = contentSession.getContext().mStreamSelections;
        final long subtitleLeadTimeNanos = SmoothStreamingPlaybackConfig.INSTANCE.mSubtitleLeadTime.getValue().mTimeNanoSeconds;
        Preconditions.checkNotNull(eventTransport, "playbackEventTransport");
        subtitlesEngine.mPlaybackEventTransport = eventTransport;
        Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
        subtitlesEngine.mVideoPlaybackTimeline = videoPlaybackTimeline;
        Preconditions.checkNotNull(playbackSessionProtocol, "protocol");
        subtitlesEngine.mSessionProtocol = playbackSessionProtocol;
        Preconditions.checkNotNull(streamSelections, "streams");
        subtitlesEngine.mStreams = streamSelections;
        subtitlesEngine.mLastRenderedFragmentEndTimestampNanos = -1L;
        // Lead time is clamped to be non-negative: a configured -500 ms becomes 0, while 2 s stays
        // 2,000,000,000 ns.
        subtitlesEngine.mSubtitleLeadTimeNanos = subtitleLeadTimeNanos <= 0L ? 0L : subtitleLeadTimeNanos;
        final SubtitlesAggregator subtitlesAggregator = subtitlesEngine.mSubtitlesAggregator;
        subtitlesAggregator.mVideoPlaybackTimeline = null;
        // The aggregator's counters and time bounds are zeroed so its statistics cover only this
        // session.
        subtitlesAggregator.mSuccessfullySubmittedSubtitleSamplesCount = 0L;
        subtitlesAggregator.mDroppedSubtitleSamplesCount = 0L;
        subtitlesAggregator.mStartTimeInNanos = 0L;
        subtitlesAggregator.mEndTimeInNanos = 0L;
        subtitlesAggregator.mStartDownloadCount = 0L;
        subtitlesAggregator.mStopDownloadCount = 0L;
        Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
        subtitlesAggregator.mVideoPlaybackTimeline = videoPlaybackTimeline;
        // The subtitles engine is marked initialized only after every field above has been set.
        subtitlesEngine.mCallbackComplete = true;
        subtitlesEngine.mIsSubtitlesEngineInitialized = true;
        // This profiler span covers both the protocol start and the subtitles setup.
        mediaProfiler.stop("PlaybackSessionProtocol.start");

        mPlaybackStateContext.mLifecycleProfiler.start(LifecycleProfilerMetrics.CONFIGURE_CODECS);
        mediaProfiler.start("VideoRenderer.configureCodecs");
        final VideoRenderer videoRenderer = mPlaybackStateDependencies.mVideoRenderer;
        final VideoConfig videoConfig = playbackSessionProtocol.getVideoConfig();
        final AudioConfig audioConfig = playbackSessionProtocol.getAudioConfig();
        final boolean isEncryptedContent = playbackSessionProtocol.isEncryptedContent();
        final ContentSessionContext contentSessionContext = contentSession.getContext();
        // The buffer size comes from the live config or the regular streaming config, chosen by
        // the content session's own video spec and given the session heuristics, and is converted
        // from seconds.
        final TimeSpan futureBufferSize =
                contentSessionContext.mVideoSpec.isLiveStream() ? TimeSpan.fromSeconds(contentSessionContext.mLiveStreamingPlaybackConfig
                        .getLiveStreamingFutureBufferSizeSeconds(contentSessionContext.mHeuristics))
                        : TimeSpan.fromSeconds(contentSessionContext.mConfig.getStreamingFutureBufferSizeSeconds(contentSessionContext.mHeuristics));
        final int rendererStatusFlags =
                videoRenderer.configureCodecs(videoConfig, audioConfig, isEncryptedContent, futureBufferSize);

        // OR keeps bits already set in the context: existing flags 0b01 combined with returned
        // flags 0b10 give 0b11.
        mPlaybackStateContext.setRendererStatusFlags(mPlaybackStateContext.getRendererStatusFlags() | rendererStatusFlags);
        mPlaybackStateContext.mLifecycleProfiler.end(LifecycleProfilerMetrics.CONFIGURE_CODECS);
        mediaProfiler.stop("VideoRenderer.configureCodecs");

        /*
         * Update resume time and set it as accurate start point
         */
        updateResumeTime(actualStartTime);

        /*
         * Content delivered as separate files must come with a DASH manifest URL.
         */
        final AudioVideoUrls audioVideoUrls = mPlaybackStateContext.mContentSession.getAudioVideoUrls();
        // Only the first content URL is checked, and a null or empty URL list skips the check
        // entirely.
        if (audioVideoUrls != null &&
                !audioVideoUrls.mContentUrls.isEmpty()) {
            final ContentUrl contentUrl = audioVideoUrls.mContentUrls.get(0);
            if (FragmentRepresentation.SeparateFile.equals(contentUrl.fragmentRepresentation) &&
                    !ContentUrl.isDashUrl(contentUrl.url)) {
                DLog.errorf("Players are not given a dash manifest for either live/JAB");
                // This is thrown after the codecs are configured and the resume time is recorded,
                // so those steps have already taken effect.
                throw new ContentException(
                        ContentException.ContentError.MALFORMED_MANIFEST, String.format(Locale.US, "Players are not given a dash manifest for either live/JAB : asin %s",
                                mPlaybackStateContext.mVideoSpec.mTitleId), null, null);
            }
        }
    }

    @Override
    public void onExit() throws MediaException {
        // Stopping here ends the loading measurement begun in onEnter.
        mLoggingStopwatch.stop();
        // Leaving the state closes any open queueing measurement and posts the loaded event if it
        // was not already reported.
        this.tryReportLoadingComplete();
    }

    /**
     * Reports a {@link PlaybackLoadedEvent} once samples have been fed since the last resume time update.
     */
    public final void tryReportLoadingComplete() {
        // The flag makes reporting happen once per resume update, and a repeated call is a no-op.
        if (mIsFeedingSamples) {
            mPlaybackStateContext.mLifecycleProfiler.end(LifecycleProfilerMetrics.QUEUEING_SAMPLES);
            mPlaybackStateDependencies.mMediaProfiler.stop("QueueingSamples");
            // Report the loading completed event.
            final PlaybackLoadedEvent event = new PlaybackLoadedEvent(new TimeSpan(getPlaybackTimeInNanoseconds()),
                    mPlaybackStateContext.mContentSession.getConsumptionId());
            // The event carries the current playback time and the session's consumption id, and
            // goes to both the transport and the reporter.
            mPlaybackStateDependencies.mEventTransport.postEvent(event);
            mPlaybackStateDependencies.mPlaybackReporter.handlePlaybackLoadedEvent(event);
            // Clearing the flag lets the next updateResumeTime open a fresh queueing measurement.
            mIsFeedingSamples = false;
        }
    }

    public final void updateResumeTime(final TimeSpan timeSpan) {
        mResumeTimeInNanoseconds = timeSpan.mTimeNanoSeconds;
        // Record the resume position as the last observed timeline position.
        final VideoPlaybackTimeline timeline = mPlaybackStateDependencies.mTimeline;
        // The timeline field is written under the timeline's own mutex.
        synchronized (timeline.mMutex) {
            timeline.mLastObservedTimeInNanoseconds = mResumeTimeInNanoseconds;
        }
        // The protocol is told the new play position so it can position itself from the resume
        // time.
        mPlaybackStateContext.mProtocol.setPlayPositionInNanos(mResumeTimeInNanoseconds);

        // A measurement starts only if none is open, so repeated updates before a report do not
        // restart the timer.
        if (!mIsFeedingSamples) {
            mPlaybackStateContext.mLifecycleProfiler.start(LifecycleProfilerMetrics.QUEUEING_SAMPLES);
            mPlaybackStateDependencies.mMediaProfiler.start("QueueingSamples");
            mIsFeedingSamples = true;
        }
    }

    /**
     * No buffer percentage events are sent while loading.
     */
    @Override
    public void sendBufferStatusEvents(final float bufferPercentage) {
        // do nothing
    }
}
