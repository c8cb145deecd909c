package com.amazon.avod.content.smoothstream.storage.singlefile;

import java.util.List;

public class ByteRangeUtils {

    /**
     * Responsible to take a range defined by start-end positions and split them into chunks
     * of @p maxSize.  Ranges will be accumulated into @p ranges
     *
     * @param start first byte of the range, must be non-negative
     * @param end last byte of the range
     * @param maxSize chunk size, must be positive
     * @param ranges must not be null
     */
    public static void splitRange(long start, long end, long maxSize, List<ByteRange> ranges) {
        // For start 0, end 9 and maxSize 4 this adds [0,3], [4,7], [8,9]. If start is greater than
        // end, nothing is added.
        for (long rangeStart = start; rangeStart <= end;) {
            if (end - rangeStart > maxSize) {
                final long rangeEnd = rangeStart + maxSize;
                ranges.add(new ByteRange(rangeStart, rangeEnd - 1));
                rangeStart = rangeEnd;
            } else {
                ranges.add(new ByteRange(rangeStart, end));
                rangeStart = end + 1;
            }
        }
    }
}
