/*
 * Retriable error for a failed manifest download. It records the retry count, the elapsed time and
 * the time of the last successful manifest download, both times in nanoseconds. Content, session
 * type and exception must be non-null. URL, URI and headers go to the base as null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;

public class RetriableManifestDownloadErrorEvent extends ContentEventErrorBase {

    public final int mRetryCount;
    
    public final long mElapsedNanos;
    
    public final long mLastSuccessfulManifestDownloadTimeNanos;
    
    public RetriableManifestDownloadErrorEvent(final PlayableContent content,
                                               final ContentSessionType sessionType,
                                               final ContentException error,
                                               final int retryCount,
                                               final long elapsedNanos,
                                               final long lastSuccessfulManifestDownloadTimeNanos) {
        // The checks sit inside the super(...) arguments because super must be the first
        // statement, so a null argument fails before the base object is built.
        super(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(error, "error"),
                null, null, null);
        
        // The three numeric values are stored unchecked, so zero or negative counts and times pass
        // through as given.
        mRetryCount = retryCount;
        mElapsedNanos = elapsedNanos;
        mLastSuccessfulManifestDownloadTimeNanos = lastSuccessfulManifestDownloadTimeNanos;
    }

    /**
     * @return The number of retries made to download the manifest.
     */
    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public boolean isRetriable() {
        return true;
    }
}
