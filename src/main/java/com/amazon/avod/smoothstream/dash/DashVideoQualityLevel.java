/*
 * Video form of the DASH quality level: it adds an HD test on the resolution that the base
 * constructor read, and its size getters simply delegate to the base class.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

/**
 * Quality level of a DASH video representation.
 */
public class DashVideoQualityLevel extends DashQualityLevel implements VideoQualityLevel
{
    public DashVideoQualityLevel(final DashManifestJni manifestJni, final long qualityLevelHandle, final boolean isSegmentTemplateBased)
    {
        super(manifestJni, qualityLevelHandle, isSegmentTemplateBased);
    }

    @Override
    public int getMaxHeight()
    {
        return super.getMaxHeight();
    }

    @Override
    public int getMaxWidth()
    {
        return super.getMaxWidth();
    }

    @Override
    public boolean isHD()
    {
        final int maxHeight = getMaxHeight();
        final int maxWidth = getMaxWidth();

        // HD when either dimension reaches the 720p threshold. 1280x720 and 1280x536 count as HD
        // and 960x540 does not; when both are 0 the result is false.
        return maxHeight >= 720
                || maxWidth >= 1280;
    }
}
