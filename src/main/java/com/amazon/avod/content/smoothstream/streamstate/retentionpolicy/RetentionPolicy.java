package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * Decides which downloaded fragments a stream keeps.
 */
public interface RetentionPolicy {
    /**
     * @param cacheHint the playback position in nanoseconds the decision is made for
     * @return whether the fragment at {@code uri} is kept
     */
    boolean shouldRetain(SmoothStreamingURI uri, long cacheHint, ContentSessionContext context);
}
