/*
 * Indexes the thumbnail image adaptation set of a single DASH period and builds the
 * ImageQualityLevel objects that describe its tiled images. The constructor records the period id
 * and, when a following period exists, an end time taken from that period's start. For each
 * representation, newTypedQualityLevel reads the segment template and the first essential property
 * through DashManifestJni and fills the level's public fields. getUrl and getImageUrl later turn a
 * level and chunk number into a download URL, and getSortedImageQualityLevels orders copies of the
 * levels by grid size and then thumbnail duration. The only period id this index reports is
 * mPeriodId.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.image.ImageStreamIndexInterface;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

public class ImageStreamIndex extends DashStreamIndex implements ImageStreamIndexInterface {
    /**
     * Period count supplied by the caller and returned unchanged by getNumPeriods.
     */
    public final int mNumPeriods;
    /**
     * Start of the next period in nanoseconds, or -1 when this is the last period.
     */
    public final long mPeriodEndTimeNanos;
    public final String mPeriodId;

    public ImageStreamIndex(final DashManifestJni jni,
                             long adaptationSetHandle,
                             long periodHandle,
                             long nextPeriodHandle,
                             long periodStartTime,
                             int presentationTimeOffset,
                             boolean isSegmentListBased,
                             long mediaTimeOffsetInManifest,
                             final DrmScheme stillImageDrmScheme,
                             final SmoothStreamingPlaybackConfig config,
                             final PlaybackPmetMetricReporter metricReporter,
                             int numberOfPeriods) {
        super(jni, adaptationSetHandle, periodHandle, periodStartTime, presentationTimeOffset,
                isSegmentListBased, mediaTimeOffsetInManifest, stillImageDrmScheme, config, metricReporter);
        mNumPeriods = numberOfPeriods;
        // A next-period handle of -1 means there is no following period. Otherwise that period's
        // start, given in manifest timescale units, is converted with mManifestTimescale and
        // becomes this period's end.
        mPeriodEndTimeNanos = (nextPeriodHandle != -1) ? TimeSpan.nanosecondsFromTimeScale(mManifestJni.getPeriodStartTime(nextPeriodHandle),
                mManifestTimescale) : -1;
        mPeriodId = mManifestJni.getPeriodIdString(periodHandle);
    }

    /**
     * Supplies the shared SmoothStreamingPlaybackConfig.INSTANCE and the
     * PlaybackPmetMetricReporter singleton, while the public constructor accepts both explicitly.
     */
    public static ImageStreamIndex createImageStreamIndex(final DashManifestJni jni,
                                                          long adaptationSetHandle,
                                                          long periodHandle,
                                                          long nextPeriodHandle,
                                                          long periodStartTime,
                                                          int presentationTimeOffset,
                                                          boolean isSegmentListBased,
                                                          long mediaTimeOffsetInManifest,
                                                          final DrmScheme stillImageDrmScheme,
                                                          int numberOfPeriods) {
        SmoothStreamingPlaybackConfig config = SmoothStreamingPlaybackConfig.INSTANCE;
        return new ImageStreamIndex(jni, adaptationSetHandle, periodHandle, nextPeriodHandle, periodStartTime, presentationTimeOffset,
                isSegmentListBased, mediaTimeOffsetInManifest, stillImageDrmScheme,
                config, PlaybackPmetMetricReporter.SingletonHolder.INSTANCE, numberOfPeriods);
    }

    @Override
    public Set<String> getAllPeriodIds() {
        // Returns a mutable set that holds only this index's single period id.
        return Sets.newHashSet(mPeriodId);
    }

    @Override
    public String getImageUrl(String baseUrl, QualityLevel qualityLevel, int chunkNumber, String periodId) {
        Preconditions.checkNotNull(qualityLevel, "quality");
        Preconditions.checkNotNull(periodId, "periodId");
        // periodId is only checked against mPeriodId here; the URL itself is built from the level
        // and the chunk number alone.
        Preconditions2.checkStateWeakly(periodId.equals(mPeriodId), "periodId doesn't match");
        return getUrl(baseUrl, qualityLevel, chunkNumber);
    }

    @Override
    public int getNumPeriods() {
        return mNumPeriods;
    }

    @Override
    public String getPeriodIdWithTimestampNanos(long timestampNanos) {
        // Applies only a lower bound and never consults mPeriodEndTimeNanos. Any timestamp at or
        // after the period start maps to this period; earlier times give null.
        return (timestampNanos >= mPeriodStartTimeNanos) ?  mPeriodId : null;
    }

    @Override
    public String getUrl(String downloaderBaseUrl, final QualityLevel quality, final int fragmentNumber) {
        Preconditions.checkNotNull(quality, "quality");
        // If the cast yields null, an IllegalArgumentException is thrown below instead of building
        // a URL.
        ImageQualityLevel imageQuality = CastUtils.castTo(quality, ImageQualityLevel.class);
        if (imageQuality != null) {
            // Passes the downloader base, the level's base URL, the level's media URL for this
            // fragment number and its initialization segment URL to the inherited four-argument
            // getUrl.
            return getUrl(downloaderBaseUrl, imageQuality.mBaseUrl, imageQuality.getImageMediaUrl(fragmentNumber),
                    imageQuality.mInitializationSegmentSourceUrl);
        } else {
            throw new IllegalArgumentException("Given quality level is not a ImageQualityLevel");
        }
    }

    @Override
    public void initializeIndex() throws ContentException {
        super.initializeIndex();
    }

    @Override
    public DashQualityLevel newTypedQualityLevel(int index) {
        final long rep = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, index);
        ImageQualityLevel imageQuality = new ImageQualityLevel(
                mManifestJni, mPeriodHandle, mAdaptationSetHandle, rep, !mIsSegmentListBased,
                mPeriodStartTimeNanos, mPeriodEndTimeNanos);
        // Reads only the property at index 0; its value carries the tile grid.
        EssentialProperty ep = mManifestJni.getEssentialProperty(imageQuality.mQualityLevelHandle, 0);

        if (ep == null) {
            return imageQuality;
        }

        // populate imageDurationNanos from segment template
        imageQuality.mImageDurationNanos = TimeSpan.nanosecondsFromTimeScale(
                mManifestJni.getDurationFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle),
                mManifestJni.getTimescaleFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle));

        // Integer division by the template timescale truncates to whole seconds, e.g. 1500 at
        // timescale 1000 gives 1.
        imageQuality.mAvailabilityTimeOffsetSeconds = mManifestJni.getAvailabilityTimeOffsetFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle)
                / mManifestJni.getTimescaleFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle);

        // Stores the raw media string; getImageMediaUrl later passes it to buildUri together with
        // each chunk number.
        imageQuality.mImageMediaUrlBase = mManifestJni.getMediaFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle);
        imageQuality.mChunkStartNumber = mManifestJni.getStartNumberFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle);

        // In thumbnail stream, the pres time offset is a base time, which marks the beginning of the first image,
        // rather than the actual time offset that needs to be considered in fragment download.
        imageQuality.mPresentationTimeOffsetNanos = TimeSpan.nanosecondsFromTimeScale(
                mManifestJni.getPresentationTimeOffsetFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle),
                mManifestJni.getTimescaleFromSegmentTemplate(imageQuality.mPeriodHandle, imageQuality.mAdaptationSetHandle, imageQuality.mQualityLevelHandle));

        // The stream starting time should always be the first thumbnail (tile) in the stream, which starts at period start time minus the base time
        imageQuality.mStreamStartNanos = imageQuality.mPeriodStartNanos - imageQuality.mPresentationTimeOffsetNanos;

        // essential prop value is always lead with Cols x Rows
        try {
            // The limit of 2 splits only at the first x. So "5x2" gives 5 columns and 2 rows,
            // while "5x2x3" leaves "2x3" as the row text, which fails parseInt.
            final String[] val = ep.mValue.split("x", 2);
            Preconditions.checkArgument(val.length == 2, String.format("invalid essentialproperty value: %s", ep.mValue));
            imageQuality.mChunkNumCol = Integer.parseInt(val[0]);
            imageQuality.mChunkNumRow = Integer.parseInt(val[1]);
            Preconditions.checkArgument(imageQuality.mChunkNumRow > 0 && imageQuality.mChunkNumCol > 0,
                    String.format("invalid essentialproperty tile dimensions: column: %s, row: %s",
                    imageQuality.mChunkNumCol, imageQuality.mChunkNumRow));
        } catch (IllegalArgumentException e) {
            // NumberFormatException from parseInt and the checkArgument failures are both
            // IllegalArgumentException, so every bad grid ends up here. The level is then returned
            // uninitialized, with its timing and URL fields already set.
            DLog.warnf("Caught exception trying to parse tile dimensions: %s, value: %s", e, ep.mValue);
            return imageQuality;
        }

        // Set last, so a level is flagged ready only once every field above holds its parsed
        // value.
        imageQuality.mIsInitialized = true;
        return imageQuality;
    }

    @Override
    public ImageQualityLevel[] getSortedImageQualityLevels(String periodId) {
        Preconditions.checkNotNull(periodId, "periodId");
        Preconditions2.checkStateWeakly(periodId.equals(mPeriodId), "periodId doesn't match");

        // we sort by total thumbnail per chunk and then thumbnail duration in ascending order
        ImageQualityLevel[] qualityLevels = Arrays.copyOf(
                mQualityLevels, mQualityLevels.length, ImageQualityLevel[].class);

        // Sorting the copy keeps mQualityLevels in its original order. The typed Arrays.copyOf
        // above throws ArrayStoreException if any stored level is not an ImageQualityLevel.
        Arrays.sort(qualityLevels, new Comparator<ImageQualityLevel>() {
            @Override
            public int compare(ImageQualityLevel lhs, ImageQualityLevel rhs) {
                // Example: a 3x3 grid (9 tiles) sorts before a 5x2 grid (10 tiles). Two 5x2 levels
                // with 30 s and 60 s images tie on tile count, so the 3 s thumbnails come before
                // the 6 s ones.
                int comp = Ints.compare(lhs.getTotalThumbnailPerChunk(), rhs.getTotalThumbnailPerChunk());
                return comp == 0 ? Longs.compare(lhs.getThumbnailDurationNanos(), rhs.getThumbnailDurationNanos()) : comp;
            }
        });

        return qualityLevels;
    }
}
