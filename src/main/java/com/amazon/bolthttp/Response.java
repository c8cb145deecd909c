package com.amazon.bolthttp;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

/**
 * A response returned from {@link Bolt}.
 * Holds basic information about the response including the response value and
 * a reference to the original request.
 *
 * @param <T> The type the response was translated into.
 */
public final class Response<T> {
    public final Request<T> mRequest;
    public final T mValue;
    public final BoltException mException;
    public final DownloadStatistics mDownloadStatistics;

    public Response(final Request<T> request, final T responseValue, final BoltException exception,
            final DownloadStatistics downloadStatistics) {
        // The request and the statistics are required. The value and the exception may each be
        // null.
        mRequest = Preconditions.checkNotNull(request, "request");
        mValue = responseValue;
        mException = exception;
        mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
    }

    /**
     * A response counts as failed only by its exception, not by a null value.
     */
    public boolean hasException(){
        return mException != null;
    }

    @Override
    public String toString() {
        // The request is left out of this string.
        return String.format("Response[value=%s, exception=%s]", mValue, mException);
    }
}
