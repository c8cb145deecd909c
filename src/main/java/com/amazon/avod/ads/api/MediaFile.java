/*
 * Wraps a parsed VAST media file, passes size queries to it and describes it in toString.
 * COMPARE_BY_BITRATE orders media files by the wrapped file's bitrate.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.Objects;

/**
 * Represents a single, encoded resource that can be used for the linear creative.
 */
public class MediaFile {

    public final VastMediaFile mInnerMediaFile;

    public MediaFile(final VastMediaFile mediaFile) {
        // The wrapped file is required, so a null argument throws at construction.
        this.mInnerMediaFile = Objects.requireNonNull(mediaFile);
    }

    public int getHeight() {
        return mInnerMediaFile.getHeight();
    }

    public int getWidth() {
        return mInnerMediaFile.getWidth();
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this.getClass());
        toStringHelper.add("URI", this.mInnerMediaFile.mUri);
        toStringHelper.add("Codec", this.mInnerMediaFile.mCodec);
        toStringHelper.add("Width", getWidth());
        toStringHelper.add("Height", getHeight());
        toStringHelper.add("Scalable", this.mInnerMediaFile.mScalable);

        return toStringHelper.toString();
    }

    /**
     * Compares {@link MediaFile}s by bitrate, ordering null before non-null.
     */
    public static final Comparator<MediaFile> COMPARE_BY_BITRATE = new Comparator<MediaFile>() {
        @Override
        public int compare(final MediaFile mediaFile, final MediaFile mediaFile2) {
            // Null entries sort first: compare(null, file) is -1, compare(file, null) is 1, and
            // two nulls are equal.
            if (mediaFile == null && mediaFile2 == null) {
                return 0;
            }
            if (mediaFile == null) {
                return -1;
            }
            if (mediaFile2 == null) {
                return 1;
            }

            // Uses the bitrate type's own ordering, so both bitrates must be non-null here.
            return mediaFile.mInnerMediaFile.mBitrate.compareTo(mediaFile2.mInnerMediaFile.mBitrate);
        }
    };
}
