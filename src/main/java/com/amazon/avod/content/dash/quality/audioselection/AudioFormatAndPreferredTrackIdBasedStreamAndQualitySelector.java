package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioStreamType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link AudioStreamAndQualitySelector} implementation that attempts to select the highest-quality audio stream
 * matching a list of desired preferred audio track IDs, that is sufficiently close to the given bitrate
 * cap.
 *
 * If no such audio stream is found, fallback to choosing the highest-quality audio stream that is sufficiently close to the
 * bitrate cap, but only among the preferred audio format.
 *
 * If no such audio stream is found, fallback to choosing the highest-quality audio stream that is sufficiently close
 * to the bitrate cap, among all audio formats.
 *
 * If no such audio stream is found, fallback to choosing the lowest-quality audio stream, among all audio formats.
 */
public class AudioFormatAndPreferredTrackIdBasedStreamAndQualitySelector implements AudioStreamAndQualitySelector {
    public final int mBitrateCap;
    public final String mPreferredFourCC;
    public final List<String> mOrderedPreferredAudioTrackIds;
    public final AudioFormatBasedStreamAndQualitySelector mFallbackSelector;

    public AudioFormatAndPreferredTrackIdBasedStreamAndQualitySelector(
            final int bitrateCap,
            @Nonnull final String preferredFourCC,
            @Nonnull final List<String> orderedPreferredAudioTrackIds) {

        // The fallback is built before the checks below, so its own constructor rejects a
        // non-positive bitrateCap or a null preferredFourCC first.
        final AudioFormatBasedStreamAndQualitySelector audioFormatBasedStreamAndQualitySelector =
            new AudioFormatBasedStreamAndQualitySelector(bitrateCap, preferredFourCC);

        Preconditions.checkArgument(bitrateCap > 0, "bitrateCap must be positive");
        mBitrateCap = bitrateCap;
        Preconditions.checkNotNull(preferredFourCC, "preferredFourCC");
        mPreferredFourCC = preferredFourCC;
        Preconditions.checkNotNull(orderedPreferredAudioTrackIds, "preferredAudioTrackIds");
        // The list is stored by reference, not copied, and its order sets the order of candidates.
        mOrderedPreferredAudioTrackIds = orderedPreferredAudioTrackIds;
        Preconditions.checkNotNull(audioFormatBasedStreamAndQualitySelector, "audioFormatBasedStreamAndQualitySelector");
        mFallbackSelector = audioFormatBasedStreamAndQualitySelector;
    }

    @Nonnull
    @Override
    public List<AudioStreamAndQualityPair> select(@Nonnull final List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(),
                "audioStreams cannot be empty");
        // Only the first stream is checked for quality levels here; getHighestBitratePair checks
        // each stream it receives.
        Preconditions.checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0,
                "audio stream index must have at least one quality level");

        // Match DDP streams when ATMOS is preferred. Otherwise, nothing would match in here.
        String fourCC = AudioStreamType.ATMOS.fourCC.equalsIgnoreCase(mPreferredFourCC)
                ? AudioStreamType.DDP.fourCC : mPreferredFourCC;

        final ImmutableList.Builder<StreamIndex> streamIndexListBuilder = ImmutableList.builder();

        // The outer loop over track IDs adds streams for earlier IDs first. A stream matching two
        // IDs that differ only in case is added twice.
        for (String preferredTrackId : mOrderedPreferredAudioTrackIds) {
            for (StreamIndex streamIndex : audioStreams) {
                // The stream fourCC is compared case-sensitively, while the track ID is compared
                // ignoring case.
                if (fourCC.equals(streamIndex.getFourCC()) &&
                    preferredTrackId.equalsIgnoreCase(streamIndex.getAudioTrackId())) {
                    streamIndexListBuilder.add(streamIndex);
                }
            }
        }

        final ImmutableList<StreamIndex> streamIndexList = streamIndexListBuilder.build();

        if (!streamIndexList.isEmpty()) {
            // The level filter is the unmapped mPreferredFourCC. With ATMOS preferred, DDP streams
            // are matched above, but only their ATMOS-tagged levels can be picked here.
            final AudioStreamAndQualityPair selected =
                    AudioStreamSelectionUtils.getHighestBitratePair(streamIndexList, mPreferredFourCC, mBitrateCap);

            if (selected != null) {
                return ImmutableList.of(selected);
            }
        }

        // When no preferred track ID yields a level within the cap, selection ignores track IDs
        // and runs on the full, unfiltered list.
        return mFallbackSelector.select(audioStreams);
    }
}
