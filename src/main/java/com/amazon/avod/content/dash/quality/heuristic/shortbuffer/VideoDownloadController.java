/*
 * Drives the video download queue for one stream under the short-buffer heuristics, tracking each
 * in-flight request in a shared list. submitDownloadRequests fills free slots by asking the
 * callbacks for missing fragments, choosing a timeout and a bitrate from buffer level, confidence
 * and drained bandwidth, and recording each started download. reportDownloadProgress updates those
 * records, samples first-byte latency and raises or resets confidence. reviewDownloadRequests
 * cancels records that can no longer finish in their allowed time at the current bandwidth.
 * Settings are read once from the short-buffer config singleton at construction.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsSharedInfo;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Video download controller for heuristics.
 */
@Deprecated
public class VideoDownloadController implements HeuristicsDownloadController {

    public final int mStreamIndex;
    public final HeuristicsCallbacks mCallbacks;
    /**
     * In-flight requests: submitDownloadRequests adds to it, reportDownloadProgress updates or
     * removes by download handle, and reviewDownloadRequests removes what it cancels; its size
     * bounds concurrency.
     */
    public final HeuristicsDownloadInfoList mHeuristicsDownloadInfoList =
            new HeuristicsDownloadInfoList();
    public final QualitySelector mQualitySelector;
    public final ConfidenceEvaluator mConfidenceEvaluator;
    public final BandwidthStats mBandwidthStats;
    public final HeuristicsSharedInfo mHeuristicsSharedInfo;

    public final int mNumberOfFutureFragmentToCheck;
    public final int mNumberOfConcurrentDownloadRequests;
    public final long mMinDownloadTimeoutNanos;
    public final long mMaxDownloadTimeoutNanos;
    public final long mDownloadReservedTimeNanos;
    public final float mFragmentSizeOverhead;
    public final int mUnReviewTimeForDownloadToStartMillis;
    public final long mDownloadTimeoutWhenNotPlayingNanos;

    /**
     * Receives one sample per request: the milliseconds from request start to the first progress
     * report that carries bytes.
     */
    public final IntRollingStatisticsAggregator mMillisecondLatencyAggregator;

    /**
     * Creates a video download controller.
     *
     * @param streamIndex Stream index to be associated for this download controller
     */
    public VideoDownloadController(int streamIndex,
                                   HeuristicsCallbacks callbacks,
                                   QualitySelector qualitySelector,
                                   BandwidthStats bandwidthStats,
                                   ConfidenceEvaluator confidenceEvaluator,
                                   HeuristicsSharedInfo heuristicsSharedInfo,
                                   IntRollingStatisticsAggregator millisecondLatencyAggregator) {
        // Every tuning value is copied here once, so config changes made after construction do not
        // reach this controller.
        ShortBufferHeuristicsConfig shortBufferHeuristicsConfig
                = ShortBufferHeuristicsConfig.SingletonHolder.INSTANCE;
        mStreamIndex = streamIndex;
        mCallbacks = callbacks;
        mQualitySelector = qualitySelector;
        mBandwidthStats = bandwidthStats;
        mConfidenceEvaluator = confidenceEvaluator;
        mHeuristicsSharedInfo = heuristicsSharedInfo;
        mNumberOfFutureFragmentToCheck = shortBufferHeuristicsConfig.getNumberOfFutureFragmentsToCheck();
        mNumberOfConcurrentDownloadRequests = shortBufferHeuristicsConfig.getVideoConcurrentDownloadRequests();
        mMinDownloadTimeoutNanos = shortBufferHeuristicsConfig.mMinVideoDownloadTimeout.getValue().mTimeNanoSeconds;
        mMaxDownloadTimeoutNanos = shortBufferHeuristicsConfig.mMaxVideoDownloadTimeout.getValue().mTimeNanoSeconds;
        mDownloadReservedTimeNanos = shortBufferHeuristicsConfig.mVideoDownloadReservedTime.getValue().mTimeNanoSeconds;
        mFragmentSizeOverhead = shortBufferHeuristicsConfig.getFragmentSizeOverhead();
        mUnReviewTimeForDownloadToStartMillis = (int)shortBufferHeuristicsConfig.mUnReviewTime.getValue().getTotalMilliseconds();
        mDownloadTimeoutWhenNotPlayingNanos = shortBufferHeuristicsConfig.mVideoDownloadTimeoutWhenNotPlaying.getValue().mTimeNanoSeconds;
        mMillisecondLatencyAggregator = millisecondLatencyAggregator;
    }

    @Override
    public void reportDownloadProgress(final long downloadHandle,
                                       final long downloadId,
                                       final long bytesDownloaded,
                                       final DownloadStatus status, final long fragmentSize) {
        // Partial progress updates the matching record; any other status ends the request and
        // drops its record.
        if (DownloadStatus.PartSuccess == status) {
            HeuristicsDownloadInfo heuristicsDownloadInfo = null;
            for (HeuristicsDownloadInfo downloadInfo : mHeuristicsDownloadInfoList.mHeuristicsDownloadInfoList) {
                if (downloadInfo.mDownloadHandle == downloadHandle) {
                    heuristicsDownloadInfo = downloadInfo;
                    break;
                }
            }
            if (heuristicsDownloadInfo != null) {
                // Both first-packet checks rely on the stored byte count still being 0, which is
                // why setBytesDownloaded comes last.
                if (heuristicsDownloadInfo.getBytesDownloaded() == 0 &&
                        fragmentSize > -1) {
                    //Adjust Request Size
                    int oldSize = heuristicsDownloadInfo.getSizeInBytes();
                    // A reported size of -1 or lower means unknown, so the estimate made at submit
                    // time is kept.
                    heuristicsDownloadInfo.setSizeInBytes((int) fragmentSize);
                    DLog.logf("Updated request size: " +
                                    "old value: %s | request %s",
                            oldSize,
                            heuristicsDownloadInfo);
                }

                if (heuristicsDownloadInfo.getBytesDownloaded() == 0 && bytesDownloaded > 0) {
                    // first packet ==> latency signal
                    long millisecondLatency = System.currentTimeMillis() - heuristicsDownloadInfo.mStartedTimeMillis;

                    // Zero, negative or int-overflowing latencies are not sampled.
                    if (millisecondLatency > 0 && millisecondLatency < Integer.MAX_VALUE) {
                        mMillisecondLatencyAggregator.addSample((int) millisecondLatency);
                    }
                }

                heuristicsDownloadInfo.setBytesDownloaded((int) bytesDownloaded);
            }
        } else {
            // The removed record is passed to the log; the remove call runs even when no record
            // has this handle.
            DLog.logf("Removed request: %s | Reason: %s | download handle: %s",
                    mHeuristicsDownloadInfoList.remove(downloadHandle),
                    status,
                    downloadHandle);
        }

        // Success raises confidence by one step, capped at the maximum, so a min 0.5, step 0.1,
        // max 1.0 reaches the top after five successes; statuses other than Success and Timeout
        // leave confidence unchanged.
        if (DownloadStatus.Success == status) {
            // Increase confidence by confidenceStep until it reaches the top, defined by maxConfidence
            mConfidenceEvaluator.mConfidence = Math.min(mConfidenceEvaluator.mMaxConfidence,
                    mConfidenceEvaluator.mConfidence + mConfidenceEvaluator.mConfidenceStep);
        } else if (DownloadStatus.Timeout == status) {
            // Reset confidence level to minConfidence
            mConfidenceEvaluator.mConfidence = mConfidenceEvaluator.mMinConfidence;
        }
    }

    @Override
    public void reviewDownloadRequests() {
        long currentTimeMillis = System.currentTimeMillis();

        // Cancellations are gathered first and applied after the loop, so the list is not changed
        // while it is being iterated.
        final List<HeuristicsDownloadInfo> heuristicsToCancel = new ArrayList<>();

        int currentBandwidthBps = mBandwidthStats.getAvgBandwidthBps();

        for (final HeuristicsDownloadInfo heuristicsDownloadInfo :
                mHeuristicsDownloadInfoList) {

            // With no bandwidth estimate nothing can be judged, so every request is left alone.
            if (currentBandwidthBps <= 0) {
                continue;
            }

            long timeAtRequest = heuristicsDownloadInfo.mStartedTimeMillis;
            long timeRequested = currentTimeMillis - timeAtRequest;
            if (timeRequested < mUnReviewTimeForDownloadToStartMillis) {
                // give the request some startup time and do not cancel just yet
                continue;
            }

            long timeAllowed = heuristicsDownloadInfo.getTimeAllowedMillis();
            // Goes negative once a request has overrun its allowed time, which makes the estimate
            // negative and always triggers a cancel.
            long timeLeft = timeAllowed - timeRequested;

            int bytesNotDownloaded = heuristicsDownloadInfo.getSizeInBytes() -
                    heuristicsDownloadInfo.getBytesDownloaded();

            // Example: 500000 B/s with 2000 ms left gives 1000000 bytes; if 1200000 bytes remain,
            // the request is cancelled.
            long estimatedBytesDownloadable = currentBandwidthBps * timeLeft / 1000;
            if (estimatedBytesDownloadable < bytesNotDownloaded) {
                heuristicsToCancel.add(heuristicsDownloadInfo);
            }
        }

        for (final HeuristicsDownloadInfo heuristicsToCancelInfo :
                heuristicsToCancel) {
            // Each cancel drops confidence to its minimum, so later bitrate choices in
            // submitDownloadRequests become more cautious.
            mConfidenceEvaluator.mConfidence = mConfidenceEvaluator.mMinConfidence;
            mCallbacks.cancelDownload(mStreamIndex,
                    heuristicsToCancelInfo.getFragmentIndex(),
                    heuristicsToCancelInfo.mDownloadHandle);
            mHeuristicsDownloadInfoList.remove(heuristicsToCancelInfo.mDownloadHandle);
            DLog.logf("Cancelled request: %s | bw Bps: %s", heuristicsToCancelInfo,
                    currentBandwidthBps);
        }
    }


    @Override
    public void submitDownloadRequests() {
        int futureFragmentIndexToCheck = 0;
        // Stops when the concurrency limit is reached or the configured number of future positions
        // has been checked, whichever comes first.
        while (mHeuristicsDownloadInfoList.mHeuristicsDownloadInfoList.size() < mNumberOfConcurrentDownloadRequests &&
                futureFragmentIndexToCheck < mNumberOfFutureFragmentToCheck) {
            int fragmentIndex = mCallbacks.missingFragment(
                    mStreamIndex, futureFragmentIndexToCheck);

            futureFragmentIndexToCheck++;

            // A negative index means no missing fragment at this position, so the search ends.
            if (fragmentIndex < 0) {
                break;
            }

            // A fragment already being downloaded is skipped; its position still counts toward the
            // check limit.
            if (mHeuristicsDownloadInfoList.contains(fragmentIndex)) {
                continue;
            }

            // Scaled by 100 into the nanosecond units the timeout bounds use; the timeout is
            // divided by 100 again when handed to startDownload.
            long bufferedDurationNanos = mCallbacks.bufferedDuration(mStreamIndex) * 100L;
            // The timeout is the buffered time minus a reserve, clamped to the min and max; e.g.
            // 10 s buffered, 2 s reserved, 1 s min, 6 s max gives 8 s, capped to 6 s.
            long timeout = Math.max(bufferedDurationNanos - mDownloadReservedTimeNanos,
                    mMinDownloadTimeoutNanos);
            timeout = Math.min(timeout, mMaxDownloadTimeoutNanos);

            // Outside playback, once a bandwidth estimate exists, the timeout is raised to at
            // least the not-playing timeout.
            if (HeuristicsPlaybackState.Playing != mHeuristicsSharedInfo.mPlaybackState &&
                mBandwidthStats.getAvgBandwidthBps() > 0) {
                timeout = Math.max(timeout, mDownloadTimeoutWhenNotPlayingNanos);
            }

            int bufferedDurationMillis = (int)(bufferedDurationNanos / 1_000_000L);

            // Estimate the usable bandwidth from confidence and the drain graphs
            float avgBandwidthBits = DataUnit.BYTES.toBits(mQualitySelector.mBandwidthMonitor.getAvgBandwidthBps());
            double avgBandwidthKbps = DataUnit.BITS.toKiloBits(avgBandwidthBits);
            // Confidence scales the average bandwidth in bits, so 0.8 of 4000000 bps gives 3200000
            // bps.
            long confidentBandwidthBps = (long) (mQualitySelector.mConfidenceEvaluator.getConfidence() * avgBandwidthBits);
            // The smaller ratio from the buffer-level and bandwidth graphs is applied, so
            // whichever signal is more pessimistic wins.
            double drainedRatio = Math.min(
                    mQualitySelector.mBufferDurationBandwidthDrainedGraph.project(bufferedDurationMillis),
                    mQualitySelector.mBandwidthBandwidthKbpsDrainedGraph.project(avgBandwidthKbps));
            if (mQualitySelector.mHeuristicsSharedInfo.mPlaybackState != HeuristicsPlaybackState.Playing) {
                drainedRatio = Math.max(drainedRatio,
                        mQualitySelector.mBandwidthAdjustRatioWhenNotPlayingGraph.project(avgBandwidthKbps));
            }
            long drainedBandwidthBps = (long) (confidentBandwidthBps * drainedRatio);
            // Falls back to the selector's default bandwidth when no estimate or a zero confidence
            // or ratio leaves nothing.
            if (drainedBandwidthBps == 0L) {
                drainedBandwidthBps = mQualitySelector.mDefaultBandwidthBitsPerSecond;
            }
            DLog.logf("final bandwidth drained bps: %s", drainedBandwidthBps);

            // Start from the lowest bitrate, then take the highest one below the drained bandwidth
            int qualityCount = mQualitySelector.mCallbacks.fragmentQualityCount(mQualitySelector.mStreamIndex,
                    fragmentIndex);
            // First pass finds the lowest-bitrate level as the floor, so a level is always chosen
            // even if none fits the bandwidth.
            int lowestBitrate = Integer.MAX_VALUE;
            int bitrateLevel = 0;
            for (int level = 0; level < qualityCount; level++) {
                int bitrate = mQualitySelector.mCallbacks.fragmentBitrate(mQualitySelector.mStreamIndex,
                        fragmentIndex, level);
                if (bitrate < lowestBitrate) {
                    bitrateLevel = level;
                    lowestBitrate = bitrate;
                }
            }
            int selectedBitrate = mQualitySelector.mCallbacks.fragmentBitrate(mQualitySelector.mStreamIndex,
                    fragmentIndex, bitrateLevel);
            for (int level = 0; level < qualityCount; level++) {
                int bitrate = mQualitySelector.mCallbacks.fragmentBitrate(mQualitySelector.mStreamIndex,
                        fragmentIndex, level);
                // Second pass takes the highest bitrate strictly below the drained bandwidth; e.g.
                // levels of 3000000, 800000 and 1500000 with 2000000 available pick 1500000.
                if (bitrate < drainedBandwidthBps && bitrate > selectedBitrate) {
                    bitrateLevel = level;
                    selectedBitrate = bitrate;
                }
            }

            int requestSize = (int) mCallbacks.fragmentSize(mStreamIndex,
                    fragmentIndex, bitrateLevel);
            // Compound assignment truncates after the float multiply, e.g. 1000000 bytes with
            // overhead 1.2 becomes 1200000.
            requestSize *= mFragmentSizeOverhead;

            long downloadHandle = mCallbacks.startDownload(mStreamIndex,
                    fragmentIndex, bitrateLevel, timeout / 100L,
                    mBandwidthStats.getAvgBandwidthBps(), FragmentType.DEFAULT);

            // A negative handle means the download did not start, so nothing is tracked and the
            // slot stays free.
            if (downloadHandle > -1L) {
                HeuristicsDownloadInfo heuristicsDownloadInfo = new HeuristicsDownloadInfo(
                        fragmentIndex,
                        downloadHandle,
                        requestSize,
                        System.currentTimeMillis(),
                        (int) new TimeSpan(timeout).getTotalMilliseconds());
                mHeuristicsDownloadInfoList.mHeuristicsDownloadInfoList.add(heuristicsDownloadInfo);

                DLog.logf("Requested to download: %s | front buffer: %s",
                        heuristicsDownloadInfo, bufferedDurationMillis);
            }
        }
    }
}
