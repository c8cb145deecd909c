/*
 * Holds the server, internal and debug-override settings for moving downloads off shared storage,
 * and answers the checks built on them. When PlaybackQASettings reports downloads migration debug
 * as enabled, the account stage and the free-space threshold come from the debug_ values instead
 * of the regular ones. A stage written by setAccountStage is therefore only seen by
 * getAccountStage while the debug mode is the same. shouldRollback combines isSSDEnabled with the
 * stored account stage.
 */
package com.amazon.avod.userdownload.migration;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.qahooks.PlaybackQASettings;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Configurations used for shared storage deprecation and downloads migration.
 */
public class SharedStorageDeprecationConfig extends ConfigBase {

    /**
     * The instance is created when this holder class is first loaded. The field is not final, so
     * assigning it replaces the instance for every caller that reads sInstance.
     */
    public static class SingletonHolder {
        public static SharedStorageDeprecationConfig sInstance = new SharedStorageDeprecationConfig();
    }

    public final MobileWeblab mMobileWeblab;

    public final ConfigurationValue<Long> mMinimumAllowedStorageBytes;
    public final ConfigurationValue<String> mAccountStageString;
    public final ConfigurationValue<Boolean> mForceUsingPrivateStorage;
    public final ConfigurationValue<String> mPlayingTitleId;
    public final ConfigurationValue<Boolean> mIsSSDEnabledFireTablet;

    public final ConfigurationValue<String> mMigrationErrorCodeDebug;
    public final ConfigurationValue<Long> mMinimumAllowedStorageBytesDebug;
    public final ConfigurationValue<String> mAccountStageStringDebug;
    public final ConfigurationValue<String> mPlayingTitleIdDebug;
    public final ConfigurationValue<Boolean> mForceUsingPrivateStorageDebug;

    public SharedStorageDeprecationConfig() {
        super(SharedStorageDeprecationConfig.class.getSimpleName());

        // This is null when the map has no entry for the key; isSSDEnabled checks for null before
        // reading the treatment.
        mMobileWeblab = ActiveWeblabs.CLIENT_SDK_WEBLABS_MAP.get("AV_ANDROID_SHARED_STORAGE_DEPRECATION_314868");
        // The default threshold is 300000000 bytes. Because the value is server-typed, the
        // threshold in use can differ from this default.
        mMinimumAllowedStorageBytes = newLongConfigValue("downloads_minimumAllowedStorageBytes",
                300000000L,
                ConfigType.SERVER);

        @SuppressWarnings("deprecation")
        final MigrationController.AccountStage defaultAccountStage = MigrationController.AccountStage.NOT_STARTED;
        // The stage is stored as the enum constant's name, NOT_STARTED by default, and
        // getAccountStage parses it back with AccountStage.fromString.
        mAccountStageString = newStringConfigValue("downloads_accountStageString",
                defaultAccountStage.name(), ConfigType.INTERNAL);
        mForceUsingPrivateStorage = newBooleanConfigValue("downloads_forceUsingPrivateStorage",
                false,
                ConfigType.SERVER);
        mPlayingTitleId = newStringConfigValue("downloads_playingTitleId", "",
                ConfigType.INTERNAL);
        mIsSSDEnabledFireTablet = newBooleanConfigValue("downloads_isSSDEnabledFireTablet",
                false,
                ConfigType.SERVER);

        mMigrationErrorCodeDebug = newStringConfigValue("debug_MigrationErrorCode", "",
                ConfigType.DEBUG_OVERRIDES);
        mMinimumAllowedStorageBytesDebug = newLongConfigValue("debug_minimumAllowedStorageBytes",
                300000000L,
                ConfigType.DEBUG_OVERRIDES);
        mAccountStageStringDebug = newStringConfigValue("debug_accountStageString",
                defaultAccountStage.name(), ConfigType.DEBUG_OVERRIDES);
        mPlayingTitleIdDebug = newStringConfigValue("debug_playingTitleId", "",
                ConfigType.DEBUG_OVERRIDES);
        mForceUsingPrivateStorageDebug = newBooleanConfigValue("debug_forceUsingPrivateStorage",
                false,
                ConfigType.DEBUG_OVERRIDES);
    }

    /**
     * Reads the debug stage string while migration debug is enabled and the regular one otherwise,
     * so the same account can report two different stages.
     */
    public MigrationController.AccountStage getAccountStage() {
        if (PlaybackQASettings.getInstance().isDownloadsMigrationDebugEnabled()) {
            return MigrationController.AccountStage.fromString(mAccountStageStringDebug.getValue());
        } else {
            return MigrationController.AccountStage.fromString(mAccountStageString.getValue());
        }
    }

    /**
     * Only a Wi-Fi connection counts, so a device on mobile data alone gets false.
     */
    public boolean hasConnection() {
        final boolean hasConnection = NetworkConnectionManager.getInstance().getNetworkInfoSync()
                .hasWifiConnection();
        DLog.logf("DWNLD SSD hasConnection: %b", hasConnection);
        return hasConnection;
    }

    /**
     * The checks run in order and stop at the first failure: Wi-Fi, then free space in the
     * internal download directory, then, for adults only, activity. The free space must be
     * strictly greater than the threshold, so exactly 300000000 available bytes against the
     * default fails. When isAdult is false the visibility check is skipped and isActive stays
     * true.
     */
    public boolean hasMetMigrationRequirements(final boolean isAdult) {
        if (!hasConnection()) {
            return false;
        }

        final StorageHelper storageHelper = StorageHelper.getInstance();
        final File storageDest = storageHelper.getInternalDownloadDir();
        final long availableSpace = storageHelper.getAvailableStorageInBytes(storageDest);
        final boolean hasSpace = availableSpace > (PlaybackQASettings.getInstance()
                .isDownloadsMigrationDebugEnabled() ? mMinimumAllowedStorageBytesDebug.getValue()
                : mMinimumAllowedStorageBytes.getValue());
        DLog.logf("DWNLD SSD availableSpace: %d, hasSpace: %b", availableSpace, hasSpace);
        if (!hasSpace) {
            return false;
        }

        boolean isActive = true;
        DLog.logf("DWNLD SSD isAdult: %b", isAdult);
        if (isAdult) {
            final ApplicationVisibility applicationVisibility = ApplicationVisibilityTracker.Holder.sInstance
                    .getApplicationVisibility();
            DLog.logf(
                    "DWNLD SSD isDeviceActive: %b, isAppInForeground: %b",
                    applicationVisibility.mIsDeviceActive,
                    applicationVisibility.mIsAppInForeground);
            // Both flags must be true: an active device with the app in the background fails the
            // check.
            isActive = applicationVisibility.mIsDeviceActive
                    && applicationVisibility.mIsAppInForeground;
        }

        return isActive ? true : false;
    }

    /**
     * All three conditions are needed. For example, with the server flag true and treatment C the
     * result is false, and with a missing weblab it is false whatever the flag says.
     */
    public boolean isSSDEnabled() {
        return mIsSSDEnabledFireTablet.getValue() && (mMobileWeblab != null)
                && mMobileWeblab.getCurrentTreatment() != WeblabTreatment.C;
    }

    /**
     * A null stage throws before anything is written. The stage is stored as its name in whichever
     * value getAccountStage would read in the current mode.
     */
    public void setAccountStage(final MigrationController.AccountStage accountStage) {
        Preconditions.checkNotNull(accountStage, "accountStage");
        if (PlaybackQASettings.getInstance().isDownloadsMigrationDebugEnabled()) {
            mAccountStageStringDebug.updateValueString(accountStage.name());
        } else {
            mAccountStageString.updateValue(accountStage.name());
        }
    }

    /**
     * True when SSD is off while the stored stage is neither NOT_STARTED nor UNKNOWN. Each
     * getAccountStage call reads and parses the configuration again.
     */
    public boolean shouldRollback() {
        return !isSSDEnabled() && getAccountStage() != MigrationController.AccountStage.NOT_STARTED
                && getAccountStage() != MigrationController.AccountStage.UNKNOWN;
    }
}
