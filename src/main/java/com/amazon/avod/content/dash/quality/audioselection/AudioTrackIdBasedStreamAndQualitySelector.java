package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Streaming stream and quality selector that is based on audio trackIds and bitrate.
 */
public class AudioTrackIdBasedStreamAndQualitySelector implements AudioStreamAndQualitySelector {

    // List of audioTrackIds (in preferred order)
    public final List<String> mAudioTrackIds;
    // Audio track Id that gets the primary bitrate cap; defaults to the first audioTrackId
    public final String mPrimaryTrackId;

    /**
     * Codec code preferred within each track. A value equal to the Atmos code, in any case, is
     * matched against streams as DD+.
     */
    public final String mPreferredFourCC;

    // Bitrate caps for the primary track and for all other tracks
    public final int mPrimaryBitrateCap;
    /**
     * Not checked for positivity. When it lies below every level of a non-primary track, that
     * track takes the lowest-bitrate path.
     */
    public final int mSecondaryBitrateCap;

    // Whether tracks other than the primary one are capped by the secondary bitrate cap
    public final boolean mEnableSecondaryTrackQualityConfig;


    /**
     * The track id list is stored as given, so later changes to the caller's list show up in
     * selection.
     */
    public AudioTrackIdBasedStreamAndQualitySelector(final List<String> audioTrackIds,
                                                     final String primaryTrackId,
                                                     final int primaryBitrateCap,
                                                     final int secondaryBitrateCap,
                                                     final String preferredFourCC,
                                                     final boolean enableSecondaryTrackQualityConfig
    ) {
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        mAudioTrackIds = audioTrackIds;
        // An empty list fails here with IllegalStateException. A null primaryTrackId falls back to
        // the first id.
        Preconditions.checkState(audioTrackIds.size() > 0, "audioTrackIds cannot be empty");
        Preconditions.checkState(primaryBitrateCap > 0, "bitrate must be positive");
        mPrimaryTrackId = primaryTrackId == null ? audioTrackIds.get(0) : primaryTrackId;
        mPrimaryBitrateCap = primaryBitrateCap;
        mSecondaryBitrateCap = secondaryBitrateCap;
        mPreferredFourCC = Preconditions.checkNotNull(preferredFourCC, "preferredFourCC");
        mEnableSecondaryTrackQualityConfig = enableSecondaryTrackQualityConfig;
    }

    /**
     * High level approach:
     * <ul>
     *     <li>Filter streams based on audioTrackIds configuration, in the configured order</li>
     * </ul>
     *
     * <ul>
     * For each audioTrackId, a stream and quality will be selected based on:
     *
     *     <li>If no streams meet the bitrate cap criteria, the lowest bitrate stream is passed</li>
     *     <li>Otherwise, following are the preferences:</li>
     *
     *     <li>matching <b>Codec</b> with preferredFourCC (Atmos is matched as DD+)</li>
     *     <li>the highest bitrate quality under the provided bitrate ceiling</li>
     * </ul>
     */
    @Override
    public List<AudioStreamAndQualityPair> select(List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        // Only the first stream is checked here. In the capped-secondary path, each stream of a
        // requested track is checked again before use.
        Preconditions.checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0,
                "audio stream index must have at least one quality level");

        // In this path each track id gets its own cap: the primary id uses the primary cap, every
        // other id the secondary cap.
        if (mEnableSecondaryTrackQualityConfig) {
            // if bitrate cap will result in no qualities, playback should still work if lowest track is picked
            String fourCCToMatch = mPreferredFourCC;
            if(AudioStreamType.ATMOS.fourCC.equalsIgnoreCase(mPreferredFourCC)) {
                // Treat Atmos as DD+ while matching codecs
                fourCCToMatch = AudioStreamType.DDP.fourCC;
            }

            final ArrayList<AudioStreamAndQualityPair> selectedAudioStreamAndQualityPairs = new ArrayList<>();
            for (final String audioTrackId : mAudioTrackIds) {
                final ArrayList<StreamIndex> selectedAudioStreams = new ArrayList<>();
                final ArrayList<StreamIndex> filteredAudioStreams = new ArrayList<>();
                final int bitrateCap = audioTrackId.equals(mPrimaryTrackId) ? mPrimaryBitrateCap : mSecondaryBitrateCap;

                // Filter streams based on bitrate cap
                for (StreamIndex audioStream : audioStreams) {
                    if (audioStream.getAudioTrackId().equals(audioTrackId)) {
                        Preconditions.checkNotNull(audioStream, "audioStream");
                        Preconditions.checkArgument(audioStream.getSortedQualityLevels(0).length != 0,
                                "audio stream index must have at least one quality level");

                        // Include only streams that have qualityLevels within the bitrate cap
                        if (Arrays.stream(audioStream.getSortedQualityLevels(0)).anyMatch(qualityLevel -> qualityLevel.getBitrate() <= bitrateCap)) {
                            selectedAudioStreams.add(audioStream);
                        } else {
                            filteredAudioStreams.add(audioStream);
                        }
                    }
                }

                if (selectedAudioStreams.size() > 0) {
                    AudioStreamAndQualityPair audioStreamAndQualityPair = null;

                    // Look for 4cc Codec match for primary preference
                    for (StreamIndex audioStream : selectedAudioStreams) {
                        // Case-sensitive, unlike the Atmos check above. The first selected stream
                        // of the preferred codec that yields a pair wins.
                        if (fourCCToMatch.equals(audioStream.getFourCC())) {
                            audioStreamAndQualityPair = AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(audioStream), fourCCToMatch, bitrateCap);
                            if (audioStreamAndQualityPair != null) {
                                break;
                            }
                        }
                    }

                    // Falls back to the first selected stream in manifest order, whatever its
                    // codec.
                    if (audioStreamAndQualityPair == null) {
                        // prefer the highest audio quality of the first selected stream within bitrate cap
                        audioStreamAndQualityPair = AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(selectedAudioStreams.get(0)),
                                null,
                                audioTrackId.equals(mPrimaryTrackId) ? mPrimaryBitrateCap : mSecondaryBitrateCap);
                    }
                    selectedAudioStreamAndQualityPairs.add(audioStreamAndQualityPair);
                    continue;
                }

                // If bitrate cap filtering results in no selected streams, then select lowest bitrate stream
                if (!filteredAudioStreams.isEmpty()) {
                    // Prefer the lowest bitrate quality with a matching Codec
                    selectedAudioStreamAndQualityPairs.add(getLowestBitratePair(filteredAudioStreams, fourCCToMatch));
                    continue;
                }

                // A track id with no streams at all ends the loop, so later track ids get no
                // selection.
                break;
            }

            // Empty only when the first track id has no stream. Falls back to the lowest bitrate
            // across all streams.
            if (selectedAudioStreamAndQualityPairs.isEmpty()) {
                DLog.warnf("Cannot find any audio streams for the given audio track ids, selecting the lowest audio bitrate");
                selectedAudioStreamAndQualityPairs.add(AudioStreamSelectionUtils.getLowestBitratePair(audioStreams));
            }
            return selectedAudioStreamAndQualityPairs;
        }

        // Without the secondary config, every track is capped by the primary cap.
        String fourCCToMatch = mPreferredFourCC;

        if(AudioStreamType.ATMOS.fourCC.equalsIgnoreCase(mPreferredFourCC)) {
            // Treat Atmos as DD+ while matching codecs
            fourCCToMatch = AudioStreamType.DDP.fourCC;
        }

        final ArrayList<AudioStreamAndQualityPair> selectedAudioStreamAndQualityPairs = new ArrayList<>();

        // Select one stream and quality for the first stream found for each audioTrackId
        for (final String audioTrackId : mAudioTrackIds) {
            // Only the first stream of each track id is used; every branch below breaks out after
            // adding one pair.
            for (final StreamIndex audioStream : audioStreams) {
                if (audioTrackId.equals(audioStream.getAudioTrackId())) {
                    AudioStreamAndQualityPair audioStreamAndQualityPair = null;
                    // Prefer a quality matching the preferred codec
                    if (fourCCToMatch.equals(audioStream.getFourCC())) {
                        audioStreamAndQualityPair = AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(audioStream), mPreferredFourCC, mPrimaryBitrateCap);
                        if (audioStreamAndQualityPair != null) {
                            selectedAudioStreamAndQualityPairs.add(audioStreamAndQualityPair);
                            break;
                        }
                    }

                    // Select the highest bitrate quality under the cap, of any codec
                    audioStreamAndQualityPair = AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(audioStream), null, mPrimaryBitrateCap);
                    if (audioStreamAndQualityPair != null) {
                        selectedAudioStreamAndQualityPairs.add(audioStreamAndQualityPair);
                        break;
                    }

                    // Select the lowest bitrate pair from audioStream
                    selectedAudioStreamAndQualityPairs.add(AudioStreamSelectionUtils.getLowestBitratePair(ImmutableList.of(audioStream)));
                    break;
                }
            }
        }

        // Empty only when no configured track id appears among the streams.
        if (selectedAudioStreamAndQualityPairs.isEmpty()) {
            DLog.warnf("Cannot find any audio streams for the given audio track ids, selecting the lowest audio bitrate");
            selectedAudioStreamAndQualityPairs.add(AudioStreamSelectionUtils.getLowestBitratePair(audioStreams));
        }
        return selectedAudioStreamAndQualityPairs;
    }

    // Lowest bitrate quality matching the given codec, or the overall lowest bitrate pair if none matches
    private static AudioStreamAndQualityPair getLowestBitratePair(final List<StreamIndex> audioStreams, final String fourCC) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        Preconditions.checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0,
                "audio stream index must have at least one quality level");

        int lowestBitrate = Integer.MAX_VALUE;
        AudioQualityLevel lowestLevel = null;
        StreamIndex lowestStream = null;
        // Levels are scanned in sorted order. Each stream stops at its first level that matches
        // the codec and beats the running minimum.
        for (final StreamIndex audioStream : audioStreams) {
            for (final QualityLevel qualityLevel : audioStream.getSortedQualityLevels(0)) {
                final int bitrate = qualityLevel.getBitrate();
                if ((fourCC == null || qualityLevel.getFourCC().equalsIgnoreCase(fourCC)) && bitrate < lowestBitrate) {
                    lowestLevel = (AudioQualityLevel) qualityLevel;
                    lowestBitrate = bitrate;
                    lowestStream = audioStream;
                    break;
                }
            }
        }

        // No level has the codec, so the codec preference is dropped.
        if (lowestLevel != null) {
            return new AudioStreamAndQualityPair(lowestStream, lowestLevel);
        }
        return AudioStreamSelectionUtils.getLowestBitratePair(audioStreams);
    }
}
