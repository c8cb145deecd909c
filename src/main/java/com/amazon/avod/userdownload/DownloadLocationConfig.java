/*
 * Resolves where downloads live on disk, backed by two config values: an account-level SD card
 * preference and an internal flag recording that a one-time default was applied. Relative download
 * paths are built from a title id plus a random UUID. They become absolute by joining them to the
 * root that getDownloadRoot picks for internal storage or the SD card. Internal storage is used as
 * the fallback when no SD card directory is reported.
 */
package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.util.Pair;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Helper class to determine the relative path and root of download storage
 */
public class DownloadLocationConfig extends ConfigBase {
    @Nonnull public final StorageHelper mStorageHelper;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    public final ConfigurationValue<Boolean> mIsDownloadToSDCard;
    public final ConfigurationValue<Boolean> mIsDownloadToSDCardDefault;

    public final Set<Object> mOnSettingChangeListeners = new CopyOnWriteArraySet<>();

    public DownloadLocationConfig(final StorageHelper storageHelper,
                                  final MediaSystemSharedDependencies mediaSystemSharedDependencies) {
        super("com.amazon.avod.userdownload.DownloadLocationConfig");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mMediaSystemSharedDependencies =
                Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        // Account-scoped preference, default true, so downloads prefer the SD card unless the user
        // changes it or setDefaultDownloadLocationIfNeeded resets it.
        mIsDownloadToSDCard = newBooleanConfigValue("shouldDownloadToSDCard",
                true, ConfigType.ACCOUNT);
        // Internal flag, default false, set to true once the third-party default has been written
        // so the default is not applied again.
        mIsDownloadToSDCardDefault = newBooleanConfigValue("shouldDownloadToSDCardDefault",
                false, ConfigType.INTERNAL);
    }

    /**
     * Takes the provided file with an optional download location and returns the absolute path.
     *
     * @param location The download location the file is on.
     * @param file The storage path on the appropriate download directory.
     * @return The absolute path.
     */

    public Optional<File> getAbsoluteStoragePathIfAvailable(final UserDownloadLocation location, final File file) {
        // A null file yields absent, and an absolute file is returned unchanged without consulting
        // the location, so only relative paths need a non-null location.
        if (file == null)    {
            return Optional.absent();
        }
        if (file.isAbsolute()) {
            return Optional.of(file);
        }
        Preconditions.checkNotNull(location, "location");
        // The root is absent when the SD card directory is unavailable or the location is neither
        // internal nor SD card. That case logs a warning and returns absent instead of throwing.
        File downloadRoot = getDownloadRoot(location).orNull();
        if (downloadRoot == null) {
            DLog.warnf("DWNLD Unable to get absolute storage path for a download on %s", location.mPersistenceName);
            return Optional.absent();
        }
        // Example: relative path "T1-<uuid>" on INTERNAL_STORAGE becomes "<internal download
        // dir>/T1-<uuid>".
        final File absolutePath = new File(downloadRoot, file.getPath());
        return Optional.of(absolutePath);
    }

    public Pair<UserDownloadLocation, File> getBestAvailableAbsolutePath(@Nonnull final UserDownloadLocation location,
                                                                         @Nonnull final File relativePath) {
        Preconditions.checkNotNull(location, "location");
        Preconditions.checkNotNull(relativePath, "relativePath");
        UserDownloadLocation preferredLocation = Preconditions.checkNotNull(location, "preferredLocation");
        // The SD card is only used when it was preferred and is available.
        UserDownloadLocation resolvedLocation = preferredLocation == UserDownloadLocation.SD_CARD
                && mStorageHelper.getExternalDownloadDir().isPresent()
                ? UserDownloadLocation.SD_CARD
                : UserDownloadLocation.INTERNAL_STORAGE;
        // Falls back to the internal directory whenever getDownloadRoot gives none, so a path is
        // always returned. For SD_CARD with no external directory, both the reported location and
        // the root resolve to internal storage.
        final File downloadRoot = getDownloadRoot(location).or(mStorageHelper.getInternalDownloadDir());
        final File absolutePath = new File(downloadRoot, relativePath.getPath());
        return Pair.create(resolvedLocation, absolutePath);
    }

    /**
     * Render the location into a file system path.
     */
    @Nonnull
    public final Optional<File> getDownloadRoot(@Nonnull final UserDownloadLocation location) {
        // INTERNAL_STORAGE yields a present root. SD_CARD depends on whether the storage helper
        // reports an external download directory, and any other location gets absent.
        if (location == UserDownloadLocation.INTERNAL_STORAGE) {
            return Optional.of(mStorageHelper.getInternalDownloadDir());
        } else if (location == UserDownloadLocation.SD_CARD) {
            return mStorageHelper.getExternalDownloadDir();
        } else {
            return Optional.absent();
        }
    }
    
    public File getRelativePathFromTitleId(@Nonnull final String titleId) {
        Preconditions.checkNotNull(titleId, "titleId");
        // A null parent makes this a plain relative File of the child name. The random UUID suffix
        // gives every call a distinct path, so downloading one title twice never reuses a path,
        // e.g. "T1-" followed by a 36-character UUID.
        return new File((String) null, titleId + "-" + UUID.randomUUID());
    }

    /**
     * On third party devices, turns off downloading to the SD card once and records in internal
     * config that this default has been applied.
     */
    public final void setDefaultDownloadLocationIfNeeded() {
        // Blocks until the shared media dependencies finish initializing, because the device
        // identity is read from them; interrupts do not end this wait.
        mMediaSystemSharedDependencies.mInitializationLatch.waitOnInitializationUninterruptibly();
        final boolean isThirdPartyBuild = mMediaSystemSharedDependencies.getDeviceIdentity().isThirdParty();
        // The internal flag limits this to a single run: after the first third-party call it is
        // true and later calls change nothing. Non-third-party devices keep the account value.
        if (isThirdPartyBuild && !mIsDownloadToSDCardDefault.getValue()) {
            mIsDownloadToSDCard.updateValue(false);
            mIsDownloadToSDCardDefault.updateValue(true);
        }
    }
}
