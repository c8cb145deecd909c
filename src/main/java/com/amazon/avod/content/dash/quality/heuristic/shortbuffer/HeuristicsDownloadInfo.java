/*
 * Bookkeeping for one in-flight fragment download. It ties a fragment index to the request handle
 * from startDownload, together with start time, time budget, expected size and bytes received.
 * Identity and timing are final, while size and progress can be updated as data arrives.
 * HeuristicsDownloadInfoList looks entries up by fragment index and removes them by handle.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.google.common.base.MoreObjects;

@Deprecated
public class HeuristicsDownloadInfo {

    public final int mFragmentIndex;
    /**
     * Key used by HeuristicsDownloadInfoList.remove to find the entry when its download ends.
     */
    public final long mDownloadHandle;
    // The size of the segment to be downloaded
    public int mSizeInBytes;
    /**
     * Wall-clock start time in milliseconds, taken from System.currentTimeMillis by
     * DummyDownloadController.
     */
    public final long mStartedTimeMillis;
    /**
     * Full time budget in milliseconds; DummyDownloadController stores the untruncated configured
     * timeout here.
     */
    public final int mTimeAllowedMillis;
    // How much downloaded so far
    public int mBytesDownloaded;

    public HeuristicsDownloadInfo(final int fragmentIndex,
                                  final long downloadHandle,
                                  final int sizeInBytes,
                                  final long startedTimeMillis,
                                  final int timeAllowedMillis) {
        mFragmentIndex = fragmentIndex;
        mDownloadHandle = downloadHandle;
        mSizeInBytes = sizeInBytes;
        mStartedTimeMillis = startedTimeMillis;
        mTimeAllowedMillis = timeAllowedMillis;
    }

    public int getBytesDownloaded() {
        return mBytesDownloaded;
    }

    public int getFragmentIndex() {
        return mFragmentIndex;
    }

    public int getSizeInBytes() {
        return mSizeInBytes;
    }

    public int getTimeAllowedMillis() {
        return mTimeAllowedMillis;
    }

    public void setBytesDownloaded(final int downloaded) {
        mBytesDownloaded = downloaded;
    }

    public void setSizeInBytes(final int sizeInBytes) {
        mSizeInBytes = sizeInBytes;
    }

    /**
     * Lists every field, mutable progress included, for log output.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("mFragmentIndex", mFragmentIndex);
        toStringHelper.add("mDownloadHandle", mDownloadHandle);
        toStringHelper.add("mSizeInBytes", mSizeInBytes);
        toStringHelper.add("mStartedTimeMillis", mStartedTimeMillis);
        toStringHelper.add("mTimeAllowedMillis", mTimeAllowedMillis);
        toStringHelper.add("mBytesDownloaded", mBytesDownloaded);
        return toStringHelper.toString();
    }
}
