package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioStreamType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link AudioStreamAndQualitySelector} implementation that attempts to select the highest-quality audio stream of
 * the desired audio format that is sufficiently close to the given bitrate cap.
 *
 * If no such audio stream is found, fallback to choosing the highest-quality audio stream that is sufficiently close
 * to the bitrate cap, among all audio formats.
 *
 * If no such audio stream is found, fallback to choosing the lowest-quality audio stream, among all audio formats.
 */
public class AudioFormatBasedStreamAndQualitySelector implements AudioStreamAndQualitySelector {
    public final int mBitrateCap;
    public final String mPreferredFourCC;

    public AudioFormatBasedStreamAndQualitySelector(final int bitrateCap, @Nonnull final String preferredFourCC) {
        Preconditions.checkArgument(bitrateCap > 0, "bitrateCap must be positive");
        mBitrateCap = bitrateCap;
        Preconditions.checkNotNull(preferredFourCC, "preferredFourCC");
        mPreferredFourCC = preferredFourCC;
    }

    @Nonnull
    @Override
    public List<AudioStreamAndQualityPair> select(@Nonnull final List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(),
                "audioStreams cannot be empty");
        // Only the first stream is checked here; the later helper calls validate the streams they
        // receive.
        Preconditions.checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0,
                "audio stream index must have at least one quality level");

        // Match DDP streams when ATMOS is preferred. Otherwise, nothing would match in here.
        String fourCC = AudioStreamType.ATMOS.fourCC.equalsIgnoreCase(mPreferredFourCC)
                ? AudioStreamType.DDP.fourCC : mPreferredFourCC;

        //Find first audio stream matching the preferred format, if any.

        StreamIndex preferredAudioStream = null;
        // Only the first stream with the matching fourCC is kept. Later streams of the same format
        // are not considered at this step, even with higher bitrates.
        for (final StreamIndex audioStreamIndex : audioStreams) {
            if (fourCC.equals(audioStreamIndex.getFourCC())) {
                preferredAudioStream = audioStreamIndex;
                break;
            }
        }

        //When we pre-filter audio streams as above and use getHighestBitratePair(bitrateCap) below, we want to go for
        //highest bitrate possible as long as it's lower than bitrate cap. So we need to call with null as fourCCFilter
        //as a fallback in case we have ATMOS or DDP tracks with incompatible bitrates.
        AudioStreamAndQualityPair audioStreamAndQualityPair = null;
        if (preferredAudioStream != null) {
            // As in the track-ID selector, levels are filtered by the unmapped preferred fourCC.
            // With ATMOS, only ATMOS-tagged levels inside the DDP stream qualify.
            audioStreamAndQualityPair =
                    AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(preferredAudioStream), mPreferredFourCC, mBitrateCap);
        }

        if (audioStreamAndQualityPair != null) {
            return ImmutableList.of(audioStreamAndQualityPair);
        }

        // Take the highest bitrate audio stream that's lower than cap but don't consider fourccs
        audioStreamAndQualityPair = AudioStreamSelectionUtils.getHighestBitratePair(audioStreams, null, mBitrateCap);

        if (audioStreamAndQualityPair != null) {
            return ImmutableList.of(audioStreamAndQualityPair);
        }

        //If there is no audio steam below bitrate cap, pick the audio stream with the lowest bitrate.
        audioStreamAndQualityPair = AudioStreamSelectionUtils.getLowestBitratePair(audioStreams);
        // Every path returns exactly one pair, taken from the first step that succeeds.
        return ImmutableList.of(audioStreamAndQualityPair);
    }
}
