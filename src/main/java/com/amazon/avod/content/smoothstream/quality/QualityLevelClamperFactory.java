package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.util.DataUnit;

/**
 * Factory for {@link QualityLevelClamper}, creating new instances of the clamper based upon the configured server values.
 */
public class QualityLevelClamperFactory {
    /**
     * Number of bits in one kilobit, as reported by DataUnit.
     */
    public static final int BITS_IN_A_KILO_BIT = (int) DataUnit.KILOBITS.toBits(1.0F);

    /**
     * Largest kilobit count that converts to bits without overflowing int. For example, 1,000 bits
     * per kilobit gives 2,147,483.
     */
    public static final int KILO_BIT_CEILING = Integer.MAX_VALUE / BITS_IN_A_KILO_BIT;

    public final ContentSessionConfiguration mHeuristicConfig;

    public QualityLevelClamperFactory(final ContentSessionConfiguration heuristicConfig) {
        this.mHeuristicConfig = heuristicConfig;
    }

    /**
     * Creates a quality level clamper that bounds between server set values, i.e. the ranges are dependent upon the parameters that are set on the server end for a group of clients.
     *
     * @param manifest Manifest to clamp
     *
     * @return Server bounded range that acts as a filter / clamper for validating a QualityLevel is within range.
     */
    public QualityLevelClamper newServerConfigurableQualityLevelClamper(final Manifest manifest) {
        // Ranges come from session configuration; they are read anew for each clamper.
        return new QualityLevelClamper(manifest, mHeuristicConfig.mBitrateRange,
                                       mHeuristicConfig.mHorizontalResolutionRange,
                                       mHeuristicConfig.mVerticalResolutionRange);
    }

}
