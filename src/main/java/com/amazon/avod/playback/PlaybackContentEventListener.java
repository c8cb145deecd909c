package com.amazon.avod.playback;

import com.amazon.avod.media.VideoResolution;

/**
 * An interface to base all the VOD Content related communications with the native layer.
 */
public interface PlaybackContentEventListener {

    /**
     * Invoked when the content of the playback request has been downloaded.
     */
    void onContentDownloaded();

    /**
     * Notifies about the duration of the content and about the list of profiles selected
     * for this content.
     * @param selectedProfiles Array of resolutions selected by this playback session
     * @param durationInMilliseconds Content duration in milliseconds.
     */
    void onContentMetadataAvailable(VideoResolution[] selectedProfiles,
                                    double durationInMilliseconds);
}
