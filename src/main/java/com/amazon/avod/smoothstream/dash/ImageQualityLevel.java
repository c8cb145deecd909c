/*
 * Describes one thumbnail representation of a DASH image adaptation set. Each downloaded image, or
 * chunk, is a grid of mChunkNumCol by mChunkNumRow thumbnails that covers mImageDurationNanos of
 * playback. The constructor stores only the handles and the period start;
 * ImageStreamIndex.newTypedQualityLevel then writes the public timing, grid and URL fields and
 * sets mIsInitialized last. The time-mapping methods convert between playback time, chunk number
 * and thumbnail slot, using mStreamStartNanos as time zero and mChunkStartNumber as the first
 * chunk's number.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.image.ImageQualityLevelInterface;
import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ImageQualityLevel extends DashQualityLevel implements ImageQualityLevelInterface {
    /**
     * Becomes true only after the grid parses as positive column and row counts; a level whose
     * essential property is absent or malformed keeps false.
     */
    public boolean mIsInitialized = false;
    public final long mPeriodStartNanos;
    public final long mPeriodHandle;
    public final long mAdaptationSetHandle;

    public int mAvailabilityTimeOffsetSeconds;
    public long mPresentationTimeOffsetNanos;
    public int mChunkNumRow;
    public int mChunkNumCol;
    public long mImageDurationNanos;
    public String mImageMediaUrlBase;
    /**
     * Playback time of the first thumbnail: period start minus the presentation time offset, e.g.
     * 100 s - 40 s = 60 s.
     */
    public long mStreamStartNanos;
    public int mChunkStartNumber;

    /**
     * Construct a image quality level with its manifest data
     * @param manifestJni The jni object of the manifest
     * @param periodHandle The handle to the period that this quality level belongs to
     * @param adaptationSetHandle The handle to the AdaptationSet that this quality level belongs to
     * @param levelHandle The native handle to the representation
     */
    public ImageQualityLevel(
        final DashManifestJni manifestJni,
        long periodHandle,
        long adaptationSetHandle,
        long levelHandle,
        boolean isSegmentList,
        long periodStartNanos,
        long periodDuration) {
        super(manifestJni, levelHandle, isSegmentList);
        mPeriodHandle = periodHandle;
        mAdaptationSetHandle = adaptationSetHandle;
        mPeriodStartNanos = periodStartNanos;
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public int getAvailabilityTimeOffsetSeconds() {
        return mAvailabilityTimeOffsetSeconds;
    }

    @Override
    public long getChunkIndexFromNanos(long playbackMediaTimeNanos) {
        Preconditions.checkState(mIsInitialized, "cannot call getChunkIndexFromNanos before initialization");
        if (mImageDurationNanos == 0) {
            DLog.warnf("ImageDuration is 0");
            return 0;
        }
        return ((playbackMediaTimeNanos - mStreamStartNanos) / mImageDurationNanos) + mChunkStartNumber;
    }

    @Override
    public int getChunkNumCol() {
        return mChunkNumCol;
    }

    @Override
    public int getChunkNumRow() {
        return mChunkNumRow;
    }

    @Override
    public long getImageDurationNanos() {
        return mImageDurationNanos;
    }


    @Override
    public String getImageMediaUrl(int chunkNumber) {
        return buildUri(mImageMediaUrlBase, chunkNumber);
    }

    @Override
    public long getThumbnailDurationNanos() {
        // Splits the chunk duration evenly across its tiles, e.g. 60 s over a 5x2 grid gives 6 s
        // per thumbnail.
        return mImageDurationNanos / getTotalThumbnailPerChunk();
    }

    @Override
    public int getThumbnailHeightInPixels() {
        // Splits the full image height evenly across rows and drops any remainder, e.g. 900 px
        // over 2 rows gives 450 px.
        return getMaxHeight() / mChunkNumRow;
    }

    @Override
    public int getThumbnailIndexFromNanos(long playbackMediaTimeNanos) {
        Preconditions.checkState(mIsInitialized, "cannot call getThumbnailIndexFromNanos before initialization");
        if (mImageDurationNanos == 0) {
            DLog.warnf("ImageDuration is 0");
            return 0;
        }
        return (int) (((playbackMediaTimeNanos - mStreamStartNanos) % mImageDurationNanos) / getThumbnailDurationNanos());
    }

    @Override
    public long getThumbnailTimeInNanos(long chunkNumber, int thumbnailInChunk) {
        Preconditions.checkState(mIsInitialized, "cannot call getThumbnailTimeInNanos before initialization");
        final long addedDuration = (chunkNumber - mChunkStartNumber) * mImageDurationNanos;
        return addedDuration + getThumbnailDurationNanos() * thumbnailInChunk + mStreamStartNanos;
    }

    @Override
    public int getThumbnailWidthInPixels() {
        return getMaxWidth() / mChunkNumCol;
    }

    @Override
    public int getHorizontalResolution() {
        return getThumbnailWidthInPixels();
    }

    @Override
    public int getTotalThumbnailPerChunk() {
        return mChunkNumCol * mChunkNumRow;
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that instanceof ImageQualityLevel == false) {
            return false;
        }
        final ImageQualityLevel thatLevel = ImageQualityLevel.class.cast(that);
        return Objects.equal(mPeriodStartNanos, thatLevel.mPeriodStartNanos)
                && Objects.equal(mAvailabilityTimeOffsetSeconds, thatLevel.mAvailabilityTimeOffsetSeconds)
                && Objects.equal(mPresentationTimeOffsetNanos, thatLevel.mPresentationTimeOffsetNanos)
                && Objects.equal(mChunkNumCol, thatLevel.mChunkNumCol)
                && Objects.equal(mChunkNumRow, thatLevel.mChunkNumRow)
                && Objects.equal(mImageDurationNanos, thatLevel.mImageDurationNanos)
                && Objects.equal(mImageMediaUrlBase, thatLevel.mImageMediaUrlBase)
                && Objects.equal(mChunkStartNumber, thatLevel.mChunkStartNumber);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { mPeriodStartNanos, mAvailabilityTimeOffsetSeconds,
                mPresentationTimeOffsetNanos, mChunkNumCol, mChunkNumRow, mImageDurationNanos,
                mImageMediaUrlBase, mChunkStartNumber });
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%sx%s image:%swx%shx%ss", getChunkNumCol(), getChunkNumRow(),
                getMaxWidth(), getMaxHeight(), TimeUnit.NANOSECONDS.toSeconds(mImageDurationNanos));
    }
}
