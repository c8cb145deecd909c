/*
 * Immutable holder binding one audio stream index to the audio quality level picked from it; both
 * references must be non-null and are exposed as final fields.
 */
package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A simple holder class pairing a desired audio stream and a quality level
 */
public class AudioStreamAndQualityPair {
    public final StreamIndex mStreamIndex;
    public final AudioQualityLevel mAudioQualityLevel;

    public AudioStreamAndQualityPair(
            @Nonnull final StreamIndex streamIndex,
            @Nonnull final AudioQualityLevel audioQualityLevel) {

        // Each null check runs before its assignment, so a null argument throws
        // NullPointerException and no half-built pair escapes.
        Preconditions.checkNotNull(streamIndex, "streamIndex");
        mStreamIndex = streamIndex;

        Preconditions.checkNotNull(audioQualityLevel, "audioQualityLevel");
        mAudioQualityLevel = audioQualityLevel;
    }
}
