package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for audio formats and audio track languages.
 */
public class AudioTrackUtils {
    /** Converts a fourCC to an AudioFormat, taking channel configuration into consideration. */
    public static AudioFormat convertFourCCToAudioFormat(@Nonnull final String fourCC,
                                                         @Nullable final String channelConfiguration) {
        // A null fourCC throws NullPointerException here. A null channelConfiguration is allowed
        // and keeps the fourCC mapping.
        Preconditions.checkNotNull(fourCC, "fourCC");

        AudioFormat format;

        // Matching ignores case. Any other fourCC, including an empty one, falls through to
        // STEREO.
        if (AudioStreamType.ATMOS.fourCC.equalsIgnoreCase(fourCC)) {
            format = AudioFormat.AC_3_7_1;
        } else if (AudioStreamType.DDP.fourCC.equalsIgnoreCase(fourCC)) {
            format = AudioFormat.AC_3_5_1;
        } else {
            format = AudioFormat.STEREO;
        }

        // A channel configuration of "A000" forces STEREO.
        if (format != AudioFormat.STEREO
                && channelConfiguration != null
                && channelConfiguration.equalsIgnoreCase("A000")) {
            format = AudioFormat.STEREO;
        }

        return format;
    }

    /**
     * Picks a language code from a set of available audio tracks for display to the user.
     * @param audioTrackIds a list of audio track IDs we intend to use for playback. The function
     *                      finds the language codes of these tracks and returns a language code to
     *                      display to the user.
     * @param metadataList list of all available audio track metadata
     * @return the first candidate language code, or null if there is none
     */
    @Nullable
    public static String getDefaultLanguageCode(@Nonnull final ImmutableList<String> audioTrackIds,
                                                @Nonnull final ImmutableList<AudioTrackMetadata> metadataList) {
        // Both lists must be non-null. An empty metadataList finds no match and no default track,
        // so the result is null.
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(metadataList, "metadataList");

        final ImmutableList<String> candidateLanguages;

        // If there's only one language, pick it.
        if (metadataList.size() == 1) {
            // With exactly one track, its language wins even if audioTrackIds is empty or does not
            // contain its ID. It can be "", never null.
            candidateLanguages = ImmutableList.of(metadataList.get(0).mLanguageCode);
        } else {
            // Get the list of audio track ids we're currently using for playback, and map to their
            // languages.
            final Set<String> languageSet = new LinkedHashSet<>();

            // The outer loop runs over audioTrackIds, so the result follows the order of the
            // requested IDs. The LinkedHashSet keeps first-insertion order and drops repeated
            // languages. Example: ids ["b","a"] with a→"en" and b→"de" returns "de".
            for (final String audioTrackIdInUse: audioTrackIds) {
                for (final AudioTrackMetadata metadata: metadataList) {
                    if (metadata.mAudioTrackId.equals(audioTrackIdInUse)) {
                        languageSet.add(metadata.mLanguageCode);
                    }
                }
            }

            if (languageSet.isEmpty()) {
                // None of the given IDs matched; fall back to the first default audio track.
                AudioTrackMetadata defaultAudioTrack = null;
                // When several tracks are flagged default, the first in metadataList wins.
                for (final AudioTrackMetadata metadata: metadataList) {
                    if (metadata.mIsDefaultTrack) {
                        defaultAudioTrack = metadata;
                        break;
                    }
                }
                candidateLanguages = defaultAudioTrack != null ? ImmutableList.of(defaultAudioTrack.mLanguageCode) : ImmutableList.<String>of();
            } else {
                candidateLanguages = ImmutableList.copyOf(languageSet);
            }
        }
        // Null only when nothing matched and no track is a default. An empty language code is
        // returned as "", not as null.
        return candidateLanguages.isEmpty() ? null : candidateLanguages.get(0);
    }
}
