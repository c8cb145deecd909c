package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Configuration values for Multi-Period (AuxiliaryCards) feature
 */
public class AuxiliaryCardsConfig extends MediaConfigBase {
    /**
     * Null until the first getInstance call creates it.
     */
    public static AuxiliaryCardsConfig INSTANCE;

    /**
     * Whether auxiliary card stitching is enabled by WebLab
     */
    public final ConfigurationValue<Boolean> mIsAuxiliaryCardStitchingEnabledByWebLab =
            newBooleanConfigValue("auxiliaryCards_isAuxiliaryCardStitchingEnabledByWebLab", false);

    /**
     * Whether auxiliary card stitching is enabled in beta
     */
    public final ConfigurationValue<Boolean> mIsAuxiliaryCardStitchingEnabledInBeta =
            newBooleanConfigValue("auxiliaryCards_isAuxiliaryCardStitchingEnabledInBeta", false);

    /*
     * Config to control if Auxiliary Cards should be requested. Should be default to false.
     */
    public final ConfigurationValue<Boolean> mShouldRequestAuxiliaryCards =
            newBooleanConfigValue("auxiliaryCards_shouldRequestAuxiliaryCards", false);

    /*
     * Config to control if the Multi-Period stitch type should be requested.
     * Should be default to false.
     */
    public final ConfigurationValue<Boolean> mShouldRequestMultiPeriodStitchType =
            newBooleanConfigValue("auxiliaryCards_shouldRequestMultiPeriodStitchType", false);

    /*
    * Config to decide if we need to use initialization segment source URL or not.
    * */
    public final ConfigurationValue<Boolean> mShouldUseInitSegmentSourceUrl =
            newBooleanConfigValue("auxiliaryCards_shouldUseInitSegmentSourceUrl", false);

    /**
     * Private so that instances come only from getInstance.
     */
    private AuxiliaryCardsConfig() {
    }

    /**
     * Lazily creates the single instance. It is synchronized on the class so that concurrent first
     * calls cannot build two.
     */
    public synchronized static AuxiliaryCardsConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AuxiliaryCardsConfig();
        }
        return INSTANCE;
    }
}
