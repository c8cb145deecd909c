/*
 * Measures how long playback takes to first reach a target resolution band, and reports that time
 * once the band has held for a configured stability interval. Event-bus handlers drive an
 * unstarted stopwatch: start and resume run it, and pause and seek stop it, so it counts only
 * playing time. A quality change that crosses from below the target to at or above it records the
 * elapsed time. Later status events compare the time since then against the interval, report one
 * Information metric and call release. Metadata showing the target is above the best available
 * band releases early. release does nothing unless mPlaybackEventTransport has been set.
 */
package com.amazon.avod.qos;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.VideoResolution.ResolutionBand;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Listens to playback events and reports the time taken for the
 * video playback resolution to ramp up to the target resolution band.
 */
public class ResolutionRampUpTimeReporter {
    public final Stopwatch mStopwatch;

    public final StandaloneEventReporter mReporter;

    public final String mStreamingSessionId;

    public final ResolutionBand mTargetResolutionBand;

    /**
     * The stability interval in milliseconds, read once at construction; the 30-second default
     * gives 30000.
     */
    public final long mTimeToEnsureQualityStability;

    public PlaybackEventTransport mPlaybackEventTransport;

    /**
     * The stopwatch reading, in ms, at the latest crossing from below the target band to at or
     * above it; it stays 0 until such a crossing.
     */
    public long mTimeToTargetResolutionMillis;

    /**
     * Starts at UNKNOWN; the first quality change is treated as a crossing only if UNKNOWN orders
     * below the target band.
     */
    public ResolutionBand mCurrentResolutionBand = ResolutionBand.UNKNOWN;

    /**
     * @param targetResolutionBand target resolution band to reach
     * @param reporter Standalone event reporter where an event is reported when the target band is reached.
     */
    public ResolutionRampUpTimeReporter(final ResolutionBand targetResolutionBand,
            final StandaloneEventReporter reporter, final String streamingSessionId) {
        // Created unstarted, so no time counts until a PlaybackStartEvent or ResumeEvent arrives.
        final Stopwatch stopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
        final long timeToEnsureQualityStability =
                QoSConfig.INSTANCE.mIntervalToEnsureStableBitrateInSeconds.getValue().getTotalMilliseconds();

        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mTargetResolutionBand = Preconditions.checkNotNull(targetResolutionBand, "targetResolutionBand");
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
        mStreamingSessionId = Preconditions.checkNotNull(streamingSessionId, "streamingSessionId");
        mTimeToEnsureQualityStability = timeToEnsureQualityStability;
    }

    @Subscribe
    public void pauseEvent(final PauseEvent pauseEvent) {
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
    }

    @Subscribe
    public void playbackMetadataAvailable(final PlaybackMetadataAvailableEvent event) {
        // Treats the last array entry as the highest resolution, so the order of the array
        // matters; an empty array throws ArrayIndexOutOfBoundsException.
        final VideoResolution highestAvailableResolution = event.mAvailableResolutions[event.mAvailableResolutions.length - 1];
        final ResolutionBand highestResolutionBand = highestAvailableResolution.getResolutionBand();

        // If the target orders above the best available band it can never be reached, so listening
        // stops and nothing is reported.
        if (mTargetResolutionBand.compareTo(highestResolutionBand) > 0) {
            release(); // Release the event listener
        }
    }

    public void release() {
        if (mPlaybackEventTransport != null) {
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
    }

    @Subscribe
    public void resumeEvent(final ResumeEvent resumeEvent) {
        // Guarded because Stopwatch.start throws IllegalStateException when the stopwatch is
        // already running, for example on a resume after a start with no pause between.
        if (!mStopwatch.isRunning()) {
            mStopwatch.start();
        }
    }

    @Subscribe
    public void seekStartEvent(final SeekStartEvent seekStartEvent) {
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
    }

    @Subscribe
    public void startEvent(final PlaybackStartEvent playbackStartEvent) {
        if (!mStopwatch.isRunning()) {
            mStopwatch.start();
        }
    }

    @Subscribe
    public void statusEvent(final StatusEvent statusEvent) {
        // Example: a crossing recorded at 4000 ms with a 30000 ms interval. A status event at
        // 34001 ms gives 30001 ms past the target, so it reports an eventDuration of 4000. At
        // exactly 34000 ms nothing is sent, and status events while below the target do nothing.
        if (mCurrentResolutionBand.compareTo(mTargetResolutionBand) >= 0) {
            final long timePastTargetResolution = mStopwatch.elapsed(TimeUnit.MILLISECONDS) - mTimeToTargetResolutionMillis;
            if (timePastTargetResolution > mTimeToEnsureQualityStability) {
                // The subtype is TimeToResolution followed by the band's toString; Locale.US keeps
                // the formatting independent of the device locale.
                final String eventSubType = String.format(Locale.US, "%s%s", "TimeToResolution", mTargetResolutionBand.toString());
                final MetricsBuilder builder = new MetricsBuilder();
                builder.eventSubtype = eventSubType;
                builder.streamingSessionId = mStreamingSessionId;
                builder.eventDuration = mTimeToTargetResolutionMillis;
                mReporter.reportMetric(QOSEventName.Information.toString(), builder);
                DLog.logf("Reached resolution band %s in %s ms", mTargetResolutionBand.toString(), mTimeToTargetResolutionMillis);
                // Unregistering ends delivery of further events, so when a transport is set the
                // metric is sent once.
                release(); // Release the event listener
            }
        }
    }

    @Subscribe
    public void videoQualityChangeEvent(final VideoQualityChangeEvent qualityChangeEvent) {
        final VideoResolution currentResolution = qualityChangeEvent.mCurrentResolution;
        final ResolutionBand currentResolutionBand = currentResolution.getResolutionBand();
        // Records only on an upward crossing. If the band drops below the target and rises again,
        // the earlier time is overwritten, so the reported figure is the time of the latest
        // crossing.
        if (mCurrentResolutionBand.compareTo(mTargetResolutionBand) < 0 &&
                currentResolutionBand.compareTo(mTargetResolutionBand) >= 0) {
            mTimeToTargetResolutionMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        }

        // Updated on every change, so statusEvent sees the latest band even when no crossing
        // happened.
        mCurrentResolutionBand = currentResolutionBand;
    }
}
