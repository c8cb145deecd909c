package com.amazon.avod.smoothstream;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.smoothstream.dash.DashManifestJni;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Utility methods for {@link DashManifestJni}.
 */
public class DashManifestUtil {

    /*
    FourCCs for which codecPrivateData is an optional field.
    */
    public static final Set<String> CODEC_PRIVATE_DATA_OPTIONAL_FOURCC = ImmutableSet.of(AudioStreamType.AACL.fourCC,
                     AudioStreamType.AACH.fourCC, AudioStreamType.AACHV2.fourCC, VideoStreamType.AV01.fourCC);

    /**
     * @param manifestJni The jni layer.
     * @param stream - The stream whose first quality level supplies the chunk start number.
     * @param manifestChunkIndex - Index of a chunk relative to start of the manifest.
     * @param useRelativeFragmentIndex - If true, converts absolute chunk index to relative by
     *                  subtracting the chunk start number. If false, returns the index unchanged.
     * @return Returns either relative or absolute index for a fragment.
     */
    public static int convertAbsoluteToRelativeIndex(final DashManifestJni manifestJni,
                                                      final long stream,
                                                      final int manifestChunkIndex,
                                                      final boolean useRelativeFragmentIndex) {
        // Relative indexing uses only the chunk start number of the stream's first quality level.
        // For example, a start number of 100 and a manifest index of 105 give 5.
        if (useRelativeFragmentIndex) {
            final long quality = manifestJni.getStreamQualityLevel(stream, 0);
            final int numChunksBeforeManifest = manifestJni.getQualityLevelChunkStartNumber(quality);
            final int relativeIndex = manifestChunkIndex - numChunksBeforeManifest;
            return relativeIndex;
        } else {
            return manifestChunkIndex;
        }
    }

    /**
     * Returns the index of the level whose bitrate is nearest the target. The comparison is
     * strict, so on a tie the earliest level wins. For example, bitrates 500000, 1000000 and
     * 2000000 with a target of 1400000 give differences of 900000, 400000 and 600000, which picks
     * index 1. A target of 750000 ties the first two and returns 0.
     */
    public static int findClosestQualityIndex(final QualityLevel[] qualityLevels, int bitrateBitsPerSecondToFind) {
        Preconditions.checkNotNull(qualityLevels, "qualityLevels");
        Preconditions.checkArgument(qualityLevels.length > 0, "qualityLevels should have at least 1 element");
        Preconditions.checkArgument(bitrateBitsPerSecondToFind >= 0, "bitrateBitsPerSecondToFind");

        int bestMatchIndex = qualityLevels.length;
        int bestMatchDifference = Integer.MAX_VALUE;

        for (int i = 0; i < qualityLevels.length; ++i) {
            int difference = Math.abs(qualityLevels[i].getBitrate() - bitrateBitsPerSecondToFind);
            if (difference < bestMatchDifference) {
                bestMatchIndex = i;
                bestMatchDifference = difference;
            }
        }
        return bestMatchIndex;
    }
}
