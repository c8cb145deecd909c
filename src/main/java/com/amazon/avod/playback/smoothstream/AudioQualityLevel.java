/*
 * Adds the audio tag, sample format, channel count, sample rate and package size to a base quality
 * level.
 */
package com.amazon.avod.playback.smoothstream;

/**
 * An audio {@link QualityLevel} with its sample format.
 */
@Deprecated
public interface AudioQualityLevel extends QualityLevel {
    int getAudioTag();

    int getBitsPerSample();

    int getNumChannels();

    int getPackageSize();

    int getSampleRate();

    boolean isAtmos();
}
