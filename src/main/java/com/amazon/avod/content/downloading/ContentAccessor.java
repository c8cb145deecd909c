/*
 * Sits between a content session and its downloads. start takes the session context and begins
 * fetching, while stop and dispose end it. Between those calls the reader pulls fragments with
 * getFragmentStream and returns them with releaseFragment. Seeks, stream toggles, quality
 * restrictions and live-point updates steer what gets fetched. The getters report time in
 * nanoseconds, sizes in bytes and bandwidth in bits per second.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.ContentUrlSelector;

/**
 * Gives a content session its fragments: downloads them ahead of playback, hands them to the
 * sample streams and tells what is buffered.
 */
public interface ContentAccessor {
    void start(ContentSessionContext contentSessionContext) throws ContentException;

    /**
     * The flag chooses whether auxiliary requests are cancelled as well.
     */
    void stop(boolean cancelAuxiliaryRequests);

    void dispose();

    /**
     * @return the fragment, or null when it is not available yet
     */
    FragmentStreamRequestResult getFragmentStream(SmoothStreamingURI uri) throws ContentException;

    /**
     * Takes back a result obtained from getFragmentStream.
     */
    void releaseFragment(FragmentStreamRequestResult requestResult);

    void notifyFragmentStreamCorrupt(SmoothStreamingURI uri);

    void restrictToQuality(QualityLevel qualityLevel, long position);

    void enableStream(StreamType streamType);

    void disableStream(StreamType streamType);

    void seek(long playPositionInNanos);

    void onContentContextChanged();

    void notifyLivePointUpdated(long livePointInNanos);

    boolean hasUpdatesForContentView();

    boolean hasDownloadErrors();

    long getRemainingNeededSizeInBytes();

    long getTotalNeededSizeInBytes();

    /**
     * With no stream type it covers the whole session; with a stream type it covers only that
     * stream.
     */
    long getLastAvailableTimeInNanos();

    long getLastAvailableTimeInNanos(StreamType streamType);

    long getFirstAvailableTimeInNanos(StreamType streamType);

    int getAverageVideoBandwidthBps();

    long getDownloadedTimeAfterPositionInNanos(long positionInNanos);

    boolean isFullyDownloadedFromNanos(long positionInNanos);

    ContentUrlSelector getContentUrlSelector();
}
