/*
 * A retention policy that never discards a fragment.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * Keeps every fragment (downloads and caches, whose content must stay whole).
 */
public class InfiniteCachePolicy implements RetentionPolicy {
    @Override
    public boolean shouldRetain(final SmoothStreamingURI uri, final long cacheHint, final ContentSessionContext context) {
        // Returns true for any uri, cacheHint and context, including null arguments, since none of
        // them is read.
        return true;
    }
}
