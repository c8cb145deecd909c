/*
 * Keeps a bounded number of downloads in flight for one stream using a fixed timeout, for streams
 * that need no bitrate decisions. submitDownloadRequests asks the callbacks for missing fragments,
 * starts downloads and records each started one in the shared HeuristicsDownloadInfoList.
 * reportDownloadProgress removes an entry once its download stops being partial, which frees a
 * slot for the next submit call. Concurrency, look-ahead and timeout come from the audio/subtitle
 * settings of the ShortBufferHeuristicsConfig singleton, read once in the constructor.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.throughput.BandwidthStats;

@Deprecated
public class DummyDownloadController implements HeuristicsDownloadController {

    public final HeuristicsDownloadInfoList mHeuristicsDownloadInfoList;
    public final int mStreamIndex;
    public final HeuristicsCallbacks mCallbacks;
    public final BandwidthStats mBandwidthStats;
    public final ShortBufferHeuristicsConfig mConfig;
    public final int mConcurrentDownloadRequests;
    public final int mNumberOfFutureFragmentsToCheck;
    public final long mTimeoutNanos;

    public DummyDownloadController(final int streamIndex, final HeuristicsCallbacks callbacks, final BandwidthStats bandwidthMonitor) {
        final ShortBufferHeuristicsConfig config = ShortBufferHeuristicsConfig.SingletonHolder.INSTANCE;
        mHeuristicsDownloadInfoList = new HeuristicsDownloadInfoList();
        mStreamIndex = streamIndex;
        mCallbacks = callbacks;
        mBandwidthStats = bandwidthMonitor;
        mConfig = config;
        mConcurrentDownloadRequests = mConfig.getAudioSubtitleConcurrentDownloadRequests();
        mNumberOfFutureFragmentsToCheck = mConfig.getNumberOfFutureFragmentsToCheck();
        mTimeoutNanos = mConfig.mAudioSubtitleDownloadTimeout.getValue().mTimeNanoSeconds;
    }

    @Override
    public void reportDownloadProgress(final long handle,
                                       final long downloaded,
                                       final long totalSize,
                                       final DownloadStatus segmentDownloadStatus,
                                       final long latencyNs) {
        // Any status other than PartSuccess ends the tracked download; an unknown handle makes
        // remove return null, which is ignored.
        if (segmentDownloadStatus != DownloadStatus.PartSuccess) {
            mHeuristicsDownloadInfoList.remove(handle);
        }
    }

    @Override
    public void submitDownloadRequests() {
        int skipped = 0;
        // Stops when the in-flight count reaches the concurrency limit or after
        // mNumberOfFutureFragmentsToCheck look-ahead offsets have been probed, including offsets
        // that were skipped.
        while (mHeuristicsDownloadInfoList.mHeuristicsDownloadInfoList.size() < mConcurrentDownloadRequests && skipped < mNumberOfFutureFragmentsToCheck) {
            // skipped is the look-ahead offset and is incremented before any continue, so
            // already-tracked fragments still use up the look-ahead budget.
            final int missingFragment = mCallbacks.missingFragment(mStreamIndex, skipped++);
            // A negative result means no further missing fragment exists, so the loop ends.
            if (missingFragment < 0) {
                break;
            }
            if (mHeuristicsDownloadInfoList.contains(missingFragment)) {
                continue;
            }
            final long fragmentSize = mCallbacks.fragmentSize(mStreamIndex, missingFragment, 0);
            // The request timeout is one hundredth of the configured value; for example,
            // 2,000,000,000 ns gives 20,000,000 ns. The stored time allowed below uses the full
            // value, 2000 ms.
            final long timeout = mTimeoutNanos / 100;
            final long downloadRequestHandle = mCallbacks.startDownload(mStreamIndex, missingFragment, 0, timeout, mBandwidthStats.getAvgBandwidthBps(), FragmentType.DEFAULT);
            // A negative handle means the download was not started; nothing is tracked, so the
            // same fragment can be retried on a later call.
            if (downloadRequestHandle > -1) {
                // The narrowing cast wraps sizes above Integer.MAX_VALUE.
                final int sizeInBytes = (int) fragmentSize;
                final HeuristicsDownloadInfo downloadInfo = new HeuristicsDownloadInfo(missingFragment, downloadRequestHandle, sizeInBytes, System.currentTimeMillis(), (int) new TimeSpan(mTimeoutNanos).getTotalMilliseconds());
                mHeuristicsDownloadInfoList.mHeuristicsDownloadInfoList.add(downloadInfo);
            }
        }
    }

    /**
     * No review is done; the fixed timeout is the only limit on a download.
     */
    @Override
    public void reviewDownloadRequests() {

    }
}
