/*
 * Extends StreamStateObserver, so it is also told about stream state changes. start and stop run
 * it and dispose frees it. For each fragment request, getDownloadParameters is asked with the
 * retry count and the time already spent. The outcome of each download comes back through
 * onDownloadProgress, onSuccess or onFailure, with DownloadStatistics attached.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateObserver;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * Downloads the fragments of a stream ahead of playback, several at a time. It
 * follows the stream state, picks the quality and URL of each request and is told how each
 * download went.
 */
public interface ConcurrentFragmentDownloader extends StreamStateObserver {
    void dispose();
    /**
     * Reported in bits per second.
     */
    int getBandwidthBps();
    FragmentDownloadParameters getDownloadParameters(SmoothStreamingURI requestedFragment, int retryCount, long totalDownloadDurationInNanos);
    ContentUrl getManifestUrl();
    boolean hasDownloadErrors();
    boolean hasUpdatesForContentView();
    void notifyDownloadSuccess(SmoothStreamingURI uri, long downloadStarted);
    void onDownloadProgress(SmoothStreamingURI ssUri, long downloadStarted, int numberOfTries, DownloadStatistics downloadStatistics, long presentationTimeInNanos);
    void onFailure(SmoothStreamingURI ssUri, long startTransferTimeInNanos, ContentUrl contentUrl, ContentException exception, int originalRetries, DownloadStatistics downloadStatistics);
    void onSuccess(SmoothStreamingURI uri, long downloadStarted, ContentUrl manifestUrl, int retryCount, long presentationTimeInNanos, DownloadStatistics downloadStatistics);
    void start();
    void stop();
}
