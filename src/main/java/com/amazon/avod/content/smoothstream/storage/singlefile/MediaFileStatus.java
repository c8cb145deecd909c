package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Keeps a list of successfully downloaded byte ranges
 * - This class is thread safe when it comes to methods markDownloaded and isByteRangeDownloaded
 * - isByteRangeDownloaded is thread safe and it will block markDownloaded at the same time
 */
public class MediaFileStatus {

    @JsonProperty("size")
    private final long mFileSize;
    @JsonProperty("bitrate")
    private final int mBitrate;
    /**
     * Warning : this list needs to be protected when adding and iterating over it
     */
    @JsonProperty("ranges")
    private final List<ByteRange> mSortedByteRanges;

    /**
     * @param sortedByteRanges must be sorted in ascending order
     */
    @JsonCreator
    public MediaFileStatus(@JsonProperty("ranges") List<ByteRange> sortedByteRanges,
                           @JsonProperty("bitrate") int bitrate,
                           @JsonProperty("size") long fileSize) {

        // The list is stored as given, not copied. It must be mutable, because markDownloaded and
        // markUnDownloaded edit it in place. It must be sorted, because both binary searches rely
        // on that order.
        Preconditions.checkArgument(bitrate >= 0, "bitrate must be non negative");
        Preconditions.checkArgument(fileSize >= 0, "file size must be non negative");

        Preconditions.checkNotNull(sortedByteRanges, "sortedByteRanges");
        mSortedByteRanges = sortedByteRanges;
        mBitrate = bitrate;
        mFileSize = fileSize;
    }

    public int getBitrate() {
        return mBitrate;
    }

    /**
     * Stored ranges never overlap, so each byte is counted once. For [0,99] and [200,299] the
     * total is 200.
     */
    public long getDownloadedSizeBytes() {
        long downloadedSize = 0;
        synchronized (mSortedByteRanges) {
            for (ByteRange range : mSortedByteRanges) {
                downloadedSize += range.getSizeBytes();
            }
        }
        return downloadedSize;
    }

    public long getFileSizeBytes() {
        return mFileSize;
    }

    /**
     * This is the range with the lowest start, which need not begin at byte 0. Returns 0 when
     * nothing is downloaded.
     */
    public long getFirstDownloadedChunkSizeInBytes() {
        synchronized (mSortedByteRanges) {
            long firstDownloadedChunkSize = 0;
            if (mSortedByteRanges.size() > 0) {
                firstDownloadedChunkSize = mSortedByteRanges.get(0).getSizeBytes();
            }
            return firstDownloadedChunkSize;
        }
    }

    /**
     *
     * @return all downloaded byte ranges
     */
    public ImmutableList<ByteRange> getSortedDownloadedByteRanges() {
        synchronized (mSortedByteRanges) {
            // The copy is taken under the lock, so callers can iterate it without holding the
            // lock.
            return ImmutableList.copyOf(mSortedByteRanges);
        }
    }

    /**
     * Binary search over the sorted, non-touching downloaded ranges
     * @param byteRange range to look up
     * @return true is current media file status contains the byte range false otherwise
     */
    public boolean isByteRangeDownloaded(ByteRange byteRange) {
        synchronized (mSortedByteRanges) {
            int down = 0;
            int up = mSortedByteRanges.size() - 1;
            // Returns true only when one stored range covers the whole request. With [0,99] and
            // [200,299] stored, [50,80] is true and [50,150] is false.
            while (up >= down) {
                // Written this way so that up + down cannot overflow int.
                int pivot = down + (up - down) / 2;
                ByteRange pivotRange = mSortedByteRanges.get(pivot);
                if (pivotRange.getEnd() < byteRange.getStart()) {
                    down = pivot + 1;
                } else if (pivotRange.getStart() > byteRange.getEnd()) {
                    up = pivot - 1;
                } else if (pivotRange.contains(byteRange)) {
                    return true;
                } else {
                    // no need to go further the byte range exists but does not exist in its entirety
                    return false;
                }
            }
            // byteRange not existing in MediaFileStatus
            return false;
        }
    }

    /**
     * Adds current to keep a list of know chunks of bytes downloaded
     *
     * @param range must be > 0 size
     */
    public void markDownloaded(final ByteRange range) {
        synchronized (mSortedByteRanges) {
            if (mSortedByteRanges.size() == 0) {
                // if list empty then this is first chunk
                mSortedByteRanges.add(range);
            } else {
                int down = 0;
                int up = mSortedByteRanges.size() - 1;
                int pivot = 0;
                ByteRange pivotRange = null;
                while (up >= down) {
                    pivot = down + (up - down) / 2;
                    pivotRange = mSortedByteRanges.get(pivot);
                    // The -1 and +1 make a touching range count as a match. Storing [100,199] next
                    // to a stored [0,99] therefore stops here and merges into [0,199].
                    if (pivotRange.getStart() - 1 > range.getEnd()) {
                        // we can discard everything bigger
                        up = pivot - 1;
                    } else if (pivotRange.getEnd() + 1 < range.getStart()) {
                        // we can discard everything lower
                        down = pivot + 1;
                    } else {
                        // contact or intersect with pivotRange
                        // early stop
                        break;
                    }
                }
                // pivotRange is non-null because the list is non-empty, so the loop runs at least
                // once. Without a break, pivot is the last probed index, and the new range belongs
                // just before or just after it.
                if (pivotRange.intersectOrTouching(range)) {
                    ByteRange byteRangeUnion = range.merge(mSortedByteRanges.get(pivot));
                    // Grow it as long as there are intersections
                    // Keeping iterating to up, since down are touched or intersected
                    int up2 = pivot + 1;
                    // A new range can bridge several stored ranges. With [0,9], [20,29] and
                    // [40,49] stored, marking [10,39] leaves the single range [0,49].
                    while (up2 < mSortedByteRanges.size() && byteRangeUnion.intersectOrTouching(mSortedByteRanges.get(up2))) {
                        byteRangeUnion = byteRangeUnion.merge(mSortedByteRanges.get(up2));
                        up2++;
                    }
                    // Steps back to the last index that was actually merged.
                    up2--;

                    // keep iterating to down
                    int down2 = pivot - 1;
                    while (down2 >= 0 && byteRangeUnion.intersectOrTouching(mSortedByteRanges.get(down2))) {
                        byteRangeUnion = byteRangeUnion.merge(mSortedByteRanges.get(down2));
                        down2--;
                    }

                    // remove all candidates of union in terms of byte range (from up to down)
                    mSortedByteRanges.subList(down2 + 1, up2 + 1).clear();
                    // add byteRangeUnion we know it is the only intersecting range and smallest touching range
                    mSortedByteRanges.add(down2 + 1, byteRangeUnion);
                } else {
                    // pivot has already shown it is either lesser or bigger not overlapping result
                    if (pivotRange.getStart() - 1 > range.getEnd()) {
                        // The new range lies wholly below the pivot with a gap, so it goes before
                        // the pivot.
                        mSortedByteRanges.add(pivot, range);
                    } else {
                        // The new range lies wholly above the pivot with a gap, so it goes after
                        // the pivot.
                        mSortedByteRanges.add(pivot + 1, range);
                    }
                }
            }
        }
    }

    /**
     * @param range byte Range that should be declare undownloaded
     */
    public void markUnDownloaded(final ByteRange range) {
        // Removes bytes from the stored ranges, trimming partly covered ones. One range can split
        // in two: [0,99] minus [40,59] leaves [0,39] and [60,99]. An empty list is left unchanged.
        synchronized (mSortedByteRanges) {
            if (mSortedByteRanges.size() == 0) {
                return;
            }
            // else (non empty)
            int down = 0;
            int up = mSortedByteRanges.size() - 1;
            int pivot = 0;
            ByteRange pivotRange = null;
            while (up >= down) {
                pivot = down + (up - down) / 2;
                pivotRange = mSortedByteRanges.get(pivot);
                // Unlike markDownloaded there is no -1 or +1 here: a range that only touches the
                // removed bytes is not affected.
                if (pivotRange.getStart() > range.getEnd()) {
                    // byte range to remove is lower than pivot
                    up = pivot - 1;
                } else if (pivotRange.getEnd() < range.getStart()) {
                    // byte range to remove is bigger than pivot
                    down = pivot + 1;
                } else {
                    // pivot is overlapping with byte Range to remove
                    // early stop
                    break;
                }
            }
            // spread up and down over pivot to get the borders of affected ranges
            if (pivotRange.intersect(range)) {
                int up2 = pivot + 1;
                while (up2 < mSortedByteRanges.size() && range.intersect(mSortedByteRanges.get(up2))) {
                    up2++;
                }
                up2--;

                int down2 = pivot - 1;
                while (down2 >= 0 && range.intersect(mSortedByteRanges.get(down2))) {
                    down2--;
                }
                down2++;

                // The outermost affected ranges are read before clearing because their parts
                // outside the removed range survive.
                ByteRange upRange = mSortedByteRanges.get(up2);
                ByteRange downRange = mSortedByteRanges.get(down2);

                // removing all the range grouped intersecting
                mSortedByteRanges.subList(down2, up2 + 1).clear();

                // adding back pieces of range that were kept out of the range to remove
                if (upRange.getEnd() > range.getEnd()) {
                    // this means part of the upRange is bigger than range to remove
                    mSortedByteRanges.add(down2, new ByteRange(range.getEnd() + 1, upRange.getEnd()));
                }

                // Inserted at the same index as the upper piece, which pushes the upper piece
                // right and keeps the list in ascending order.
                if (downRange.getStart() < range.getStart()) {
                    // this means part of downRange is lower than range to remove
                    mSortedByteRanges.add(down2, new ByteRange(downRange.getStart(), range.getStart() - 1));
                }
            }
        }
    }
}
