package com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * Controls ASIN download flows for stream types. The class knows how to implement synchronization for audio
 * and video.
 */
public interface DownloadSynchronizer {
    /**
     * To be called when new fragment download status is reported to content session
     * @param fragment info about fragment
     */
    void onFragmentDownloaded(SmoothStreamingURI fragment);

    /**
     * Used to query synchronizer if the fragment needs to be downloaded. Two streams is one
     * example: for audio stream we may need to do something like this: ask synchronizer, if
     * it could be downloaded (based on video download status), if yes - get it from ASIN, if
     * no - query synchronizer again after some time
     * @param fragment info about fragment
     * @return true if requested fragment shall be downloaded, false otherwise
     */
    boolean shouldDownload(SmoothStreamingURI fragment);

    /**
     * Updates downloader with the latest playback position after seek.
     */
    void onSeeked(long playbackPosition);
}
