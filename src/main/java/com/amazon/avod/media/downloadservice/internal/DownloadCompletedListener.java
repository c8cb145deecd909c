package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * A listener for being notified of callback completions from a {@link com.amazon.avod.media.downloadservice.internal.DownloadCallable}.
 */
public interface DownloadCompletedListener {
    /**
     * Receives the request together with the statistics gathered while it was downloaded.
     */
    void onDownloadComplete(final DownloadRequest downloadRequest, final DownloadStatistics statistics);
}
