/*
 * A callback pair for a request's outcome, where both methods receive the request and its download
 * statistics.
 */
package com.amazon.avod.prs;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;

/**
 * Told how a playback-resources or licence request went, with its download statistics.
 *
 * @param <T> type the response is parsed into.
 */
public interface PlaybackResourcesResponseListener<T> {
    /**
     * A failure carries the BoltException instead of a response, while a success carries the
     * response parsed to T.
     */
    void onHTTPFailure(Request<T> request, BoltException exception, DownloadStatistics statistics);

    void onHTTPSuccess(Request<T> request, Response<T> response, DownloadStatistics statistics);
}
