/*
 * Wraps one stream's reader state, size estimator and concurrent fragment downloader behind the
 * DownloadTask interface. Most queries pass straight through to one of those three objects. A
 * small state machine, guarded by the adapter's own lock, starts, pauses, resumes and shuts down
 * the downloader, and it pauses the downloader while the session restricts playback to buffered
 * content. requestFragment polls the stream state and sleeps on a private monitor between
 * attempts. An observer that the constructor registers on the stream state wakes those sleepers
 * whenever the state changes.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.ContentSizeEstimator;
import com.amazon.avod.content.smoothstream.streamstate.StreamReaderState;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateImpl;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateObserver;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

/**
 * Adapts the over all library concept @{link DownloadTask} to a single stream's state and downloader.
 */
public class DownloadTaskAdapter implements DownloadTask {
    /**
     * Upper bound on a single wait in requestFragment, so the loop rechecks isActive and the
     * stream state at least once per second even when no change notification arrives.
     */
    public static final TimeSpan MAX_WAIT_TIME = TimeSpan.fromSeconds(1.0);

    public final ContentSessionContext mContext;
    public final StreamIndex mStreamIndex;

    // injected objects
    public final ContentSizeEstimator mSizeEstimator;
    public final StreamReaderState mStreamState;
    public final ConcurrentFragmentDownloader mStreamDownloader;
    public final TimeSpan mMaxWaitTime = MAX_WAIT_TIME;

    public enum TaskState {
        NOT_STARTED,
        PAUSED,
        RUNNING,
        SHUTDOWN;
    }

    /**
     * Read and written only under the adapter's own lock. cancel moves any state to SHUTDOWN, and
     * start returns early only when the task is already RUNNING.
     */
    public TaskState mCurrentState = TaskState.NOT_STARTED;

    /**
     * Waiters in requestFragment and the stream-state observer synchronize on this object rather
     * than on the adapter, so a notification never competes for the lock used by start, cancel and
     * onContentContextChanged.
     */
    public final Object mMonitor = new Object();

    public DownloadTaskAdapter(final ContentSessionContext context,
                        final StreamIndex stream,
                        final ContentSizeEstimator sizeEstimator,
                        final StreamReaderState streamState,
                        final ConcurrentFragmentDownloader streamDownloader) {
        mContext = context;
        mStreamIndex = stream;
        mSizeEstimator = sizeEstimator;

        mStreamState = streamState;
        ((StreamStateImpl) mStreamState).registerObserver(mObserver);

        mStreamDownloader = streamDownloader;
    }

    @Override
    public StreamType getStreamType() {
        return mStreamIndex.getType();
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long startPositionNanos) {
        return mSizeEstimator.isFullyDownloadedFromNanos(startPositionNanos);
    }

    @Override
    public long getFirstAvailableTimeInNanos() {
        return mSizeEstimator.getFirstAvailableTimeInNanos();
    }

    @Override
    public long getLastAvailableTimeInNanos() {
        return mSizeEstimator.getLastAvailableTimeInNanos();
    }

    @Override
    public void notifyLivePointUpdated(final long livePointNanos) {
        mStreamState.notifyLivePointUpdated(livePointNanos);
    }

    @Override
    public boolean hasDownloadErrors() {
        return mStreamDownloader.hasDownloadErrors();
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mStreamDownloader.hasUpdatesForContentView();
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        // Reads the estimator's cached field directly, so the result is whatever size the
        // estimator last stored there.
        return mSizeEstimator.mCachedStreamSizeBytes;
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        return mSizeEstimator.getRemainingNeededSizeInBytes();
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long position) {
        // The buffered duration comes from the size estimator's own stream state, not from
        // mStreamState.
        return mSizeEstimator.mStreamState.getDurationAfterPositionInNanos(position);
    }

    @Override
    public int getAverageVideoBandwidthBps() {
        // Audio tasks report 0, so only a video stream contributes a measured bandwidth.
        return mStreamIndex.isVideo() ? mStreamDownloader.getBandwidthBps() : 0;
    }

    /** Whether the task is either running or paused */
    public final synchronized boolean isActive() {
        return mCurrentState == TaskState.RUNNING || mCurrentState == TaskState.PAUSED;
    }

    @Override
    public synchronized void start() {
        // Calling start again on a running task does nothing; from any other state the task
        // becomes RUNNING and the downloader is started.
        if (mCurrentState == TaskState.RUNNING) {
            return;
        }

        mCurrentState = TaskState.RUNNING;
        mStreamDownloader.start();
    }

    @Override
    public synchronized void cancel() {
        // Only a running task has an active downloader, because a paused task already stopped it.
        // Once SHUTDOWN, isActive is false and any requestFragment loop exits within one wait
        // period.
        if (mCurrentState == TaskState.RUNNING) {
            mStreamDownloader.stop();
        }

        mCurrentState = TaskState.SHUTDOWN;
    }

    @Override
    public void onContentContextChanged() {
        synchronized (this) {
            if (isActive()) {
                // When playback may use only buffered content, the task must not keep filling and
                // is paused.
                final boolean canFillCompletely = !mContext.mState.mIsPlaybackRestrictedToBufferedContent;

                // For example, a RUNNING task that becomes restricted goes to PAUSED with its
                // downloader stopped, and it returns to RUNNING with the downloader restarted once
                // the restriction lifts. NOT_STARTED and SHUTDOWN tasks ignore these changes.
                if (mCurrentState == TaskState.RUNNING && !canFillCompletely) {
                    mCurrentState = TaskState.PAUSED;
                    mStreamDownloader.stop();
                } else if (mCurrentState == TaskState.PAUSED && canFillCompletely) {
                    mCurrentState = TaskState.RUNNING;
                    mStreamDownloader.start();
                }
            }
        }
    }

    @Override
    public void restrictToQuality(final QualityLevel qualityLevel,
            final long durationToRestrictNanos) {
        // Only restrict video quality.
        if (mStreamIndex.isVideo()) {
            // Calls for audio streams are ignored without any error.
            mStreamState.restrictToQuality(qualityLevel, durationToRestrictNanos);
        }
    }

    @Override
    public void seek(final long startAtTimeInNanos) {
        mStreamState.onSeek(startAtTimeInNanos);
    }

    @Override
    public boolean canServiceRequest(final SmoothStreamingURI uri) {
        return uri.mStream.getType() == mStreamIndex.getType();
    }

    @Override
    public FragmentStreamRequestResult requestFragment(final SmoothStreamingURI uri) throws ContentException {
        // Throws IllegalArgumentException when the URI's stream type differs from this task's
        // stream type.
        Preconditions.checkArgument(canServiceRequest(uri), "Can't service this request!");
        // A paused task keeps waiting here as well, because isActive counts PAUSED as active. The
        // loop returns the first non-null fragment.
        while (isActive()) {
            final FragmentStreamRequestResult result = mStreamState.getFragment(uri);
            if (result != null) {
                return result;
            }

            synchronized (mMonitor) {
                try {
                    // Waits up to 1000 ms, or less when the observer's notifyAll fires. An
                    // interruption ends the request with null instead of propagating.
                    mMonitor.wait(mMaxWaitTime.getTotalMilliseconds());
                } catch (final InterruptedException e) {
                    return null;
                }
            }
        }

        // Reached once the task is cancelled or was never started.
        return null;
    }

    @Override
    public void releaseFragment(final FragmentStreamRequestResult fragment) {
        mStreamState.releaseFragment(fragment);
    }

    @Override
    public void notifyFragmentCorrupt(final SmoothStreamingURI uri) {
        Preconditions.checkArgument(canServiceRequest(uri), "Can't service this request!");
        mStreamState.markAsErrored(uri);
    }

    @Override
    public void dispose() {
        // Only the downloader is released; mCurrentState and the observer registration stay as
        // they are.
        mStreamDownloader.dispose();
    }

    /**
     * A state change wakes every thread waiting in requestFragment so it retries getFragment at
     * once. Position changes need no action here.
     */
    public final StreamStateObserver mObserver = new StreamStateObserver() {
        @Override
        public void onStreamStateChanged() {
            synchronized (mMonitor) {
                mMonitor.notifyAll();
            }
        }

        @Override
        public void onStreamPositionChanged() {
        }
    };
}
