/*
 * Orders user downloads by ascending queue position as a Guava Ordering, so the Ordering helpers
 * such as sortedCopy also apply to it.
 */
package com.amazon.avod.userdownload;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

/**
 * Sorts user downloads by queue position, lowest first.
 */
public class DownloadQueueOrderComparator extends Ordering<UserDownload> {
    @SuppressWarnings("CheckStyle")
    @Override
    public int compare(final UserDownload lhs, final UserDownload rhs) {
        // Ints.compare avoids the overflow that subtracting positions could cause. Example:
        // positions 2 and 5 give a negative result, placing 2 first, and equal positions give 0.
        return Ints.compare(lhs.getQueuePosition(), rhs.getQueuePosition());
    }
}
