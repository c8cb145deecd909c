/*
 * Checks each refreshed live manifest against the one it replaces, then watches for manifests that
 * stop growing or grow too slowly. validate(Manifest, Manifest, ContentUrl) pairs each previous
 * video and audio stream with its refreshed counterpart and walks their periods through
 * validate(StreamIndex, StreamIndex) and checkTimeGapAcrossPeriods. Every problem found goes to
 * throwInvalidOperationException, which only logs warnings but reports and throws errors. Next it
 * compares the last video periods: a repeated or shrunken last period is reported, posted as a
 * StaleManifestErrorEvent and thrown, while any other refresh feeds a sliding-window growth
 * calculation in the NearStaleManifestWatchDog that flags slow growth. The error counter, the
 * stale count and both stopwatches carry over between calls, so results depend on one instance
 * seeing successive refreshes in order.
 */
package com.amazon.avod.content.smoothstream.manifest;

import amazon.android.config.ConfigurationValue;

import android.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveManifestStatus;
import com.amazon.avod.content.event.SlowManifestErrorEvent;
import com.amazon.avod.content.event.StaleManifestErrorEvent;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.PeriodView.Period;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.util.GrowthCalculatorOnDurationBasedSlidingWindow;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class performs validations of a refreshed manifest, detects stale manifests
 */
public class RefreshableManifestValidator {
    /**
     * Receives QoS metrics, stale manifest errors and their details.
     */
    @Nonnull
    public final PlaybackEventReporter mPlaybackEventReporter;
    /**
     * Receives the StaleManifestErrorEvent posted just before a stale manifest exception is
     * thrown.
     */
    @Nonnull
    public final ContentManagementEventBus mContentManagementEventBus;
    /**
     * Runs from the first stale refresh of a consecutive run and is reset by the first non-stale
     * refresh, so its elapsed time measures how long the manifest has been stale.
     */
    @Nonnull
    public final Stopwatch mStopwatch;
    /**
     * The shared config singleton; each switch is read again on every call, so changes take effect
     * on the next refresh.
     */
    @Nonnull
    public final RefreshableManifestValidatorConfig mConfig;
    /**
     * Supplies the title id and trailer and recap flags used in reports and events.
     */
    @Nonnull
    public final VideoSpecification mVideoSpecification;
    @Nonnull
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    /**
     * Holds the near-stale state (sliding window, own stopwatch, threshold) that validate updates
     * directly after each non-stale refresh.
     */
    @Nonnull
    public final NearStaleManifestWatchDog mNearStaleManifestWatchDog;
    /**
     * Receives the same invalid-refresh strings as the QoS reporter, under REX types.
     */
    @Nonnull
    public final AloysiusReportingExtensions mREX;

    /**
     * Number of back-to-back stale refreshes; incremented before the stale exception is thrown and
     * zeroed by the next non-stale refresh.
     */
    public int mConsecutiveStaleManifestCount;
    /**
     * Counts ERROR and FATAL findings. When mThrowException is off it is zeroed at the end of
     * every validation pass, so it counts findings within one refresh; when on, a thrown finding
     * skips the reset and the count builds up across failing refreshes.
     */
    public int mErrorCounter;

    /**
     * Wires the validator to the shared config, PMET reporter and REX singletons, and builds a
     * dedicated watchdog sized by the configured window.
     */
    public RefreshableManifestValidator(@Nonnull final PlaybackEventReporter playbackEventReporter,
                                        @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                        @Nonnull final VideoSpecification videoSpecification) {
        // Read first because the watchdog below needs the window size and the retriable-error flag
        // at construction time.
        final RefreshableManifestValidatorConfig config = RefreshableManifestValidatorConfig.InstanceHolder.INSTANCE;
        final NearStaleManifestWatchDog nearStaleManifestWatchDog =
                new NearStaleManifestWatchDog(playbackEventReporter, videoSpecification,
                                              config.mWindowSizeInMillis.getValue(),
                                              contentManagementEventBus,
                                              AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldReportRetriableManifestError());
        // Created unstarted; validate starts it only when a stale refresh is seen.
        final Stopwatch stopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mConfig = Preconditions.checkNotNull(config, "config");
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        // The PMET reporter and REX come from singletons rather than parameters, so all validators
        // report to the same sinks.
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(PlaybackPmetMetricReporter.SingletonHolder.INSTANCE, "playbackPmetMetricReporter");
        mNearStaleManifestWatchDog = Preconditions.checkNotNull(nearStaleManifestWatchDog, "nearStaleManifestWatchDog");
        mREX = Preconditions.checkNotNull(AloysiusReportingExtensions.SingletonHolder.INSTANCE, "rex");
    }

    /** Logs a warning, or reports the error and throws an InvalidManifestRefreshOperationException. */
    public final void throwInvalidOperationException(@Nonnull final String msg,
                                                     @Nonnull final String errorType,
                                                     @Nonnull final ErrorLevel errorLevel) throws ContentException {
        // WARN returns at once: nothing is counted, reported or thrown, so callers carry on with
        // their next check.
        if (errorLevel == ErrorLevel.WARN) {
            DLog.warnf("invalid manifest, " + msg);
            return;
        } else {
            // ERROR and FATAL both reach this branch and both throw; they differ only in the
            // exception's mIsFatal flag.
            ++mErrorCounter;
            DLog.errorf("invalid manifest, %s, error counter: %d", msg, mErrorCounter);

            String errorTypeString = errorType;
            // The counter bucket is added only when exceptions are rethrown, because only then
            // does the counter build up across refreshes.
            if (mConfig.mThrowException.getValue()) {
                // Buckets the running count; for example a count of 7 with error type
                // "PERIOD_GAP_x" is reported as "PERIOD_GAP_x__[6-9]", and a count of 12 as
                // "PERIOD_GAP_x__[10+]".
                final String errorCount = mErrorCounter <= 0 ? "non-positive" :
                                          mErrorCounter < 6 ? "1-5" :
                                          mErrorCounter < 10 ? "6-9" :
                                          "10+";
                errorTypeString = String.format(Locale.US, "%s__[%s]", errorType, errorCount);
            }
            //report a qos metric to aloysius
            reportQoSError("INVALID_MANIFEST_REFRESH", errorTypeString);
            // The same bucketed string goes to both QoS and REX so the two reports stay
            // comparable.
            mREX.report(AloysiusReportingExtensions.REXType.InvalidManifestRefresh, errorTypeString);
            // The exception carries the plain errorType, not the bucketed one, along with the
            // counter value after the increment; validate catches this type and rethrows it only
            // when mThrowException is set.
            throw new InvalidManifestRefreshOperationException(msg, errorType, mErrorCounter,
                                                               errorLevel == ErrorLevel.FATAL, null);
        }
    }

    @Nonnull
    public final String createErrorType(@Nonnull final String code, @Nonnull final String streamIndexId) {
        // Joins a check code and a stream id with an underscore, for example "PERIOD_GAP" and
        // "abc" give "PERIOD_GAP_abc".
        return String.format(Locale.US, "%s_%s", code, streamIndexId);
    }

    public final void reportQoSError(@Nonnull final String errorType,
                                     @Nonnull final String errorMessage) {
        if (mPlaybackEventReporter != null) {
            // Sent as an Information QoS event, with the error type as the metric's second
            // argument and the message as its fourth.
            mPlaybackEventReporter.reportMetric(QOSEventName.Information.name(),
                    errorType, null, errorMessage, null);
        }
    }

    /**
     * Carries the error type, running counter and fatality of an invalid refresh on top of a
     * MALFORMED_MANIFEST ContentException.
     */
    public static class InvalidManifestRefreshOperationException extends ContentException {
        @Nonnull
        public final String mErrorType;
        /**
         * True only for ErrorLevel.FATAL, which the shown code raises only when two manifests
         * share no period.
         */
        public final boolean mIsFatal;
        /**
         * The validator's mErrorCounter at the moment of throwing, after its increment.
         */
        public final int mErrorCounter;

        public InvalidManifestRefreshOperationException(@Nonnull final String msg,
                                                        @Nonnull final String errorCode,
                                                        final int errorCounter,
                                                        final boolean isFatal,
                                                        final URL url) {
            // The error category is always MALFORMED_MANIFEST regardless of the error code passed
            // in.
            super(ContentError.MALFORMED_MANIFEST, Preconditions.checkNotNull(msg, "msg"), null, null);
            Preconditions.checkNotNull(errorCode, "errorCode");
            mErrorType = errorCode;
            mErrorCounter = errorCounter;
            mIsFatal = isFatal;
        }

        public int getErrorCounter() {
            return mErrorCounter;
        }
    }

    /**
     * Reports a time gap between two consecutive periods; the gap is flagged as ERROR when it is
     * greater than the configured threshold, otherwise as WARN
     *
     * @param previousLastPeriod previous last Period information
     * @param currentLastPeriod current last Period information
     * @param streamIndexId current streamIndexId
     * @return current last Period information
     */
    @Nullable
    public final Period checkTimeGapAcrossPeriods(@Nullable Period previousLastPeriod,
            @Nullable Period currentLastPeriod,
            @Nonnull String streamIndexId) throws ContentException {
        // Skips the check on the first call of a chain, when there is no earlier period yet, and
        // when the two time ranges connect with no gap between them.
        if (previousLastPeriod != null && currentLastPeriod != null
                && !previousLastPeriod.mTimeRangeInNanos.isConnected(currentLastPeriod.mTimeRangeInNanos)) {
            // The difference is taken in the units of mTimeRangeInNanos; a current period that
            // starts before the previous one ends gives a negative delta and so falls to WARN.
            final long timeDeltaMillis =
                    currentLastPeriod.mTimeRangeInNanos.lowerEndpoint()
                            - previousLastPeriod.mTimeRangeInNanos.upperEndpoint();
            // The threshold is converted from milliseconds to nanoseconds first: with the default
            // 100 ms, a delta of 50,000,000 gives WARN and a delta of 200,000,000 gives ERROR.
            final ErrorLevel level = (timeDeltaMillis > TimeUnit.MILLISECONDS.toNanos(mConfig.mGapBetweenPeriodsThresholdInMillis.getValue()))
                    ? ErrorLevel.ERROR
                    : ErrorLevel.WARN;
            final String msg = String.format(Locale.US,
                    "streamIndex: %s, last id: %s, current id: %s, last range: %s, current range: %s, delta: %d",
                    streamIndexId,
                    previousLastPeriod.mId,
                    currentLastPeriod.mId,
                    previousLastPeriod.mTimeRangeInNanos,
                    currentLastPeriod.mTimeRangeInNanos, timeDeltaMillis);
            // The detailed message is reported before throwInvalidOperationException, so it is
            // sent even for a WARN gap that is only logged.
            reportQoSError("INVALID_MANIFEST_REFRESH_DETAILS", msg);
            mREX.report(AloysiusReportingExtensions.REXType.InvalidManifestRefreshDetails, msg);
            throwInvalidOperationException(String.format(Locale.US, "there is a time gap between periods on the current manifest, %s", msg),
                    createErrorType("PERIOD_GAP", streamIndexId),
                    level);
        }
        // Returned so that callers can feed it back in as previousLastPeriod for the next pair;
        // this line is reached only when no exception is thrown.
        return currentLastPeriod;
    }

    /** Returns the ids of the specified periods. */
    @Nonnull
    public static List<String> getPeriodIds(@Nonnull final List<Period> periods) {
        // Keeps the periods' order, so the joined ids in error messages read in manifest order; an
        // empty input gives an empty list.
        final List<String> periodIds = new LinkedList<String>();
        if (periods != null) {
            for (Period p : periods) {
                periodIds.add(p.mId);
            }
        }
        return periodIds;
    }

    /** Returns the periods in the specified StreamIndex. */
    @Nonnull
    public static List<Period> getPeriods(@Nonnull final StreamIndex streamIndex) {
        // Indexes that do not track periods count as having none, which sends the stale check to
        // its early return and the per-stream check to its no-intersection branch.
        if (!(streamIndex instanceof PeriodAwareStreamIndex)) {
            return new LinkedList<Period>();
        }
        return ((PeriodAwareStreamIndex)streamIndex).getPeriodView().mPeriods;
    }

    /**
     * Runs up to two stages on each refresh: structural validation of every stream, then stale and
     * near-stale detection on the video stream, each behind its own config switch.
     */
    public void validate(@Nonnull final Manifest previousManifest,
                         @Nonnull final Manifest refreshedManifest,
                         @Nonnull ContentUrl selectedContentUrl) throws ContentException {
        if (mConfig.mManifestValidationEnabled.getValue()) {
            // Only streams present in the previous manifest are checked, so streams that appear
            // for the first time in the refreshed manifest are not compared.
            for (final StreamIndex previousStreamIndex : previousManifest.getStreams()) {
                try {
                    if (previousStreamIndex.isVideo()) {
                        // Video is compared against the refreshed manifest's single video stream,
                        // whatever its position.
                        validate(previousStreamIndex, refreshedManifest.getVideoStream());
                    } else if (previousStreamIndex.isAudio()) {
                        // Audio is matched by both fourCC and language, so a track whose codec or
                        // language changed counts as missing.
                        final StreamIndex correspondingAudio =
                                refreshedManifest.getAudioStream(previousStreamIndex.getFourCC(), previousStreamIndex.getLanguage());
                        if (correspondingAudio != null) {
                            validate(previousStreamIndex, correspondingAudio);
                        } else {
                            // Thrown at ERROR, so it is caught just below like any other
                            // validation failure.
                            throwInvalidOperationException(String.format(Locale.US, "audio streamIndex is missing, fourCC: %s, language: %s",
                                    previousStreamIndex.getFourCC(),
                                    previousStreamIndex.getLanguage()),
                                    "MISSING_AUDIO_STREAM", ErrorLevel.ERROR);
                        }
                    } // other stream types are not validated
                } catch (InvalidManifestRefreshOperationException ex) {
                    // With throwing disabled, the failure of one stream is already logged and
                    // reported, and the loop goes on to the next stream; with it enabled, the
                    // first failure ends the whole call, skipping the counter reset and stale
                    // detection.
                    if (mConfig.mThrowException.getValue()) {
                        throw ex;
                    }
                }
            }
            // all is good, reset count
            mErrorCounter = 0;
        }

        // do stale manifest detection
        if (mConfig.mStaleManifestdetectionEnabled.getValue()) {
            // Stale detection looks only at video; audio freshness is not checked.
            final StreamIndex previousVideoIndex = previousManifest.getVideoStream();
            final StreamIndex currentVideoIndex = refreshedManifest.getVideoStream();
            // Both pivots are fixed for every metric and event in this stage.
            final ContentSessionType contentSessionType = ContentSessionType.STREAMING;
            final ContentTypePivot contentTypePivot = ContentTypePivot.LIVE;

            final List<Period> previousPeriods = getPeriods(previousVideoIndex);
            final List<Period> currentPeriods = getPeriods(currentVideoIndex);
            // This early return also skips the near-stale window, so refreshes without periods
            // leave the watchdog untouched.
            if (previousPeriods.size() == 0 || currentPeriods.size() == 0) {
                // no need to check for stale manifest if there is no periods in the video stream index
                return;
            }

            // Only the last period of each manifest matters here, because a live manifest grows at
            // its end.
            final Period previousLastPeriod = previousPeriods.get(previousPeriods.size() - 1);
            final Period currentLastPeriod = currentPeriods.get(currentPeriods.size() - 1);
            DLog.logf("previous period : current period  %d : %d", previousLastPeriod.mIndexRange.upperEndpoint(),
                    currentLastPeriod.mIndexRange.upperEndpoint());
            // Counts how many fragment indexes the last period gained; for example upper endpoints
            // 120 then 125 give 5, 120 then 120 give 0, and 120 then 118 give -2.
            final long newFragments = currentLastPeriod.mIndexRange.upperEndpoint().longValue() - previousLastPeriod.mIndexRange.upperEndpoint().longValue();
            // A refresh is stale only when the last period has the same id and did not grow; a new
            // last period is never stale, even if it has fewer fragments.
            if (previousLastPeriod.mId.equals(currentLastPeriod.mId) && newFragments <= 0) {
                // Started only by the first stale refresh of a run, so later stale refreshes
                // measure time since that first one; on the first it reads about zero.
                if (!mStopwatch.isRunning()) {
                    mStopwatch.start();
                }

                ++mConsecutiveStaleManifestCount;

                final long elapsedNanos = mStopwatch.elapsed(TimeUnit.NANOSECONDS);
                final long timeElapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanos);
                final String prefixString = String.format(Locale.US,
                        "Stale manifest sequence, count:%d, timeElapsedMillis: %d, PeriodId: %s, Prev: %s, Current: %s, numNewFragments %d",
                        mConsecutiveStaleManifestCount,
                        timeElapsedMillis,
                        currentLastPeriod.mId,
                        previousLastPeriod.mIndexRange,
                        currentLastPeriod.mIndexRange,
                        newFragments);
                DLog.logf(prefixString);

                // Zero new fragments means the same manifest came back (Stale); a negative count
                // means an older one was served (Negative).
                final LiveManifestStatus type = newFragments < 0 ? LiveManifestStatus.Negative : LiveManifestStatus.Stale;

                // report playback error and throw content exception
                if (mPlaybackEventReporter != null) {
                    final String errorCode = type.mStatusDescription;
                    final String errorMsg = String.format(Locale.US, "Number of new fragments is %d", newFragments);
                    mPlaybackEventReporter.reportError(errorCode, prefixString, errorMsg, mVideoSpecification.mTitleId, false);
                }

                // a negative fragment count means an older manifest, otherwise the same manifest was served again
                final boolean isOldManifest = newFragments < 0;
                // Three counters are sent: by content type, by cdnName and origin of the selected
                // URL, and by title id as well, the last gated by the reporter's secondary-metrics
                // flag.
                mPlaybackPmetMetricReporter.reportCounterWithContentTypePivot(isOldManifest
                                ? EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST
                                : EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST,
                        ImmutableList.of(), contentTypePivot);
                mPlaybackPmetMetricReporter.reportCounterWithCdnOriginPivots(isOldManifest
                                ? EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST_CDN_ORIGIN
                                : EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST_CDN_ORIGIN,
                        ImmutableList.of(), contentTypePivot,
                        selectedContentUrl.cdnName,
                        selectedContentUrl.origin);
                mPlaybackPmetMetricReporter.reportCounterWithTitleIdCdnOriginPivots(
                        mPlaybackPmetMetricReporter.mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled,
                        isOldManifest
                                ? EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST_TITLEID_CDN_ORIGIN
                                : EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST_TITLEID_CDN_ORIGIN,
                        ImmutableList.of(), contentTypePivot,
                        selectedContentUrl.cdnName,
                        selectedContentUrl.origin,
                        mVideoSpecification.mTitleId);

                // The same exception object is attached to the posted event and then thrown, so
                // listeners and the caller see identical details.
                ContentException exception = new ContentException(ContentException.ContentError.LIVE_STALE_MANIFEST,
                        prefixString,
                        null,
                        null);

                // generate contentStaleManifestEvent
                final StaleManifestErrorEvent staleManifestErrorEvent =
                        new StaleManifestErrorEvent(new PlayableContent(mVideoSpecification.mTitleId,
                                mVideoSpecification.isTrailer(),
                                mVideoSpecification.isRapidRecapRequest(),
                                Optional.absent()),
                                contentSessionType, exception, mConsecutiveStaleManifestCount, elapsedNanos, type);
                // Posted before the throw so that listeners are told even though the caller's flow
                // is interrupted.
                mContentManagementEventBus.postEvent(staleManifestErrorEvent);

                // Throwing here skips the near-stale block, so stale refreshes add no samples to
                // the growth window and leave the watchdog stopwatch running.
                throw exception;
            } else {
                // A single non-stale refresh ends the stale run: the stopwatch is stopped and
                // zeroed and the count cleared, so the next stale refresh starts again from one.
                mStopwatch.reset();
                mConsecutiveStaleManifestCount = 0;
            }

            if (mConfig.mNearStaleManifestDetectionEnabled.getValue()) {
                final NearStaleManifestWatchDog watchDog = mNearStaleManifestWatchDog;
                // The watchdog keeps the latest pair of last periods and the serving cdnName and
                // origin for the messages and metrics below.
                watchDog.mCurrentPeriod = Preconditions.checkNotNull(currentLastPeriod, "currentLastPeriod");
                watchDog.mPreviousPeriod = Preconditions.checkNotNull(previousLastPeriod, "previousLastPeriod");
                watchDog.mCdn = selectedContentUrl.cdnName;
                watchDog.mOrigin = selectedContentUrl.origin;

                // Time since the watchdog stopwatch was last restarted at the end of this block,
                // which is the wall time between this non-stale refresh and the previous one.
                final long elapsedMillis = watchDog.mStopwatch.elapsed(TimeUnit.MILLISECONDS);
                // Content time added at the live edge, each end converted to milliseconds first;
                // for example ends of 60,000 ms and 62,000 ms give 2,000.
                final long gainedMillis = TimeUnit.NANOSECONDS.toMillis(currentLastPeriod.mTimeRangeInNanos.upperEndpoint())
                        - TimeUnit.NANOSECONDS.toMillis(previousLastPeriod.mTimeRangeInNanos.upperEndpoint());

                final GrowthCalculatorOnDurationBasedSlidingWindow growthCalculator =
                        watchDog.mGrowthCalculatorOnDurationBasedSlidingWindow;
                // drop the oldest samples while the window is full
                while (growthCalculator.mTotalElapsedTime >= growthCalculator.mMaxWindowDuration
                        && !growthCalculator.mElapsedDurations.isEmpty()) {
                    // Evicts the oldest elapsed and gained samples together so the two deques stay
                    // paired; eviction runs only while the window is already full, before the new
                    // sample is added.
                    growthCalculator.mTotalElapsedTime -= growthCalculator.mElapsedDurations.removeFirst();
                    growthCalculator.mTotalGainedTime -= growthCalculator.mGainedDurations.removeFirst();
                }
                // For example, with a 10,000 ms window and samples of 2,000 ms elapsed each, the
                // fifth sample fills the window; on the sixth call one sample is evicted (8,000)
                // and the new one brings it back to 10,000.
                growthCalculator.mElapsedDurations.addLast(elapsedMillis);
                growthCalculator.mTotalElapsedTime += elapsedMillis;
                growthCalculator.mGainedDurations.addLast(gainedMillis);
                growthCalculator.mTotalGainedTime += gainedMillis;
                // the growth is only computed once the window is full
                if (growthCalculator.mTotalElapsedTime >= growthCalculator.mMaxWindowDuration) {
                    // For example, 9,000 ms gained over 10,000 ms elapsed gives a rate of 0.9 and
                    // a net gain of -1,000, meaning the manifest fell 1 s behind wall time in the
                    // window.
                    growthCalculator.mGrowthRate = (double) growthCalculator.mTotalGainedTime / growthCalculator.mTotalElapsedTime;
                    growthCalculator.mNetGain = growthCalculator.mTotalGainedTime - growthCalculator.mTotalElapsedTime;
                } else {
                    // Until the window has filled, the rate and net gain stay at zero rather than
                    // being computed from a few early samples.
                    growthCalculator.mGrowthRate = 0.0;
                    growthCalculator.mNetGain = 0L;
                }

                // Only positive gains are reported as timers; zero or negative gains add to the
                // window but send no FRAGMENT_GAINED metric.
                if (gainedMillis > 0) {
                    watchDog.mPlaybackPmetMetricReporter.reportTimerMetric(PlaybackPmetMetric.FRAGMENT_GAINED,
                            null, gainedMillis, contentTypePivot, watchDog.mCdn, watchDog.mOrigin,
                            watchDog.mVideoSpecification.mTitleId);
                }

                // The decision below uses getCurrentGrowthFactor, not mGrowthRate directly.
                final double currentGrowthFactor = growthCalculator.getCurrentGrowthFactor();
                final String growthMsg = String.format(Locale.US,
                        "manifest-growth current_period_id : %s, previous_period_id : %s, growth_rate : %f, gained_time_millis: %d, elapsed_time_millis in the window: %d, accumulated_fragments_in_millis in the window : %d window_size : %d ",
                        watchDog.mCurrentPeriod.mId,
                        watchDog.mPreviousPeriod.mId,
                        currentGrowthFactor,
                        growthCalculator.mNetGain,
                        growthCalculator.mTotalElapsedTime,
                        growthCalculator.mTotalGainedTime,
                        growthCalculator.mMaxWindowDuration);
                // Slow means a factor above zero yet below the watchdog threshold; for example 0.9
                // against 0.95 is slow, while a factor of 0 or one at or above the threshold is
                // only logged.
                if (!(currentGrowthFactor <= 0.0) && !(currentGrowthFactor >= watchDog.mSlowManifestThreshold)) {
                    final PlaybackPmetMetricReporter reporter = watchDog.mPlaybackPmetMetricReporter;
                    // The same three pivots as the stale counters, under the slow-manifest metric
                    // names.
                    reporter.reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST,
                            ImmutableList.of(), contentTypePivot);
                    reporter.reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST_CDN_ORIGIN,
                            ImmutableList.of(), contentTypePivot, watchDog.mCdn, watchDog.mOrigin);
                    reporter.reportCounterWithTitleIdCdnOriginPivots(reporter.mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled,
                            EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST_TITLEID_CDN_ORIGIN,
                            ImmutableList.of(), contentTypePivot, watchDog.mCdn, watchDog.mOrigin,
                            watchDog.mVideoSpecification.mTitleId);
                    if (watchDog.mPlaybackEventReporter != null) {
                        watchDog.mPlaybackEventReporter.reportError("SlowManifest", growthMsg, null,
                                watchDog.mVideoSpecification.mTitleId, false);
                    }
                    // The event is posted only when the retriable-error flag given to the watchdog
                    // at construction was set; unlike a stale refresh, nothing is thrown here.
                    if (watchDog.mShouldReportRetriableManifestErrorToAloysius) {
                        watchDog.mEventBus.postEvent(new SlowManifestErrorEvent(
                                new PlayableContent(watchDog.mVideoSpecification.mTitleId,
                                        watchDog.mVideoSpecification.isTrailer(),
                                        watchDog.mVideoSpecification.isRapidRecapRequest(),
                                        Optional.absent()),
                                contentSessionType,
                                new ContentException(ContentException.ContentError.LIVE_SLOW_MANIFEST, growthMsg, null, null)));
                    }
                } else {
                    DLog.logf(growthMsg);
                }
                // Restarted after every non-stale refresh, slow or not, so the next call's
                // elapsedMillis covers exactly the gap between refreshes.
                watchDog.mStopwatch.reset();
                watchDog.mStopwatch.start();
            }
        }
    }

    /**
     * Checks for the following rules,
     * -- all periods from the previous manifest are present in the refreshed version
     * -- start time are matching for all the periods in the refreshed version
     * -- end time are matching for the last period in the refreshed version,
     *    the end time of the refreshed version can beyond the previous end,
     *    but the refreshed manifest should always guarantee that it contains all previous periods
     */
    public final void validate(@Nonnull final StreamIndex previousVideoIndex,
                               @Nonnull final StreamIndex refreshedVideoIndex) throws ContentException{
        // The id names the stream in messages and error types: the type name for video, and
        // "type-language-fourCC" for audio so that several audio tracks stay distinct.
        String streamIndexId = null;
        if (previousVideoIndex.isVideo()) {
            streamIndexId = previousVideoIndex.getType().name();
        } else {
            // it is an audio stream index
            streamIndexId = String.format(Locale.US, "%s-%s-%s", previousVideoIndex.getType(),
                    previousVideoIndex.getLanguage(),
                    previousVideoIndex.getFourCC());
        }

        Pair<Integer, Integer> commonPeriodIndexInfo = null;

        final List<Period> previousPeriods = getPeriods(previousVideoIndex);
        final List<Period> refreshedPeriods = getPeriods(refreshedVideoIndex);

        // Finds the earliest previous period whose id appears anywhere in the refreshed list; for
        // example previous [a,b,c] and refreshed [b,c,d] give (1,0), since a was dropped from the
        // front.
        outter:
        for (int i =0; i < previousPeriods.size(); ++i) {
            for (int j = 0; j < refreshedPeriods.size(); ++j) {
                if (previousPeriods.get(i).mId.equals(refreshedPeriods.get(j).mId)) {
                    commonPeriodIndexInfo = new Pair<Integer, Integer>(i, j);
                    break outter;
                }
            }
        }
        // When either list is empty, including for streams that are not period-aware, the else
        // branch is taken and ERROR is raised.
        if (commonPeriodIndexInfo == null) {
            // there is no intersection
            if (!previousPeriods.isEmpty() && !refreshedPeriods.isEmpty()
                    && (refreshedPeriods.get(0).mTimeRangeInNanos.lowerEndpoint() >= previousPeriods.get(0).mTimeRangeInNanos.lowerEndpoint())) {
                // Both manifests have periods but none in common while the refreshed one does not
                // start earlier, so the content was replaced; this is the only FATAL finding.
                throwInvalidOperationException(String.format(Locale.US, "no intersection across manifests, streamIndexId: %s, previous periods: %s, current periods: %s",
                        streamIndexId,
                        Joiner.on(",").join(getPeriodIds(previousPeriods)).toString(),
                        Joiner.on(",").join(getPeriodIds(refreshedPeriods)).toString()),
                        createErrorType("NO_INTERSECTION", streamIndexId),
                        ErrorLevel.FATAL);
            } else {
                // current manifest got periods before the previous manifest — an actual stale manifest scenario
                throwInvalidOperationException(String.format(Locale.US, "no intersection across manifests but current start period is before than previous start period (manifest stale), "
                                + "streamIndexId: %s, previous periods: %s, current periods: %s",
                                streamIndexId,
                                Joiner.on(",").join(getPeriodIds(previousPeriods)).toString(),
                                Joiner.on(",").join(getPeriodIds(refreshedPeriods)).toString()),
                                createErrorType("NO_INTERSECTION_STALE_MANIFEST", streamIndexId),
                                ErrorLevel.ERROR);
            }

        } else {

            // Both walks start at the common period and move in lockstep; periods before it in
            // either list are ignored.
            final Iterator<Period> prevIterator = previousPeriods.subList(commonPeriodIndexInfo.first, previousPeriods.size()).iterator();
            final Iterator<Period> refreshedIterator = refreshedPeriods.subList(commonPeriodIndexInfo.second, refreshedPeriods.size()).iterator();
            // to keep track of the previous current Period.
            Period lastRefreshedPeriod = null;

            // start checking the periods one by one
            boolean isFirstPeriod = true;
            // Every previous period from the common one onward must appear, in the same order, in
            // the refreshed list; an ERROR or FATAL finding throws and ends the walk for this
            // stream, while a WARN lets it go on.
            while (prevIterator.hasNext()) {
                final Period prevPeriod = prevIterator.next();
                // The refreshed list ran out first, meaning it dropped periods at its end.
                if (!refreshedIterator.hasNext()) {
                    throwInvalidOperationException(String.format(Locale.US,
                            "current manifest has less periods than the previous one, streamIndexId: %s, missing period: %s, previous periods: %s, "
                                    + "current periods: %s",
                            streamIndexId,
                            prevPeriod.mId,
                            Joiner.on(",").join(getPeriodIds(previousPeriods)).toString(),
                            Joiner.on(",").join(getPeriodIds(refreshedPeriods)).toString()),
                            createErrorType("CURRENT_HAS_LESS_PERIODS", streamIndexId),
                            ErrorLevel.ERROR);
                }

                final Period refreshedPeriod = refreshedIterator.next();
                // do sanity check that they are matching
                if (!prevPeriod.mId.equals(refreshedPeriod.mId)) {
                    // Ids at the same offset from the common period must match; a mismatch means a
                    // period was removed or reordered.
                    throwInvalidOperationException(String.format(Locale.US, "missing period on the refreshed version, streamIndexId: %s, previous period: %s", streamIndexId, prevPeriod.mId), createErrorType("CURRENT_MISSING_PERIOD", streamIndexId), ErrorLevel.ERROR);
                }

                // check for first and last period time info
                if (isFirstPeriod) {
                    // only warn when the refreshed first period starts before the previous one
                    if (prevPeriod.mIndexRange.lowerEndpoint().intValue() > refreshedPeriod.mIndexRange.lowerEndpoint().intValue()) {
                        // The first common period may be trimmed at its start in the refreshed
                        // manifest; only a refreshed start index lower than the previous one is
                        // flagged, and only as WARN.
                        throwInvalidOperationException(String.format(Locale.US, "current first period starts before than the previous period, streamIndexId: %s, periodId: %s, previous index: %d, current index: %d",
                                streamIndexId,
                                prevPeriod.mId,
                                prevPeriod.mIndexRange.lowerEndpoint(), refreshedPeriod.mIndexRange.lowerEndpoint()),
                                createErrorType("CURRENT_FIRST_PERIOD_STARTS_AFTER_PREVIOUS", streamIndexId),
                                ErrorLevel.WARN);
                    }
                } else {
                    // Later periods must start at exactly the same index, but a mismatch is still
                    // only a WARN.
                    if (!prevPeriod.mIndexRange.lowerEndpoint().equals(refreshedPeriod.mIndexRange.lowerEndpoint())) {
                        throwInvalidOperationException(String.format(Locale.US, "manifests have different start indexes, streamIndexId: %s, periodId: %s, previous index: %d, current index: %d", streamIndexId, prevPeriod.mId,
                                prevPeriod.mIndexRange.lowerEndpoint(), refreshedPeriod.mIndexRange.lowerEndpoint()),
                                createErrorType("PERIOD_START_TIME_MISMATCH", streamIndexId), ErrorLevel.WARN);
                    }
                }

                if (!prevIterator.hasNext()) {
                    // The last previous period is still growing, so the refreshed end may be later
                    // but not earlier; for example previous [200..260] and refreshed [200..275]
                    // pass, while [200..250] is an ERROR.
                    if (prevPeriod.mIndexRange.upperEndpoint().intValue() > refreshedPeriod.mIndexRange.upperEndpoint().intValue()) {
                        throwInvalidOperationException(
                                String.format(Locale.US, "previous last period ends after than the current period, streamIndexId: %s, periodId: %s, previous index: %d, current index: %d", streamIndexId, prevPeriod.mId, prevPeriod.mIndexRange.upperEndpoint(), refreshedPeriod.mIndexRange.upperEndpoint()),
                                createErrorType("CURRENT_LAST_PERIOD_ENDS_BEFORE_PREVIOUS", streamIndexId), ErrorLevel.ERROR);
                    }
                } else {

                    // Periods before the last are complete, so their end indexes must match
                    // exactly.
                    if (!prevPeriod.mIndexRange.upperEndpoint().equals(refreshedPeriod.mIndexRange.upperEndpoint())) {
                        throwInvalidOperationException(String.format(Locale.US, "manifests have different end indexes, streamIndexId: %s, periodId: %s, previous index: %d, current index: %d",
                                streamIndexId, prevPeriod.mId, prevPeriod.mIndexRange.upperEndpoint(), refreshedPeriod.mIndexRange.upperEndpoint()),
                                createErrorType("PERIOD_END_TIME_MISMATCH", streamIndexId), ErrorLevel.ERROR);
                    }
                }

                // check for time gap across the Periods
                lastRefreshedPeriod = checkTimeGapAcrossPeriods(lastRefreshedPeriod, refreshedPeriod, streamIndexId);
                // Cleared after the first pair, so every later pair uses the strict start-index
                // check.
                isFirstPeriod = false;
            }
            while (refreshedIterator.hasNext()) {
                // check for time gaps across the periods added by the refreshed manifest
                final Period refreshedPeriod = refreshedIterator.next();
                // Periods added by the refresh are not compared with anything, but they must still
                // follow the previous period without a gap above the threshold.
                lastRefreshedPeriod = checkTimeGapAcrossPeriods(lastRefreshedPeriod, refreshedPeriod, streamIndexId);
            }
        }
    }

    /**
     * Severity given to throwInvalidOperationException: WARN logs only, ERROR reports and throws a
     * non-fatal exception, FATAL reports and throws one marked fatal.
     */
    public enum ErrorLevel {
        WARN,
        ERROR,
        FATAL;
    }

    /**
     * Configuration values with their keys and defaults; every field is read through getValue each
     * time it is used, so lookups are never cached here.
     */
    public static class RefreshableManifestValidatorConfig extends MediaConfigBase {
        @Nonnull
        public final ConfigurationValue<Boolean> mManifestValidationEnabled =
                newBooleanConfigValue("playback.refreshablemanifest.validations.enabled", true);
        @Nonnull
        public final ConfigurationValue<Boolean> mStaleManifestdetectionEnabled =
                newBooleanConfigValue("playback.refreshablemanifest.staleManifestdetection.enabled", true);
        /**
         * Read only through getManifestReDownloadFactor; default 0.9.
         */
        @Nonnull
        public final ConfigurationValue<Float> mAggressiveManifestReDownloadFactor =
                newFloatConfigValue("playback.refreshablemanifest.staleManifest.redownload.factor", 0.9f);
        // when enabled, validation errors are rethrown to the caller
        @Nonnull
        public final ConfigurationValue<Boolean> mThrowException =
                newBooleanConfigValue("playback.refreshablemanifest.validations.throw_exception", false);
        // The time in milli second, if time gap between period is more than this value, mark it as ERROR, otherwise, WARN.
        @Nonnull
        public final ConfigurationValue<Long> mGapBetweenPeriodsThresholdInMillis =
                newLongConfigValue("playback.refreshablemanifest.validations.gapBetweenPeriodsThresholdInMillis", 100L);
        /**
         * Default true; read outside the code shown here.
         */
        @Nonnull
        public final ConfigurationValue<Boolean> mManifestFragmentContiguityValidationEnabled =
                newBooleanConfigValue("playback.refreshablemanifest.fragmentcontinuityvalidation.enabled", true);
        @Nonnull
        public final ConfigurationValue<Boolean> mIsPeriodViewDebugLogsEnabled =
                newBooleanConfigValue("playback.isPeriodViewDebugLogsEnabled", true);
        /**
         * Default 0.95; exposed through getSlowManifestThresholdFactor.
         */
        @Nonnull
        public final ConfigurationValue<Float> mSlowManifestThresholdFactor =
                newFloatConfigValue("playback.refreshablemanifest.slowManifest.decision.threshold", 0.95f);
        @Nonnull
        public final ConfigurationValue<Boolean> mNearStaleManifestDetectionEnabled =
                newBooleanConfigValue("playback.refreshablemanifest.nearStaleManifestdetection.enabled", true);
        /**
         * Given to the NearStaleManifestWatchDog when the validator is constructed, so a change
         * affects only validators built afterwards.
         */
        @Nonnull
        public final ConfigurationValue<Long> mWindowSizeInMillis =
                newLongConfigValue("playback.refreshablemanifest.validations.windowSizeInMillis", 10000L);
        @Nonnull
        public final ConfigurationValue<Boolean> mRestartOnStaleManifestEnabled =
                newBooleanConfigValue("playback.refreshablemanifest.restartOnStaleManifest.enabled", true);
        @Nonnull
        public final ConfigurationValue<Boolean> mCdnSwitchOnStaleManifestEnabled =
                newBooleanConfigValue("playback.refreshablemanifest.cdnSwitchOnStaleManifest.enabled", true);
        /**
         * Default 3; exposed through getMaxNumberOfConsecutiveStaleManifestPerCdn.
         */
        @Nonnull
        public final ConfigurationValue<Integer> mMaxNumberOfConsecutiveStaleManifestPerCdn =
                newIntConfigValue("playback.refreshablemanifest.maxNumberOfConsecutiveStaleManifestPerCdn", 3);

        public float getManifestReDownloadFactor() {
            return mAggressiveManifestReDownloadFactor.getValue();
        }

        public int getMaxNumberOfConsecutiveStaleManifestPerCdn() {
            return mMaxNumberOfConsecutiveStaleManifestPerCdn.getValue();
        }

        public float getSlowManifestThresholdFactor() {
            return mSlowManifestThresholdFactor.getValue();
        }

        /**
         * Private so that the only instance is the one held by InstanceHolder.
         */
        private RefreshableManifestValidatorConfig() {
        }

        public static final class InstanceHolder {
            /**
             * Created once, when InstanceHolder is first loaded, and shared by every validator.
             */
            public static final RefreshableManifestValidatorConfig INSTANCE =
                    new RefreshableManifestValidatorConfig();

            private InstanceHolder() {
            }
        }
    }
}
