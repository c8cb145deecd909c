/*
 * Wraps a raw video quality level, adding width and height access and an HD test on top of the
 * base wrapper, which is built from the same level, index and timescale.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

public class SmoothStreamVideoQualityLevel extends SmoothStreamQualityLevel implements VideoQualityLevel {

    public final com.amazon.avod.playback.smoothstream.VideoQualityLevel mVideoQualityLevel;

    public SmoothStreamVideoQualityLevel(final com.amazon.avod.playback.smoothstream.VideoQualityLevel videoQualityLevel, final int index,
            final long timeScale) {
        super(videoQualityLevel, index, timeScale);
        mVideoQualityLevel = videoQualityLevel;
    }

    @Override
    public boolean isHD() {
        // Either dimension is enough: 1280x536 counts as HD by width, and 960x720 by height.
        return mVideoQualityLevel.getMaxHeight() >= 720 || mVideoQualityLevel.getMaxWidth() >= 1280;
    }

    @Override
    public int getMaxHeight() {
        return mVideoQualityLevel.getMaxHeight();
    }

    @Override
    public int getMaxWidth() {
        return  mVideoQualityLevel.getMaxWidth();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality needs both the base wrapper fields and the wrapped raw video level to match;
        // hashCode folds in the same level, so equal objects hash alike.
        if (!super.equals(o)) return false;

        final SmoothStreamVideoQualityLevel that = (SmoothStreamVideoQualityLevel) o;

        return mVideoQualityLevel != null ? mVideoQualityLevel.equals(that.mVideoQualityLevel) : that.mVideoQualityLevel == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mVideoQualityLevel != null ? mVideoQualityLevel.hashCode() : 0);
        return result;
    }
}
