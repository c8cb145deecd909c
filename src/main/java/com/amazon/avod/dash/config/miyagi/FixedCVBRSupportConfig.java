/*
 * Resolves the four CVBR tuning values once, from three override maps and a wrapped
 * CVBRSupportConfig, and then serves them from final fields. The constructor asks the wrapped
 * config for each default. It hands that default, with a key prefixed cvbr_, to the base class
 * lookup for the value's type. The getters only return what was stored, so after construction the
 * wrapped config is never read again.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;
import java.util.Map;

/**
 * Fixed implementation of the {@link CVBRSupportConfig}. Every value is resolved once, at construction: an override
 * replaces the wrapped config's value, and a value that fails to parse keeps the wrapped value.
 */
public class FixedCVBRSupportConfig extends HeuristicsConfigBase implements CVBRSupportConfig {
    private final double mMinBitrateVariationPenaltyFactor;
    private final double mMaxBitrateVariationPenaltyFactor;
    private final double mBitrateVariationCost;
    private final int mNumForesightFragments;

    public FixedCVBRSupportConfig(final Map<String, String> debugOverride,
            final Map<String, String> sessionSettingsOverride,
            final Map<String, String> appLoadOverride,
            final CVBRSupportConfig config) {
        // Java requires this call first, and every lookup below depends on the override maps it
        // hands to the base class.
        super(debugOverride, sessionSettingsOverride, appLoadOverride);
        // The wrapped config's getter is always called to supply the default, even when an
        // override for the key exists.
        mMinBitrateVariationPenaltyFactor = getDoubleConfigValue("cvbr_minBitrateVariationPenaltyFactor", config.getMinBitrateVariationPenaltyFactor());
        mMaxBitrateVariationPenaltyFactor = getDoubleConfigValue("cvbr_maxBitrateVariationPenaltyFactor", config.getMaxBitrateVariationPenaltyFactor());
        mBitrateVariationCost = getDoubleConfigValue("cvbr_bitrateVariationCost", config.getBitrateVariationCost());
        // Overrides are looked up under these exact key strings, so renaming a key leaves any
        // override set under the old name unused. The count goes through the integer lookup while
        // the other three use the double lookup.
        mNumForesightFragments = getIntegerConfigValue("cvbr_numForesightFragments", config.getNumForesightFragments());
    }

    @Override
    public double getMinBitrateVariationPenaltyFactor() {
        return mMinBitrateVariationPenaltyFactor;
    }

    @Override
    public double getMaxBitrateVariationPenaltyFactor() {
        return mMaxBitrateVariationPenaltyFactor;
    }

    @Override
    public double getBitrateVariationCost() {
        return mBitrateVariationCost;
    }

    @Override
    public int getNumForesightFragments() {
        return mNumForesightFragments;
    }
}
