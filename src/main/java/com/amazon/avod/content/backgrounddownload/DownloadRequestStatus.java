package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;

/**
 * This class tracks the download status of a {@link ByteRange} of a media file.
 */
public class DownloadRequestStatus {
    /** The byte range data. */
    public final ByteRange mByteRange;

    /**
     * Checkpointed number of downloaded bytes
     */
    public long mDownloadedBytesCheckPoint;

    /**
     * Number of bytes downloaded
     */
    public long mDownloadedBytes;

    /**
     * Number of download attempts for this DownloadRequestStatus
     */
    public int mTryCount;

    /**
     * Create a status object for the given {@link ByteRange}.
     *
     * @param range data for {@link ByteRange}
     */
    public DownloadRequestStatus(final ByteRange range) {
        // The range is stored as given, without a null check; both byte counters and the try count
        // start at zero.
        mByteRange = range;
    }

    public int getTryCount() {
        return mTryCount;
    }

    /**
     * Set the number of download attempts for DownloadRequestStatus.
     */
    public void setTryCount(final int tryCount) {
        this.mTryCount = tryCount;
    }

}
