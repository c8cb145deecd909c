/*
 * Resolves download paths in two steps. First a new title gets a unique relative path, then that
 * path is placed under the root of internal storage or of the SD card. Internal storage always has
 * a root, the general file directory plus the downloads folder. The SD card root comes from the
 * storage helper and may be absent.
 */
package com.amazon.avod.userdownload;

import android.util.Pair;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides where the downloads made through the player SDK are stored: a "playback_downloads"
 * folder in internal storage or on the SD card, under a folder per application.
 */
public class PlaybackDownloadLocationConfig {
    private static final String PLAYBACK_DOWNLOADS_FOLDER = "playback_downloads";

    @Nonnull
    public final StorageHelper mStorageHelper;

    /**
     * Folder that keeps this application's downloads apart from other applications' in a shared
     * root; set by the player SDK to the application's uid. Null leaves the titles at the root.
     */
    @Nullable
    public volatile String mPlaybackDownloadRootPrefix;

    public PlaybackDownloadLocationConfig(@Nonnull final StorageHelper storageHelper) {
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }

    /**
     * @return the file itself if absolute, else the file under the root of the location, or absent
     * if the file is null or the location has no root now
     */
    @Nonnull
    public Optional<File> getAbsoluteStoragePathIfAvailable(@Nonnull final UserDownloadLocation location,
            @Nullable final File file) {
        // Checked before the location, so a null file or an absolute path needs no location at
        // all.
        if (file == null) {
            return Optional.absent();
        }
        if (file.isAbsolute()) {
            return Optional.of(file);
        }
        Preconditions.checkNotNull(location, "location");
        final File downloadRoot = getDownloadRoot(location).orNull();
        if (downloadRoot == null) {
            DLog.warnf("DWNLD_SDK Unable to get absolute storage path for a download on %s", location.mPersistenceName);
            return Optional.absent();
        }
        // For example, a relative path 10123/T1-abc on internal storage becomes the general file
        // directory, then playback_downloads, then 10123/T1-abc.
        return Optional.of(new File(downloadRoot, file.getPath()));
    }

    /**
     * @return the location to use (the SD card only if preferred and present, else internal
     * storage) with the absolute path of the relative path under its root
     */
    @Nonnull
    public Pair<UserDownloadLocation, File> getBestAvailableAbsolutePath(@Nonnull final UserDownloadLocation location,
            @Nonnull final File relativePath) {
        Preconditions.checkNotNull(location, "location");
        Preconditions.checkNotNull(relativePath, "relativePath");
        // Only an SD_CARD preference looks at the card root; a download that prefers internal
        // storage never moves to the card.
        final Optional<File> sdCardRoot = location == UserDownloadLocation.SD_CARD
                ? getDownloadRoot(UserDownloadLocation.SD_CARD)
                : Optional.<File>absent();
        final UserDownloadLocation resolvedLocation = sdCardRoot.isPresent()
                ? UserDownloadLocation.SD_CARD
                : UserDownloadLocation.INTERNAL_STORAGE;
        // The internal root is computed even when the SD card root is present, because or takes a
        // value rather than a supplier. Its Optional is always present, so get cannot throw.
        final File downloadRoot = sdCardRoot.or(getDownloadRoot(UserDownloadLocation.INTERNAL_STORAGE).get());
        return Pair.create(resolvedLocation, new File(downloadRoot, relativePath.getPath()));
    }

    /**
     * @return a relative path unique per call, such as "10123/T1-" followed by a random UUID
     */
    @Nonnull
    public File getRelativePathFromTitleId(@Nonnull final String titleId) {
        Preconditions.checkNotNull(titleId, "titleId");
        // A null prefix gives a bare relative file with no parent folder. The random UUID keeps
        // two downloads of the same title from sharing a folder.
        return new File(mPlaybackDownloadRootPrefix, titleId + "-" + UUID.randomUUID());
    }

    @Nonnull
    private Optional<File> getDownloadRoot(@Nonnull final UserDownloadLocation location) {
        if (location == UserDownloadLocation.INTERNAL_STORAGE) {
            return Optional.of(new File(mStorageHelper.getGeneralFileDir(), PLAYBACK_DOWNLOADS_FOLDER));
        }
        // Every location other than internal storage is treated as the SD card.
        return mStorageHelper.getExternalPlaybackDownloadDir();
    }
}
