/*
 * Singleton holding the upscaler's configuration values. Each value is created once in the private
 * constructor with a key and a default, and most also take a config type; every getter reads the
 * current value. Its main job is deciding whether upscaling may run. isUpscalerEnabled combines
 * the user toggle with isUpscalerPossibleOnHardware, which first asks the weblab or the server
 * flag, then requires a 64-bit ABI, then applies optional chipset and model blocklists and
 * safelists in a fixed order. setUpscalerToggleEnabled is the only writer, and it changes only the
 * user toggle.
 */
package com.amazon.avod.upscaler;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.BetaConfigProvider;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.NoOpBetaConfig;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A container for the various configuration parameters associated with upscaling.
 */
public class UpscalerConfig extends MediaConfigBase {

    /**
     * Created eagerly at class load, so the constructor registers each configuration value once
     * per class loader.
     */
    private static final UpscalerConfig INSTANCE = new UpscalerConfig();

    private final ConfigurationValue<Boolean> mIsUpscalerEnabled;
    private final ConfigurationValue<Boolean> mUpscalerToggleEnabled;
    private final ConfigurationValue<Boolean> mIsUpscalerEnabledForDebug;
    private final ConfigurationValue<Boolean> mIsUpscalerEnabledForBeta;
    private final ConfigurationValue<Boolean> mIsUpscalerWeblabEnabled;
    private final ConfigurationValue<Boolean> mIsUpscalerEnabledForLiveContentOnly;
    private final ConfigurationValue<Float> mMaxFrameRateSupportedByUpscaler;
    private final ConfigurationValue<Boolean> mIsUpscalerChipsetSafelistEnabled;
    private final ConfigurationValue<Boolean> mIsUpscalerChipsetBlocklistEnabled;
    private final ConfigurationValue<List<String>> mUpscalerSafelistedChipsets;
    private final ConfigurationValue<List<String>> mUpscalerBlocklistedChipsets;
    private final ConfigurationValue<Boolean> mIsUpscalerModelSafelistEnabled;
    private final ConfigurationValue<Boolean> mIsUpscalerModelBlocklistEnabled;
    private final ConfigurationValue<List<String>> mUpscalerSafelistedModels;
    private final ConfigurationValue<List<String>> mUpscalerBlocklistedModels;
    private final TimeConfigurationValue mAvSyncThresholdAdjustmentForUpscaler;
    private final ConfigurationValue<Boolean> mShouldRequestYUV420PForUpscaler;
    private final ConfigurationValue<Boolean> mDynamicPerformanceEvaluationForUpscalerEnabled;
    private final ConfigurationValue<Boolean> mShouldDisableMCMDRendererSchemeIfUpscalerEnabled;
    private final ConfigurationValue<Boolean> mShouldPreInitializeUpscaler;
    private final ConfigurationValue<Boolean> mShouldAdjustMediaFormatForUpscaler;
    private final ConfigurationValue<Float> mMaxUpscaleFactor;
    private final ConfigurationValue<Boolean> mUpscalerToggleLocalized;

    private UpscalerConfig() {
        mIsUpscalerEnabled = newBooleanConfigValue("playback_isUpscalerEnabled_2", false, ConfigType.SERVER);
        // The user toggle defaults to on and is account-scoped, unlike the server-scoped flags;
        // setUpscalerToggleEnabled writes to it.
        mUpscalerToggleEnabled = newBooleanConfigValue("playback_isUpscalerToggleEnabled", true, ConfigType.ACCOUNT);
        mIsUpscalerEnabledForDebug = newBooleanConfigValue("playback_isUpscalerEnabledForDebug_2", false, ConfigType.SERVER);
        mIsUpscalerEnabledForBeta = newBooleanConfigValue("playback_isUpscalerEnabledForBeta_2", false, ConfigType.SERVER);
        // When true, the weblab alone decides enablement and mIsUpscalerEnabled is ignored.
        mIsUpscalerWeblabEnabled = newBooleanConfigValue("playback_isUpscalerWeblabEnabled_2", false, ConfigType.SERVER);
        mIsUpscalerEnabledForLiveContentOnly = newBooleanConfigValue("playback_isUpscalerEnabledForLiveContentOnly", true, ConfigType.SERVER);
        mMaxFrameRateSupportedByUpscaler = newFloatConfigValue("playback_maxFrameRateSupportedByUpscaler", 30.0f, ConfigType.SERVER);
        mIsUpscalerChipsetSafelistEnabled = newBooleanConfigValue("playback_isUpscalerChipsetSafelistEnabled", false, ConfigType.SERVER);
        mIsUpscalerChipsetBlocklistEnabled = newBooleanConfigValue("playback_isUpscalerChipsetBlocklistEnabled", false, ConfigType.SERVER);
        // Entries are compared with Build.BOARD, each trimmed and matched case-insensitively. This
        // default list matters only when the chipset safelist flag is on, and that flag defaults
        // to off.
        mUpscalerSafelistedChipsets =
                newSemicolonDelimitedStringListConfigurationValue("playback_upscalerSafelistedChipsets", new String[]{
                        "msm8998", "sdm845", "msmnile", "kona",
                        "sdm710", "sm7125", "sm7150", "sd765G",
                        "trinket", "sdm675", "RM6833","k6833v1_64",
                        "k6853v1_64_6360", "k6877v1_64", "oplus6877", "RM6877"});
        // Empty by default, so an enabled chipset blocklist rejects nothing until the server
        // supplies entries.
        mUpscalerBlocklistedChipsets =
                newSemicolonDelimitedStringListConfigurationValue("playback_upscalerBlocklistedChipsets", new String[0]);
        mIsUpscalerModelSafelistEnabled = newBooleanConfigValue("playback_isUpscalerModelSafelistEnabled", false, ConfigType.SERVER);
        mIsUpscalerModelBlocklistEnabled = newBooleanConfigValue("playback_isUpscalerModelBlocklistEnabled", false, ConfigType.SERVER);
        // Both model lists default to empty, so turning on the model safelist without supplying
        // entries rejects every device.
        mUpscalerSafelistedModels = newSemicolonDelimitedStringListConfigurationValue("playback_upscalerSafelistedModels", new String[0]);
        mUpscalerBlocklistedModels = newSemicolonDelimitedStringListConfigurationValue("playback_upscalerBlocklistedModels", new String[0]);
        // Defaults to 30 ms, given as a TimeSpan with milliseconds as the unit.
        mAvSyncThresholdAdjustmentForUpscaler = newTimeConfigurationValue("playback_avSyncThresholdAdjustmentForUpscalerInMillis",
                TimeSpan.fromMilliseconds(30L), TimeUnit.MILLISECONDS);
        mShouldRequestYUV420PForUpscaler = newBooleanConfigValue("playback_shouldRequestYUV420PForUpscaler", true, ConfigType.SERVER);
        mDynamicPerformanceEvaluationForUpscalerEnabled = newBooleanConfigValue("playback_dynamicPerformanceEvaluationForUpscalerEnabled", false, ConfigType.SERVER);
        mShouldDisableMCMDRendererSchemeIfUpscalerEnabled = newBooleanConfigValue("playback_shouldDisableMCMDRendererSchemeIfUpscalerEnabled", false, ConfigType.SERVER);
        mShouldPreInitializeUpscaler = newBooleanConfigValue("playback_shouldPreInitializeUpscaler", true, ConfigType.SERVER);
        mShouldAdjustMediaFormatForUpscaler = newBooleanConfigValue("playback_shouldAdjustMediaFormatForUpscaler", true, ConfigType.SERVER);
        // Unlike its neighbours, this value is created without an explicit ConfigType argument.
        mMaxUpscaleFactor = newFloatConfigValue("playback_maxUpscaleFactor", 2.0f);
        mUpscalerToggleLocalized = newBooleanConfigValue("playback_upscalerToggleLocalized", false, ConfigType.SERVER);
    }

    public static UpscalerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Checks if hardware is 64 bit.
     */
    private boolean is64Bit() {
        // An empty array means the device exposes no 64-bit ABI; a null array is treated the same
        // way.
        final String[] abis = Build.SUPPORTED_64_BIT_ABIS;
        return abis != null && abis.length > 0;
    }

    /**
     * Checks if upscaler is enabled either by the weblab or config.
     * <p>
     * The upscaler weblab enablement takes priority over config. In other words, if both the upscaler weblab and config are enabled, the upscaler weblab will determine whether or not the upscaler is enabled.
     */
    private boolean isUpscalerEnabledByWeblabOrConfig() {
        // Both beta config singletons must exist; otherwise this throws NullPointerException
        // before any flag is read.
        Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
        Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);

        // The weblab path takes precedence: when the weblab flag is on, mIsUpscalerEnabled is
        // never consulted.
        if (mIsUpscalerWeblabEnabled.getValue()) {
            final MobileWeblab upscalerWeblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_UPSCALER_484213");
            // A weblab missing from the map counts as disabled rather than falling back to the
            // config flag.
            if (upscalerWeblab == null) {
                return false;
            }

            // The weblab is triggered before its treatment is read; any treatment other than C
            // enables the upscaler.
            upscalerWeblab.trigger();
            return upscalerWeblab.getCurrentTreatment() != WeblabTreatment.C;
        }

        return mIsUpscalerEnabled.getValue();
    }

    public TimeSpan getAvSyncThresholdAdjustmentForUpscaler() {
        return mAvSyncThresholdAdjustmentForUpscaler.getValue();
    }

    public float getMaxFrameRateSupportedByUpscaler() {
        return mMaxFrameRateSupportedByUpscaler.getValue();
    }

    public float getMaxUpscaleFactor() {
        return mMaxUpscaleFactor.getValue();
    }

    public boolean getUpscalerToggleEnabled() {
        return mUpscalerToggleEnabled.getValue();
    }

    public boolean getUpscalerToggleLocalized() {
        return mUpscalerToggleLocalized.getValue();
    }

    public boolean isDynamicPerformanceEvaluationForUpscalerEnabled() {
        return mDynamicPerformanceEvaluationForUpscalerEnabled.getValue();
    }

    /**
     * Checks if upscaling is enabled: the user toggle is on and upscaling is possible on the current set of hardware.
     */
    public boolean isUpscalerEnabled() {
        // Short-circuits: with the toggle off, the hardware checks, the weblab trigger and their
        // warning logs are all skipped.
        return getUpscalerToggleEnabled() && isUpscalerPossibleOnHardware();
    }

    public boolean isUpscalerEnabledForLiveContentOnly() {
        return mIsUpscalerEnabledForLiveContentOnly.getValue();
    }

    /**
     * Checks if upscaler possible on hardware based on Upscaler config or weblab values.
     *
     * <p> Note: Do not use this to determine if upscaler can be enabled since that also requires checking
     *  user set preference on whether or not to enable upscaling {@link #getUpscalerToggleEnabled()}.
     */
    public boolean isUpscalerPossibleOnHardware() {
        // The checks run in a fixed order (enablement, 64-bit, chipset lists, model lists), and
        // the first decisive one returns.
        if (!isUpscalerEnabledByWeblabOrConfig()) {
            return false;
        }

        if (!is64Bit()) {
            DLog.warnf("Upscaler is enabled by weblab/config, but device is not 64 bit");
            return false;
        }

        // The board is trimmed once here, and each list entry is trimmed as it is compared.
        final String board = Build.BOARD.trim();

        // The blocklist is consulted before the safelist, so a chipset listed in both is rejected.
        if (mIsUpscalerChipsetBlocklistEnabled.getValue()) {
            for (final String blocklistedChipset : mUpscalerBlocklistedChipsets.getValue()) {
                if (board.equalsIgnoreCase(blocklistedChipset.trim())) {
                    DLog.warnf("Upscaler is enabled by weblab/config, but chipset %s is blocklisted", board);
                    return false;
                }
            }
        }

        // When the chipset safelist is on, its answer is final. A match returns true without any
        // model checks, and a miss returns false. For example, board "kona" with the default list
        // returns true even if the model is blocklisted.
        if (mIsUpscalerChipsetSafelistEnabled.getValue()) {
            for (final String safelistedChipset : mUpscalerSafelistedChipsets.getValue()) {
                if (board.equalsIgnoreCase(safelistedChipset.trim())) {
                    return true;
                }
            }

            DLog.warnf("Upscaler is enabled by weblab/config, but chipset %s is not safelisted", board);
            return false;
        }

        // Built as manufacturer, a space, then model; for example, manufacturer "Maker" and model
        // "M1" give "Maker M1", the form model-list entries must take.
        final String modelName = Build.MANUFACTURER + " " + Build.MODEL;

        // The model blocklist precedes the model safelist, so a model in both is rejected.
        if (mIsUpscalerModelBlocklistEnabled.getValue()) {
            for (final String blocklistedModel : mUpscalerBlocklistedModels.getValue()) {
                if (modelName.equalsIgnoreCase(blocklistedModel.trim())) {
                    DLog.warnf("Upscaler is enabled by weblab/config, but model %s is blocklisted", modelName);
                    return false;
                }
            }
        }

        // The model safelist is reached only when the chipset safelist is off; a miss here rejects
        // the device.
        if (mIsUpscalerModelSafelistEnabled.getValue()) {
            for (final String safelistedModel : mUpscalerSafelistedModels.getValue()) {
                if (modelName.equalsIgnoreCase(safelistedModel.trim())) {
                    return true;
                }
            }

            DLog.warnf("Upscaler is enabled by weblab/config, but model %s is not safelisted", modelName);
            return false;
        }

        // Reached only when neither safelist is enabled and no enabled blocklist matched.
        return true;
    }

    public void setUpscalerToggleEnabled(final boolean enabled) {
        // Only the user toggle is writable here; every other value comes from its configured
        // source.
        mUpscalerToggleEnabled.updateValue(enabled);
    }

    public boolean shouldAdjustMediaFormatForUpscaler() {
        return mShouldAdjustMediaFormatForUpscaler.getValue();
    }

    public boolean shouldDisableMCMDRendererSchemeIfUpscalerEnabled() {
        return mShouldDisableMCMDRendererSchemeIfUpscalerEnabled.getValue();
    }

    public boolean shouldPreInitializeUpscaler() {
        return mShouldPreInitializeUpscaler.getValue();
    }

    public boolean shouldRequestYUV420PForUpscaler() {
        return mShouldRequestYUV420PForUpscaler.getValue();
    }
}
