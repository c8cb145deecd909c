package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.google.common.collect.ImmutableList;

/**
 * Wrapper for multiple download tasks to aggregate their results and return as a unified result
 * (some sort of roll up).  This, for example, can be used to combine audio & video into a single
 * state object.
 */
public class CompositeDownloadTask {
    public ImmutableList<? extends DownloadTask> mTasks;

    /**
     * Cancel all the current downloading tasks.
     */
    public void cancel() {
        // All tasks are cancelled, including non-essential ones that start() never started.
        for (DownloadTask task : mTasks) {
            task.cancel();
        }
    }

    /**
     * @return An average of the bandwidths across all streams.
     */
    public int getAverageVideoBandwidthBps() {
        float averageBandwidthBps = 0.0f;
        for (DownloadTask task : mTasks) {
            averageBandwidthBps += task.getAverageVideoBandwidthBps();
        }
        // max(..., 1) avoids dividing by zero, so an empty list gives 0. For example, 1000, 2000
        // and 4000 bps average to 2333 after truncation.
        averageBandwidthBps /= java.lang.Math.max(mTasks.size(), 1);
        return (int)averageBandwidthBps;
    }

    /** Only audio and video streams are essential. */
    public final boolean isEssentialStream(DownloadTask task) {
        // Any other stream type is skipped by start() and by the full-download check.
        return task.getStreamType() == StreamType.AUDIO || task.getStreamType() == StreamType.VIDEO;
    }

    /**
     * Checks whether all essential streams are fully downloaded from the given position.
     * @param bufferedNanoSeconds the position in nanoseconds, passed on to each task
     * @return true if every essential stream is fully downloaded
     */
    public boolean isFullyDownloadedFromNanos(long bufferedNanoSeconds) {
        // An empty list, or one with no essential streams, counts as fully downloaded.
        for (DownloadTask task : mTasks) {
            if (isEssentialStream(task) && !task.isFullyDownloadedFromNanos(bufferedNanoSeconds)) {
                return false;
            }
        }
        return true;
    }

    public void start() {
        for (DownloadTask task : mTasks) {
            if (isEssentialStream(task)) {
                task.start();
            }
        }
    }
}
