package com.amazon.avod.media.playback.android;

/**
 * A video view whose measured size can be pinned, so that the video region is laid out exactly.
 */
public interface FixedDimensionView {
    /**
     * @param width the width to measure to, in pixels
     * @param height the height to measure to, in pixels
     */
    void setFixedDimensions(int width, int height);
}
