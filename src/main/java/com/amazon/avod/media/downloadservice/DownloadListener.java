package com.amazon.avod.media.downloadservice;

/**
 * Download receiver object to respond to download events.
 */
public interface DownloadListener {

    /**
     * This method is invoked with download status after a specified download progress interval.
     * @param downloadRequest the completed download request
     * @param downloadStatistics the completed download statistics
     * @param bytesDownloaded the incremental bytes downloaded
     */
    void onDownloadProgress(DownloadRequest downloadRequest, DownloadStatistics downloadStatistics, long bytesDownloaded);

    /**
     * This method is invoked with download status after a download is complete.
     * @param downloadRequest the completed download request
     * @param downloadStatistics the completed download statistics
     */
    void onSuccess(DownloadRequest downloadRequest, DownloadStatistics downloadStatistics);

    /**
     * This method is invoked if a download fails completely.
     * @param downloadRequest the completed download request
     * @param exception the exception that caused the download failure
     * @param downloadStatistics the completed download statistics
     */
    void onFailure(DownloadRequest downloadRequest, Exception exception, DownloadStatistics downloadStatistics);

    /**
     * This method is invoked if a queued download is cancelled before it starts.
     * @param downloadRequest the completed download request
     */
    void onCancel(DownloadRequest downloadRequest);
}
