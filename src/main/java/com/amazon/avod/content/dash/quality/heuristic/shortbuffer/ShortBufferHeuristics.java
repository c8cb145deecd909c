/*
 * Routes heuristics events to per-stream download controllers, one per stream index, which are
 * created when a stream handle is set. initialize must run before setStreamHandle, because
 * building a controller reads the manifest, callbacks and bandwidth stats that initialize stores.
 * Progress and buffer-state events are handled under one mutex. Each is passed to the matching
 * controller, or to every controller, which reviews and then submits download requests. pause,
 * resume and release only flip a running flag that turns those events into no-ops. Each video
 * controller shares one shared-info object, which carries the playback state, and one latency
 * aggregator whose statistics the getters report.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsSharedInfo;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class ShortBufferHeuristics implements Heuristics {

    public final DownloadConfig mDownloadConfig;
    public final HeuristicsPlaybackConfig mHeuristicsPlaybackConfig;
    public final QoeConfigInterface mQoeConfig;
    /**
     * Sized once, from the config's latency sample count read in the constructor; later config
     * changes don't resize this instance.
     */
    public final IntRollingStatisticsAggregator mMillisecondLatencyAggregator;

    /**
     * Handed to every quality selector and video controller built here; onPlaybackStateChange
     * writes its playback state under mMutex.
     */
    public final HeuristicsSharedInfo mHeuristicsSharedInfo = new HeuristicsSharedInfo();
    /**
     * Keyed by stream index; calling setStreamHandle again for the same index replaces the earlier
     * controller.
     */
    public final Map<Integer, HeuristicsDownloadController> mDownloadControllers = new ConcurrentHashMap<>();

    public HeuristicsCallbacks mCallbacks;
    public Manifest mManifest;
    public BandwidthStats mBandwidthStats;

    /**
     * Guarded by mMutex; false until initialize, and set false again by release or either pause
     * overload.
     */
    public boolean mIsRunning;
    public final String mSettingsId;
    public final Object mMutex = new Object();

    public ShortBufferHeuristics(final DownloadConfig downloadConfig,
                                 final HeuristicsPlaybackConfig heuristicsPlaybackConfig,
                                 final QoeConfigInterface qoeConfig,
                                 final String settingsId) {

        mHeuristicsPlaybackConfig = heuristicsPlaybackConfig;
        mDownloadConfig = downloadConfig;
        mQoeConfig = qoeConfig;
        mSettingsId = settingsId;

        mMillisecondLatencyAggregator =
                new IntRollingStatisticsAggregator(ShortBufferHeuristicsConfig.SingletonHolder.INSTANCE.getNumberOfLatencySamples());
    }

    @Override
    public HeuristicAlgorithm getAlgorithm() {
        return HeuristicAlgorithm.LEGACY_SBH;
    }

    @Override
    public float getVersionInfo() {
        return 1.0f;
    }

    @Override
    public void initialize(final HeuristicsCallbacks callbacks, final ContentSessionContext context) throws ContentException {
        synchronized (mMutex) {
            mCallbacks = callbacks;
            mManifest = context.mManifest;
            mBandwidthStats = context.mBandwidthStats;

            mIsRunning = true;
        }
    }

    @Override
    public void release() throws ContentException {
        synchronized (mMutex) {
            mIsRunning = false;
        }
    }

    @Override
    public void pause(final int streamIndex) throws ContentException {
        // The stream index is ignored, so pausing any one stream stops event handling for all
        // streams until a resume.
        synchronized (mMutex) {
            mIsRunning = false;
        }
    }

    @Override
    public void resume(final int streamIndex) throws ContentException {
        synchronized (mMutex) {
            mIsRunning = true;
        }
    }

    @Override
    public void pause() throws ContentException {
        synchronized (mMutex) {
            mIsRunning = false;
        }
    }

    @Override
    public void resume() throws ContentException {
        synchronized (mMutex) {
            mIsRunning = true;
        }
    }

    @Override
    public void onPlaybackStateChange(final HeuristicsPlaybackState playbackState) {
        synchronized (mMutex) {
            mHeuristicsSharedInfo.mPlaybackState = playbackState;
        }
    }

    @Override
    public void reportDownloadProgress(final int streamIndex,
                                       final int fragmentIndex,
                                       final long downloadedSizeBytes,
                                       final long downloadTimeMilliseconds,
                                       final long speedKbps,
                                       final DownloadStatus downloadStatus,
                                       final long fragmentDurationMilliseconds) throws ContentException {

        synchronized (mMutex) {
            // Events that arrive before initialize, or while paused or released, are dropped
            // rather than queued.
            if (!mIsRunning) {
                return;
            }

            HeuristicsDownloadController controller = mDownloadControllers.get(streamIndex);
            // Throws NullPointerException for an index with no controller, such as one whose
            // stream handle was never set or whose stream type hit the default branch.
            Preconditions.checkNotNull(controller, "invalid stream index");

            // Progress is recorded first, so the review and submission that follow see this
            // fragment's result.
            controller.reportDownloadProgress(downloadedSizeBytes,
                    downloadTimeMilliseconds,
                    speedKbps,
                    downloadStatus,
                    fragmentDurationMilliseconds);

            controller.reviewDownloadRequests();
            controller.submitDownloadRequests();
        }
    }

    @Override
    public void bufferStateChanged() throws ContentException {
        synchronized (mMutex) {
            if (!mIsRunning) {
                return;
            }

            // A buffer change is applied to every stream: each controller reviews and then
            // submits, in the map's iteration order.
            for (HeuristicsDownloadController controller : mDownloadControllers.values()) {
                controller.reviewDownloadRequests();
                controller.submitDownloadRequests();
            }
        }
    }

    @Override
    public void setStreamIndex(final int streamIndex, final int representationIndex) throws ContentException {
    }

    @Override
    public void setStreamHandle(final int streamIndex, final long streamHandle) throws ContentException {

        synchronized (mMutex) {
            // One evaluator per stream, passed to both the quality selector and the video
            // controller so they work from the same instance.
            ConfidenceEvaluator confidenceEvaluator = new ConfidenceEvaluator();
            HeuristicsDownloadController downloadController = null;

            // Needs mManifest from initialize (a null manifest throws here), and streamIndex must
            // be a valid position in the manifest's stream list.
            int streamTypeOrdinal = mManifest.getStreams().get(streamIndex).getType().ordinal();

            // Stream type ordinals 1 and 3 get a dummy controller, ordinal 2 gets the video controller.
            switch (streamTypeOrdinal) {
            case 1:
            case 3:
                downloadController = new DummyDownloadController(streamIndex, mCallbacks, mBandwidthStats);
                mDownloadControllers.put(streamIndex, downloadController);
                return;
            case 2:
                QualitySelector qualitySelector = new QualitySelector(streamIndex,
                        mBandwidthStats,
                        mCallbacks,
                        confidenceEvaluator,
                        mHeuristicsSharedInfo);

                downloadController = new VideoDownloadController(streamIndex,
                        mCallbacks,
                        qualitySelector,
                        mBandwidthStats,
                        confidenceEvaluator,
                        mHeuristicsSharedInfo,
                        mMillisecondLatencyAggregator);
                mDownloadControllers.put(streamIndex, downloadController);
                return;
            default:
                // Any other ordinal throws and no controller is stored, so later progress reports
                // for this index fail the null check.
                throw new UnsupportedOperationException("Please add logic for new stream type!");
            }
        }
    }

    @Override
    public ByteBuffer getState() throws ContentException {
        return null;
    }

    @Override
    public DownloadConfig getDownloadConfig() {
        return mDownloadConfig;
    }

    @Override
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mHeuristicsPlaybackConfig;
    }

    @Override
    public StreamBehavior getStreamBehavior() {
        return StreamBehavior.DEFAULT;
    }

    @Override
    public long getBandwidthPredictionErrorAvgBytesPerSecond() {
        // Copied to a local once, so the null check and the call use the same reference without
        // taking the mutex.
        BandwidthStats bandwidthStats = mBandwidthStats;
        return (bandwidthStats != null) ? bandwidthStats.getAvgBandwidthPredictionErrorBps() : 0;
    }

    @Override
    public long getBandwidthStandardDeviationBytesPerSecond() {
        BandwidthStats bandwidthStats = mBandwidthStats;
        return (bandwidthStats != null) ? bandwidthStats.getStdBandwidthBps() : 0;
    }

    @Override
    public long getBandwidthAverageBytesPerSecond() {
        synchronized (mMutex) {
            // Unlike the two getters above, this read is made under the mutex; it returns 0 before
            // initialize has run.
            return ((mBandwidthStats != null) ? mBandwidthStats.getAvgBandwidthBps() : 0);
        }
    }

    @Override
    public long getLatencyAverageMillis() {
        // The same aggregator instance is given to every video controller, and this reports its
        // average.
        return mMillisecondLatencyAggregator.getAverage();
    }

    @Override
    public long getLatencyStandardDeviationMillis() {
        return mMillisecondLatencyAggregator.getStandardDeviation();
    }

    @Override
    public QoeConfigInterface getQoeConfig() {
        return mQoeConfig;
    }

    @Override
    public String getSettingsId() {
        return mSettingsId;
    }
}
