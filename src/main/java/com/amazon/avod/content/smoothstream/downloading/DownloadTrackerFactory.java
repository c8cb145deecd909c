/*
 * Creates DownloadServiceDownloadTracker instances that all share one download service, fragment
 * validator, content store, exception and prioritization helpers, playback config and buffer pool,
 * while each tracker gets its own numeric handle. After constructing a tracker, the factory sets
 * its session context, controller and timeout, and picks its retry backoff by session type. Once
 * mIsTerminated is true, no more trackers can be made.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is a utility class used to build an @{link DownloadServiceDownloadTracker}. This class is a composite
 * object of the concrete classes which are needed to make a download tracker functional.
 *
 */
public class DownloadTrackerFactory {
    public final SmoothStreamingContentStore mContentStore;
    public final DownloadService mDownloadService;
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;
    /**
     * Handles start at 0, and getAndIncrement hands out 0, 1, 2 and so on atomically, so
     * concurrent calls never share a handle.
     */
    public final AtomicLong mDownloadHandle = new AtomicLong(0);
    /**
     * One validator is built in the constructor and given to every tracker.
     */
    public FragmentValidator mValidator;
    public final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    public final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    public SurgingResourcePool<GrowableBuffer> mBufferPool;
    /**
     * Checked at the start of newDownloadTracker, which fails with IllegalStateException whenever
     * it is true.
     */
    public boolean mIsTerminated;

    public DownloadTrackerFactory(final DownloadService downloadService,
                                  final Mp4FragmentParser fragmentParser,
                                  final SmoothStreamingPlaybackConfig playbackConfig,
                                  final SmoothStreamingContentStore contentStore,
                                  final SurgingResourcePool<GrowableBuffer> bufferPool) {
        mContentStore = contentStore;
        mDownloadService = downloadService;
        mPlaybackConfig = playbackConfig;
        mValidator = new FragmentValidator(fragmentParser, mPlaybackConfig);
        mExceptionUtils = new SmoothStreamingDownloadExceptionUtils();
        mPrioritizationUtils = new SmoothStreamingRequestPrioritizationUtils(mPlaybackConfig);
        mBufferPool = bufferPool;
        mIsTerminated = false;
    }

    /** Make a new @{link DownloadServiceDownloadTracker} based on given parameters */
    public DownloadServiceDownloadTracker newDownloadTracker(
            final ContentSessionContext context,
            final ConcurrentFragmentDownloader downloadController,
            final ScheduledExecutorService scheduledExecutorService,
            final long timeOutInNanos) {
        // the factory must not be used after it is terminated
        Preconditions.checkState(!mIsTerminated, "Call after object is terminated");

        // The shared dependencies go into the constructor, while per-call values are assigned to
        // the tracker's fields below.
        final DownloadServiceDownloadTracker tracker = new DownloadServiceDownloadTracker(
                mDownloadService,
                mValidator,
                mContentStore,
                mExceptionUtils,
                mPrioritizationUtils,
                mPlaybackConfig,
                scheduledExecutorService,
                mBufferPool,
                mDownloadHandle.getAndIncrement());
        tracker.mContext = context;
        tracker.mDownloadController = downloadController;
        // Whether the tracker consumes exact audio fragments depends on the config's answer for a
        // live or non-live stream.
        tracker.mShouldConsumeExactAudioFragment =
                mPlaybackConfig.shouldConsumeExactAudioFragment(context.mVideoSpec.isLiveStream());

        // Session types by ordinal: 0, 1 and 3 use the streaming backoff, 2, 4 and 5 the download backoff
        final ContentSessionType sessionType = context.mSessionType;
        final TimeSpan retryDelayBackoff;
        // Same ordinal grouping as the timeout selection in DownloadTaskFactory. Any other ordinal
        // throws IllegalStateException naming the session type.
        switch (sessionType.ordinal()) {
            case 0:
            case 1:
            case 3:
                // The streaming backoff comes from a config getter, while the download backoff
                // reads the config value directly.
                retryDelayBackoff = tracker.mPlaybackConfig.getStreamingRetryDelayBackoff();
                break;
            case 2:
            case 4:
            case 5:
                retryDelayBackoff = tracker.mPlaybackConfig.mDownloadRetryDelayBackoff.getValue();
                break;
            default:
                throw new IllegalStateException("Missing option for " + sessionType
                        + " in delay backoff switch statement.");
        }
        // The tracker is fully configured only once these last fields are set, just before it is
        // returned.
        tracker.mRetryDelayBackoff = retryDelayBackoff;
        tracker.mTimeOutInNanos = timeOutInNanos;
        return tracker;
    }
}
