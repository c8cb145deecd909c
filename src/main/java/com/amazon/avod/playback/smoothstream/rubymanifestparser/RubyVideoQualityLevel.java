/*
 * Immutable video quality level that adds the maximum width and height to the base quality level.
 * RubyStreamIndex builds it for video streams from elements 0 and 1 of the native video metadata.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.VideoQualityLevel;

public class RubyVideoQualityLevel extends RubyQualityLevel implements VideoQualityLevel {

    public final int mMaxWidth;
    public final int mMaxHeight;

    /**
     * The width and height are stored unchecked, so zero passes through as is.
     */
    public RubyVideoQualityLevel(final int index, final int bitrate, final String fourCC, final String codecData, final int nalUnitlengthField,
                          final int maxWidth, final int maxHeight) {
        super(index, bitrate, fourCC, codecData, nalUnitlengthField);
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override
    public int getMaxWidth() {
        return mMaxWidth;
    }
}
