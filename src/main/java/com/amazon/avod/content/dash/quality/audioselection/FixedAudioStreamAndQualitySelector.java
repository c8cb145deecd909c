/*
 * Picks the one audio stream and quality level whose bitrate is nearest a fixed target. Each
 * stream offers its closest level, and the stream whose level differs least from the target wins.
 */
package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Finds audio stream has quality that best match the given fixed bitrate.
 */

public class FixedAudioStreamAndQualitySelector implements AudioStreamAndQualitySelector {

    /**
     * Target bitrate that each stream's quality levels are measured against.
     */
    public final int mBitrate;

    public FixedAudioStreamAndQualitySelector(final int bitrate) {
        Preconditions.checkArgument(bitrate > 0, "bitrate must be non negative");
        mBitrate = bitrate;
    }

    @Override
    public List<AudioStreamAndQualityPair> select(final List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(audioStreams.size() > 0, "Number of audio streams must be positive");

        StreamIndex selectedStreamIndex = audioStreams.get(0);
        // Starting choice of the first stream's first sorted level, kept only if no stream's
        // difference beats Integer.MAX_VALUE.
        AudioQualityLevel selectedLevel = (AudioQualityLevel) selectedStreamIndex.getSortedQualityLevels(0)[0];
        int smallestBitrateDiff = Integer.MAX_VALUE;

        for (final StreamIndex streamIndex : audioStreams) {
            final QualityLevel level = streamIndex.getClosestQualityLevel(0, mBitrate);
            final int curBitrateDiff = Math.abs(level.getBitrate() - mBitrate);
            // Strict less-than keeps the earlier stream on ties: with a target of 128000, levels
            // of 96000 and 160000 both differ by 32000, so the first stream stays selected.
            if (curBitrateDiff < smallestBitrateDiff) {
                smallestBitrateDiff = curBitrateDiff;
                selectedStreamIndex = streamIndex;
                selectedLevel = (AudioQualityLevel) level;
            }
        }

        // Always returns exactly one pair.
        return ImmutableList.of(new AudioStreamAndQualityPair(selectedStreamIndex, selectedLevel));
    }
}
