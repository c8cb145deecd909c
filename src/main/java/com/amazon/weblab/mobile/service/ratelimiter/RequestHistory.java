package com.amazon.weblab.mobile.service.ratelimiter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that encapsulates the recent history of previous
 * requests. This is essential to implement
 * rate limiting policies.
 */

public final class RequestHistory {
    /**
     * The most entries kept; zero is allowed. RequestsRateLimiter trims mEntries directly to this
     * size.
     */
    public final int mMaxSize;
    public final LinkedList<RequestEntry> mEntries= new LinkedList<RequestEntry>();

    /**
     * Create a request history.
     * @param size size of the history.
     */
    public RequestHistory(int size) {
        if (size<0){
            throw new IllegalArgumentException("Size is negative");
        }
        mMaxSize = size;
    }

    /**
     * @return The entries in the history.
     */
    public List<RequestEntry> getHistoryEntries() {
        // A read-only view. It still reflects entries added later.
        return Collections.unmodifiableList(mEntries);
    }

    /**
     * @return The provisioned size of the history.
     */
    public int getMaxSize() {
        return mMaxSize;
    }
}
