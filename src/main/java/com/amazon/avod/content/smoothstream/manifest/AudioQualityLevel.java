package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioFormat;

import org.json.JSONObject;

/**
 * An {@code AudioQuality} is a subtype of {@link QualityLevel} and
 * represents a quality level that is associated with a multi-bitrate audio
 * stream.
 */
public interface AudioQualityLevel extends QualityLevel {

    int getAudioTag();

    int getSampleRate();

    int getBitsPerSample();

    int getNumChannels();

    JSONObject toJson();

    /**
     * These QualityLevel members are redeclared here with the same signatures, so one method in an
     * implementation satisfies both interfaces.
     */
    @Override
    int getBitrate();

    @Override
    int getNalUnitlengthField();

    AudioFormat getAudioFormat();

    @Override
    float getFrameRate();
}
