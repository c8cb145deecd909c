/*
 * Singleton exposing four server settings under g2s2_ keys through the CVBRSupportConfig getters.
 * Each getter reads its ConfigurationValue on every call rather than holding a copy taken at
 * construction.
 */
package com.amazon.avod.dash.config.g2s2;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Settings of the G2S2 heuristics for capped variable bitrate content: how much a bitrate change
 * costs and how many fragments ahead are looked at.
 */
public class G2S2CVBRSupportConfig extends MediaConfigBase implements CVBRSupportConfig {
    private static final G2S2CVBRSupportConfig INSTANCE = new G2S2CVBRSupportConfig();

    /**
     * The defaults give a penalty factor range from 0.5 to 1.5, a variation cost of 0.1 and three
     * fragments of foresight.
     */
    public final ConfigurationValue<Float> mMinBitrateVariationPenaltyFactor = newFloatConfigValue("g2s2_minBitrateVariationPenaltyFactor", 0.5f);
    public final ConfigurationValue<Float> mMaxBitrateVariationPenaltyFactor = newFloatConfigValue("g2s2_maxBitrateVariationPenaltyFactor", 1.5f);
    public final ConfigurationValue<Float> mBitrateVariationCost = newFloatConfigValue("g2s2_bitrateVariationCost", 0.1f);
    public final ConfigurationValue<Integer> mNumForesightFragments = newIntConfigValue("g2s2_numForesightFragments", 3);

    public static G2S2CVBRSupportConfig getInstance() {
        return INSTANCE;
    }

    private G2S2CVBRSupportConfig() {
    }

    @Override
    public double getMinBitrateVariationPenaltyFactor() {
        return mMinBitrateVariationPenaltyFactor.getValue();
    }

    @Override
    public double getMaxBitrateVariationPenaltyFactor() {
        return mMaxBitrateVariationPenaltyFactor.getValue();
    }

    @Override
    public double getBitrateVariationCost() {
        // The Float is unboxed and widened to double, so float rounding carries over: the 0.1f
        // default reads back as 0.10000000149011612, while 0.5f stays exactly 0.5.
        return mBitrateVariationCost.getValue();
    }

    @Override
    public int getNumForesightFragments() {
        return mNumForesightFragments.getValue();
    }
}
