package com.amazon.video.sdk.stream;

import com.amazon.avod.media.VideoResolution;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * VideoStreamGroupImpl
 *
 * An implementation of {@link StreamGroup} that provides a group of
 * {@link VideoStream}s available for video playback.
 *
 * @see StreamGroup
 * @see VideoStream
 *
 */
public final class VideoStreamGroupImpl implements StreamGroup<VideoStream>  {

    /**
     * The group holds exactly this one stream.
     */
    public final VideoStreamData videoStream = new VideoStreamData();
    public final VideoStream activeStream = videoStream;
    /**
     * The list holds only activeStream, which is the same object as videoStream.
     */
    public final List<VideoStream> streams = CollectionsKt.listOf(activeStream);

    /**
     * A null resolution or a null band yields SD.
     */
    public final VideoVariant resolveStreamQuality(VideoResolution resolution) {
        VideoResolution.ResolutionBand band = null;
        if (resolution != null) {
            band = resolution.getResolutionBand();
        }
        if (band != null) {
            // Resolution bands are mapped through their ordinals; unmapped bands fall back to SD.
            switch (WhenMappings.CASE_BY_BAND_ORDINAL[band.ordinal()]) {
                case 2:
                    return VideoVariant.HD;
                case 3:
                    return VideoVariant.HD_1080;
                case 4:
                    return VideoVariant.UHD;
            }
        }
        return VideoVariant.SD;
    }

    public static final class WhenMappings {
        public static final int[] CASE_BY_BAND_ORDINAL;

        static {
            VideoResolution.ResolutionBand.values();
            // One slot per band ordinal, so there are six. A band with ordinal 6 or more would
            // throw ArrayIndexOutOfBoundsException.
            int[] mapping = new int[6];
            // Worked table: ordinals 3, 4 and 5 give HD, HD_1080 and UHD. Ordinals 0, 1 and 2 give
            // SD.
            mapping[1] = 1;
            mapping[3] = 2;
            mapping[4] = 3;
            mapping[5] = 4;
            mapping[0] = 5;
            CASE_BY_BAND_ORDINAL = mapping;
        }
    }
}
