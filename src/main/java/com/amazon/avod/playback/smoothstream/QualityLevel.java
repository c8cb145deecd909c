/*
 * Describes one rendition read from a manifest: bitrate, codec data, four-character code, index
 * and NAL unit length field, all as plain values.
 */
package com.amazon.avod.playback.smoothstream;

/**
 * A quality level (bitrate rendition) of a stream of the smooth streaming manifest, as the native
 * manifest parser gives it.
 */
@Deprecated
public interface QualityLevel {
    int getBitrate();

    /**
     * Codec private data, hex encoded.
     */
    String getCodecData();

    String getFourCC();

    /**
     * Index of the quality level in its stream.
     */
    int getIndex();

    int getNalUnitlengthField();
}
