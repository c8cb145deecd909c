package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Answers two questions for a download: whether it can currently be reached on storage, and
 * whether a user other than its owner may use it.
 */
public class DownloadSharing
{
    public final UserDownloadAvailabilityCache mUserDownloadAvailabilityCache;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    public DownloadSharing(final UserDownloadAvailabilityCache userDownloadAvailabilityCache,
                    final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                    final StorageHelper storageHelper)
    {
        this.mUserDownloadAvailabilityCache = Preconditions.checkNotNull(userDownloadAvailabilityCache, "userDownloadAvailabilityCache");
        this.mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        final StorageHelper mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }

    /**
     * Whether this download is 'accessible': it is on internal storage, has no progress yet, has been deleted,
     * or its content is available on disk.
     */
    public boolean isDownloadAccessible(final UserDownload download)
    {
        Preconditions.checkNotNull(download, "download");

        // Downloads on internal storage and downloads without any progress are always accessible.
        if (download.mUserDownloadLocation == UserDownloadLocation.INTERNAL_STORAGE
                || download.getPercentage() == 0.0f) {
            return true;
        }

        // Deleted downloads are always accessible.
        if (download.mState == UserDownloadState.DELETED) {
            return true;
        }

        // Only downloads with progress that are neither on internal storage nor deleted reach this
        // point, so the answer depends on the SD card state and the availability cache.
        if (isDownloadOnDetachedSDCard(download)) {
            // A detached sd card download is only accessible if it failed because the sd card was ejected.
            return download.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED));
        } else {
            // Download contents exists on storage (and hence available)
            return mUserDownloadAvailabilityCache.isDownloadAvailable(download);
        }
    }

    /**
     * Whether this download is on an SD card and its content is currently not available.
     */
    public boolean isDownloadOnDetachedSDCard(final UserDownload download)
    {
        // download is not null-checked here, so null throws NullPointerException on the first
        // field access.
        final UserDownloadState state = download.mState;
        final boolean isSDCardDownload = download.mUserDownloadLocation == UserDownloadLocation.SD_CARD;
        final boolean isPendingDownload = state == UserDownloadState.QUEUED
                || state == UserDownloadState.PAUSED
                || state == UserDownloadState.WAITING;
        final boolean isNewDownload = (download.getPercentage() == 0.0f);
        final boolean isPendingAndNewDownload = isPendingDownload && isNewDownload;
        // The cache lookup runs for every download, not only SD card ones, so the cache's
        // initialization check applies to all callers.
        final boolean isDownloadFilePresent = mUserDownloadAvailabilityCache.isDownloadAvailable(download);

        // Pending downloads without progress and queueing downloads are not treated as detached.
        return isSDCardDownload
                && !isPendingAndNewDownload
                && !state.equals(UserDownloadState.QUEUEING)
                && !isDownloadFilePresent;
    }

    /**
     * Whether the accessor may access the given download.
     */
    public boolean isSharingAllowed(final User accessor, final UserDownload download)
    {
        Preconditions.checkNotNull(accessor, "accessor");
        Preconditions.checkNotNull(download, "download");

        final String userId = download.getUserId();

        // Objects.equal is null-safe: a null account id matches a null download user id and grants
        // access.
        if (Objects.equal(accessor.mAccountId, userId)) {
            return true;
        }

        // The owner is looked up only when the accessor's account does not match the download's
        // user id.
        final Optional<User> downloadOwner = mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(userId);
        if (!downloadOwner.isPresent()) {
            // Download we don't know what user it belongs to is not shareable
            return false;
        }

        final User downloadOwnerUser = downloadOwner.get();
        // All three must hold. An adult reading a child's download, two adults, or two children
        // all give false.
        final boolean isChild = accessor.isChild();
        final boolean isAdult = downloadOwnerUser.isAdult();
        final boolean isRental = download.mDownloadType == UserDownloadType.RENTAL;
        // A child may access an adult's downloads, except rentals
        return isChild && isAdult && !isRental;
    }
}
