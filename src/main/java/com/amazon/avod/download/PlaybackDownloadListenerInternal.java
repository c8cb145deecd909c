package com.amazon.avod.download;

import com.amazon.avod.content.urlvending.CuepointPlaylistInfo;
import com.amazon.avod.userdownload.internal.PlaybackDownloadJob;

/**
 * Receives the data a playback download job reports so that it can be written to storage; adds
 * the cue point playlist of server-inserted ads to what {@link DownloadListenerInternal} receives.
 */
public interface PlaybackDownloadListenerInternal extends DownloadListenerInternal<PlaybackDownloadJob> {
    /**
     * Write the cue point playlist of the downloaded title to storage.
     */
    void updateCuepointPlayList(PlaybackDownloadJob downloadable, CuepointPlaylistInfo cuepointPlaylistInfo);
}
