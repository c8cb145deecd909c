package com.amazon.avod.qos;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Selects the highest playable bitrate and then, if the current bitrate is still the highest
 * after the configured interval, reports the amount of time it took to reach that level. We use several
 * listeners to track/generate all of the relevant data
 */
public class PeakBitrateReachedEventReporter {
    public final QoSConfig mQoSConfig;
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final StandaloneEventReporter mReporter;
    public final String mStreamingSessionId;

    public boolean mPlaying;
    public long mTimeToBitrateMillis;
    /**
     * -1 means unknown. The first quality change is detected by mCurrentBitsPerSecond == -1, and
     * statusEvent does nothing while mPeakBitrate is -1.
     */
    public long mCurrentBitsPerSecond = -1;
    public long mPeakBitrate = -1;
    public final Stopwatch mStopwatch;


    public PeakBitrateReachedEventReporter(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                            @Nonnull final StandaloneEventReporter reporter,
                                            @Nonnull final String streamingSessionId)
    {
        mQoSConfig = Preconditions.checkNotNull(QoSConfig.INSTANCE, "qoSconfig");

        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");

        mReporter = Preconditions.checkNotNull(reporter, "standaloneEventReporter");

        mStreamingSessionId = Preconditions.checkNotNull(streamingSessionId, "streamingSessionId");

        mPlaybackEventTransport.registerEventBusHandler(this);

        mStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    }


    @Subscribe
    public void startPlaybackEvent(final PlaybackStartEvent event) {
        // Playback start does not start the stopwatch; only the first quality change or a resume
        // does.
        mPlaying = true;
    }

    @Subscribe
    public void playbackMetadataAvailable(final PlaybackMetadataAvailableEvent event) {
        final VideoResolution[] availableResolutions = event.mAvailableResolutions;
        final VideoQualityLevel[] availableVideoQualityLevels = event.mVideoQualityLevels;

        // Both arrays must be non-empty, or IllegalArgumentException is thrown.
        Preconditions.checkArgument(availableResolutions.length > 0, "There should be at least one resolution");
        Preconditions.checkArgument(availableVideoQualityLevels.length > 0, "There should be at least one video quality level");

        // First, find the highest resolution we can play.
        VideoResolution highestPlayableResolution = availableResolutions[0];
        // Starts from the first resolution. A candidate replaces the pick whenever the pick's band
        // satisfiesOrExceeds the candidate's width and height.
        for (final VideoResolution videoResolution : availableResolutions) {
            if (highestPlayableResolution.getResolutionBand().
                    satisfiesOrExceeds(videoResolution.getWidth(), videoResolution.getHeight())) {
                highestPlayableResolution = videoResolution;
            }
        }

        // Now, find the highest bitrate for that highest resolution.
        VideoQualityLevel highestVideoQuality = availableVideoQualityLevels[0];
        // Scans from the last level backward and keeps the first one whose max size the chosen
        // band does not exceed. If none match, the first level is kept.
        for (int ndx = availableVideoQualityLevels.length - 1; ndx >= 0; --ndx) {
            final VideoQualityLevel videoQualityLevel  = availableVideoQualityLevels[ndx];

            if (highestPlayableResolution.getResolutionBand().
                    doesNotExceed(videoQualityLevel.getMaxWidth(), videoQualityLevel.getMaxHeight()))  {
                highestVideoQuality = videoQualityLevel;
                break;
            }
        }

        // Finally, set the peak bit rate and report it
        mPeakBitrate = highestVideoQuality.getBitrate();

        MetricsBuilder metricsBuilder = new MetricsBuilder();
        metricsBuilder.eventSubtype = "HighestPlayableBitrate";
        metricsBuilder.streamingSessionId = mStreamingSessionId;
        // Reported in thousands with truncation, so 1,500,500 bps becomes 1500.
        metricsBuilder.streamingBitRate = mPeakBitrate / 1000;

        mReporter.reportMetric(QOSEventName.Information.toString(), metricsBuilder);
        DLog.logf("Reported highest playable bitrate: %s", mPeakBitrate);
    }

    @Subscribe
    public void videoQualityChangeEvent(final VideoQualityChangeEvent event) {
        // On the first change the stopwatch starts and the time is 0. Later changes record the
        // stopwatch's total running time since that start, with paused spans excluded.
        if (mCurrentBitsPerSecond == -1) {
            // if this is the first quality event we get, we don't have the time to previous event
            // (which is the time to bitrate), so initialize stopwatch and set to 0
            if (!mStopwatch.isRunning()) {
                mStopwatch.start();
            }

            mTimeToBitrateMillis = 0;
        } else {
            // Otherwise, we keep track of how long it took to get from the previous quality level to
            // this new quality level
            mTimeToBitrateMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        }
        // Raw bps; statusEvent compares it to mPeakBitrate for exact equality.
        mCurrentBitsPerSecond = event.getBitrate();
    }

    @Subscribe
    public void statusEvent(final StatusEvent event) {
        if (mPeakBitrate == -1) {
            // The peak bitrate is not known yet
            return;
        }

        // if we are currently playing at the peak bitrate and have been for longer than the configured interval
        if (mPlaying
                && mCurrentBitsPerSecond == mPeakBitrate
                && mStopwatch.elapsed(TimeUnit.MILLISECONDS) - mTimeToBitrateMillis > mQoSConfig.
                mIntervalToEnsureStableBitrateInSeconds.getValue().getTotalMilliseconds())
        {
            // Reached while playing at exactly the peak, once the stopwatch has run more than the
            // configured interval past the last change. With a 10 s interval and a change at 4,000
            // ms, this fires once the stopwatch passes 14,000 ms.
            DLog.logf("Reached highest bitrate %s bps in %s ms", mCurrentBitsPerSecond, mTimeToBitrateMillis);

            // report time to bitrate
            MetricsBuilder metricsBuilder = new MetricsBuilder();
            metricsBuilder.eventSubtype = "TimeToPeakBitrate";
            // The stopwatch time at the last quality change, not the time when stability was
            // confirmed.
            metricsBuilder.eventDuration = mTimeToBitrateMillis;
            // Raw bps here, unlike the thousands reported for HighestPlayableBitrate.
            metricsBuilder.streamingBitRate = mCurrentBitsPerSecond;
            metricsBuilder.streamingSessionId = mStreamingSessionId;
            // Unregistering right after reporting stops every handler, so each instance reports
            // TimeToPeakBitrate at most once.
            mReporter.reportMetric(QOSEventName.Information.toString(), metricsBuilder);

            // unregister from transport and exit
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
    }

    @Subscribe
    public void pauseEvent(final PauseEvent event) {
        // Stopping the stopwatch keeps paused time out of both time-to-bitrate and the stability
        // interval.
        mPlaying = false;
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
    }

    @Subscribe
    public void resumeEvent(final ResumeEvent event) {
        // If this arrives before the first quality change, the stopwatch is already running then
        // and is not restarted.
        mPlaying = true;
        if (!mStopwatch.isRunning()) {
            mStopwatch.start();
        }
    }
}
