/*
 * Describes one download for the DownloadService: the source URL and headers, the callback that
 * receives the bytes, the listener, a size hint, a staleness timeout, two priorities and the
 * switches for HTTP behaviour. The enqueue priority is the one property that can change after
 * creation, through setEnqueuePriority.
 */
package com.amazon.avod.media.downloadservice;

import java.util.Map;

/**
 * A request to the {@link DownloadService}: where to download from, how, at what priority, and
 * where the downloaded data goes.
 */
public interface DownloadRequest {
    String getUrl();

    Map<String, String> getHeaders();

    /** @return the callback that saves the downloaded data */
    DownloadCallback getDownloadCallback();

    /** @return the listener told of the request's progress */
    DownloadListener getListener();

    /** @return the size in bytes the download is expected to have, or -1 when unknown */
    long getExpectedDownloadSize();

    /** @return the time until the request goes stale */
    long getTimeoutInNanos();

    DownloadRequestPriority getPriority();

    /** @return the priority the request was queued with, or its initial priority */
    DownloadRequestPriority getEnqueuePriority();

    /**
     * The only setter here; it lets the priority the request is queued with differ from
     * getPriority.
     */
    void setEnqueuePriority(DownloadRequestPriority enqueuePriority);

    /** @return the tag that the request's network traffic is counted under */
    int getStatsTag();

    boolean shouldDisableCompression();

    boolean shouldUncompressResponse();

    boolean shouldUseHttpResponseCache();

    boolean shouldAllowHttpRedirects();

    /**
     * Persisted redirects are the ones passed to DownloadCallback.onDownloadRedirected.
     */
    boolean shouldPersistHttpRedirects();
}
