/*
 * Error event for a content failure that handlers may retry; it adds a retry count and elapsed
 * nanoseconds to the state held by ContentEventErrorBase. Three constructors chain into one
 * another. The four-argument form passes null for URL, URI and headers. The seven-argument form
 * adds an elapsed time of 0. The eight-argument form hands everything to the base. isRetriable
 * always returns true, so every instance is treated as retriable.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

public class RetriableContentEventError extends ContentEventErrorBase {

    /**
     * Stored exactly as given; no constructor checks its range.
     */
    public final int mRetryCount;
    
    public final long mElapsedNanos;

    public RetriableContentEventError(final PlayableContent content,
            final ContentSessionType sessionType,
            final ContentException error,
            final int retryCount) {
        // Null checks are written inside the this(...) call because a chained constructor call
        // must come first; the seven-argument form repeats them.
        this(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(error, "error"),
                null, null, retryCount, null);
    }

    /**
     * URL, URI and headers may be null here; only content, session type and error are checked.
     */
    public RetriableContentEventError(final PlayableContent content,
            final ContentSessionType sessionType,
            final ContentException error,
            final ContentUrl url,
            final SmoothStreamingURI sSURI,
            final int retryCount,
            final Map<String, List<String>> httpHeaders) {
        this(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(error, "error"),
                url, sSURI, retryCount, httpHeaders, 0L);
    }

    public RetriableContentEventError(final PlayableContent content,
                                      final ContentSessionType sessionType,
                                      final ContentException error,
                                      final ContentUrl url,
                                      final SmoothStreamingURI sSURI,
                                      final int retryCount,
                                      final Map<String, List<String>> httpHeaders,
                                      final long elapsedNanos) {
        // This constructor adds no null checks of its own, so calling it directly skips the checks
        // made by the shorter forms.
        super(content, sessionType, error, url, sSURI, httpHeaders);
        mRetryCount = retryCount;
        mElapsedNanos = elapsedNanos;
    }

    @Override
    public boolean isRetriable() {
        return true;
    }
    
    public int getRetryCount() {
        return mRetryCount;
    }
}
