/*
 * A getter-only contract for one encoded rendition. The quality pickers in this package choose
 * among instances of it, held in sorted arrays.
 */
package com.amazon.avod.content.smoothstream.manifest;

/**
 * One encoding of a stream in a manifest: the bitrate, codec and timing of a single
 * quality level that fragments can be requested for.
 */
public interface QualityLevel {

    int getBitrate();

    String getFourCC();

    String getCodecData();

    int getNalUnitlengthField();

    long getTimeScale();

    float getFrameRate();

    /**
     * @return the frame width, 0 for a level without frames
     */
    int getMaxWidth();

    int getMaxHeight();
}
