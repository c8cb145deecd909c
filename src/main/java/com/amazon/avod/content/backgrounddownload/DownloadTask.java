package com.amazon.avod.content.backgrounddownload;

/**
 * Use a long-running DownloadTask to manage the download of a Content.
 *
 * <p>
 *     This interface is focused exclusively on download management of some Content. It
 *     provides a mechanism for starting and stopping download execution, as well as a
 *     mechanism to acquire status information about download progress.
 * </p>
 */
public interface DownloadTask {
    /**
     * @return the number of bytes downloaded so far
     */
    long getDownloadedSizeBytes();

    /**
     * @return Returns the ratio of download to fill out the max playable point.
     */
    float getPlayableDownloadRatio();

    /**
     * @return the total download size in bytes
     */
    long getTotalSizeBytes();

    /**
     * Launch execution
     */
    void start();

    /**
     * Stop execution
     */
    void stop();
}
