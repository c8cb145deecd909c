package com.amazon.avod.playbackclient.subtitle.download;

/**
 * Fetches the subtitles of a playback, from files or from the stream, for the subtitle feature.
 */
public interface SubtitleDownloader {
    /**
     * Prepares the downloader; called once the subtitle feature is set up.
     */
    void initialize();

    /**
     * Starts fetching the subtitles.
     */
    void startDownload();

    /**
     * Called when the subtitle content has been downloaded.
     */
    void downloadFinished();

    /**
     * Stops fetching and frees what the downloader holds.
     */
    void destroy();
}
