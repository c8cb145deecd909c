/*
 * Handles one stream type, which getStreamType reports. canServiceRequest tells whether a uri
 * belongs to this task, so a caller holding several tasks can route requestFragment,
 * releaseFragment and notifyFragmentCorrupt to the right one. start begins fetching, seek restarts
 * from a new time, and cancel and dispose end the task.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;

/**
 * The download of one stream of a content session: it fetches the stream's fragments ahead of
 * playback, serves them to the reader and tells what is buffered.
 */
public interface DownloadTask {
    boolean canServiceRequest(SmoothStreamingURI uri);

    void cancel();

    void dispose();

    /**
     * Reported in bits per second.
     */
    int getAverageVideoBandwidthBps();

    long getDownloadedTimeAfterPositionInNanos(long position);

    long getFirstAvailableTimeInNanos();

    long getLastAvailableTimeInNanos();

    long getRemainingNeededSizeInBytes();

    StreamType getStreamType();

    long getTotalNeededSizeInBytes();

    boolean hasDownloadErrors();

    boolean hasUpdatesForContentView();

    /**
     * The start position is in nanoseconds, like every time in this interface.
     */
    boolean isFullyDownloadedFromNanos(long startPositionNanos);

    void notifyFragmentCorrupt(SmoothStreamingURI uri);

    void notifyLivePointUpdated(long livePointNanos);

    void onContentContextChanged();

    void releaseFragment(FragmentStreamRequestResult fragment);

    FragmentStreamRequestResult requestFragment(SmoothStreamingURI uri) throws ContentException;

    void restrictToQuality(QualityLevel qualityLevel, long durationToRestrictNanos);

    void seek(long startAtTimeInNanos);

    void start();
}
