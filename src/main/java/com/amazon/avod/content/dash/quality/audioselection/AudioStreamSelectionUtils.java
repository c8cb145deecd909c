package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods for getting audio streams
 */
public class AudioStreamSelectionUtils {

    /**
     * Takes a list of stream indices and returns a AudioStreamAndQualityLevel pair with the highest bitrate
     * at or below bitrateCap. If there exists no audio stream with bitrate at or below bitrateCap, returns null.
     * @param audioStreamIndices must contain at least one StreamIndex
     * @param fourCCFilter Only get audio streams matching the given format. Pass null to include all formats.
     * @return Pair of audio stream and quality level, corresponding to the highest quality for all given audio stream
     * indices, or null if none exists under given bitrate cap
     */
    @Nullable
    public static AudioStreamAndQualityPair getHighestBitratePair(
            @Nonnull final List<StreamIndex> audioStreamIndices,
            final String fourCCFilter,
            final int bitrateCap) {

        Preconditions.checkNotNull(audioStreamIndices, "audioStreams");
        Preconditions.checkArgument(!audioStreamIndices.isEmpty(),
                "audioStreams cannot be empty");

        final ImmutableList.Builder<AudioStreamAndQualityPair> highestBitratePairs = ImmutableList.builder();

        for (final StreamIndex audioStream : audioStreamIndices) {
            Preconditions.checkNotNull(audioStream, "audioStreams");
            Preconditions.checkArgument(audioStream.getSortedQualityLevels(0).length != 0,
                    "audio stream index must have at least one quality level");

            final AudioQualityLevel pickedAudioQualityLevel;
            StreamIndex pickedAudioStream = null;
            AudioQualityLevel localPickedAudioQualityLevel = null;

            // Starting at 0 means a level with a bitrate of 0 or less is never picked.
            int localHighestBitrate = 0;
            for (final QualityLevel qualityLevel : audioStream.getSortedQualityLevels(0)) {
                final int effectiveBitrate = qualityLevel.getBitrate();

                // A null filter admits every level. Otherwise each level's own fourCC must match,
                // ignoring case.
                if (fourCCFilter != null && !qualityLevel.getFourCC().equalsIgnoreCase(fourCCFilter)) {
                    continue;
                }

                //if we have not found any quality level in this audio stream below the upperBound
                //we would prefer the audio stream with the highest quality found that is below the bitrate cap
                if (effectiveBitrate > localHighestBitrate && effectiveBitrate <= bitrateCap) {
                    // A level that is not an AudioQualityLevel makes this cast throw
                    // ClassCastException.
                    localPickedAudioQualityLevel = (AudioQualityLevel) qualityLevel;
                    pickedAudioStream = audioStream;
                    localHighestBitrate = effectiveBitrate;
                }
            }

            // A stream with no level within the cap, or none matching the filter, contributes no
            // pair.
            if (localPickedAudioQualityLevel != null) {
                pickedAudioQualityLevel = localPickedAudioQualityLevel;
            } else {
                //no quality level is smaller than the bitrate cap,
                // continue to the next stream index irrespective of its quality level
                continue;
            }

            highestBitratePairs.add(new AudioStreamAndQualityPair(pickedAudioStream, pickedAudioQualityLevel));
        }

        List<AudioStreamAndQualityPair> pairs = highestBitratePairs.build();
        // For example, with a cap of 64000 and every level at 96000, no pair is built and null is
        // returned.
        if (pairs.isEmpty()) {
            return null;
        }

        // Select audio stream with best quality level
        AudioStreamAndQualityPair highestBitratePair = null;
        int highestBitrate = 0;

        for (AudioStreamAndQualityPair streamAndQualityPair : pairs) {
            final int currentBitrate = streamAndQualityPair.mAudioQualityLevel.getBitrate();

            // Strict > keeps the earliest stream on ties. If two streams both peak at 128000, the
            // one listed first wins.
            if (currentBitrate > highestBitrate) {
                highestBitratePair = streamAndQualityPair;
                highestBitrate = currentBitrate;
            }
        }

        return highestBitratePair;
    }

    /**
     * Takes a list of stream indices and returns a AudioStreamAndQualityLevel pair with the lowest bitrate
     */
    @Nullable
    public static AudioStreamAndQualityPair getLowestBitratePair(
            @Nonnull final List<StreamIndex> audioStreamIndices) {

        Preconditions.checkNotNull(audioStreamIndices, "audioStreams");
        Preconditions.checkArgument(!audioStreamIndices.isEmpty(), "audioStreams cannot be empty");
        // Only the first stream is checked, but every stream is indexed at [0] below, so each must
        // have at least one level.
        Preconditions.checkArgument(audioStreamIndices.get(0).getSortedQualityLevels(0).length != 0,
                "audio stream index must have at least one quality level");

        int lowestBitrate = Integer.MAX_VALUE;
        StreamIndex lowestBitrateStream = null;

        // Only the first entry of each stream's sorted levels is compared. On equal bitrates the
        // earlier stream is kept.
        for (StreamIndex streamIndex : audioStreamIndices) {
            int bitrate = streamIndex.getSortedQualityLevels(0)[0].getBitrate();
            if (bitrate < lowestBitrate) {
                lowestBitrate = bitrate;
                lowestBitrateStream = streamIndex;
            }
        }

        return new AudioStreamAndQualityPair(lowestBitrateStream,
                (AudioQualityLevel) lowestBitrateStream.getSortedQualityLevels(0)[0]);
    }
}
