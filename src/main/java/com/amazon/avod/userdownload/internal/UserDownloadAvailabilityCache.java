package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

/**
 * UserDownloadAvailabilityCache keeps track of UserDownload availability.  Available
 * means that the underlying file for the download exists in the filesystem.
 * This is just a cache, the actual source of truth is the filesystem, so it's
 * best practice to {@link #markAsUnavailable(UserDownload)} whenever trying to access a download if
 * there's any issue, such as an exception is raised.
 * <p>
 * UserDownloadAvailabilityCache is thread-safe
 */
public class UserDownloadAvailabilityCache
{
    /**
     * Keys are opaque download keys, so two UserDownload objects with the same key share one
     * entry. Every read and write synchronizes on this set.
     */
    public final Set<String> mAvailableDownloadKeys = new HashSet<String>();
    /**
     * updateDownloadsInternal never adds or removes entries for downloads in these states.
     */
    public static ImmutableSet<UserDownloadState> INVALID_STATUS_LIST = ImmutableSet.of(UserDownloadState.QUEUEING, UserDownloadState.DELETED);
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Checks if download has been marked as available.
     *
     * @return true if download has been marked as available, false otherwise
     */
    public boolean isDownloadAvailable(final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");
        synchronized (mAvailableDownloadKeys) {
            return mAvailableDownloadKeys.contains(userDownload.getOpaqueDownloadKey());
        }
    }

    /**
     * Mark the specified UserDownload as available.
     * It's the caller's responsibility to make sure the underlying filesystem can support the availability state.
     */
    public void markAsAvailable(final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");
        synchronized (mAvailableDownloadKeys) {
            mAvailableDownloadKeys.add(userDownload.getOpaqueDownloadKey());
        }
    }

    /**
     * Mark the specified UserDownload as unavailable.
     */
    public void markAsUnavailable(final UserDownload download) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        synchronized (mAvailableDownloadKeys) {
            mAvailableDownloadKeys.remove(download.getOpaqueDownloadKey());
        }
    }

    /**
     * Updates the availability of the given downloads. Downloads on internal storage are available once they have
     * progress; downloads elsewhere are available only if their key is in the given file list.
     *
     * @param downloads downloads to reprocess.
     * @param currentFileList file list of the external path.
     */
    public final void updateDownloadsInternal(final ImmutableSet<UserDownload> downloads, final ImmutableSet<String> currentFileList) {
        // The lock is held for the whole batch, so readers see the set either fully before or
        // fully after the update.
        synchronized (mAvailableDownloadKeys) {
            // Example: A on internal storage at 50% is added. B on the SD card at 30%, whose key
            // is not in currentFileList, is removed. C on the SD card at 0% keeps its existing
            // entry.
            for (final UserDownload download : downloads) {
                final String opaqueDownloadKey = download.getOpaqueDownloadKey();
                //users may not have begun to download this yet, so let's skip.
                if (download.getPercentage() == 0.0f) {
                    // Skipped downloads keep whatever entry they already had. Nothing is removed
                    // for them.
                    continue;
                }

                // Downloads in these states are skipped, no matter the filesystem availability.
                if (INVALID_STATUS_LIST.contains(download.mState)) {
                    continue;
                }

                // Only consider sd card in the list of external files
                if (download.mUserDownloadLocation != UserDownloadLocation.INTERNAL_STORAGE) {
                    // if not present, the download on external storage is no longer available
                    if (!currentFileList.contains(opaqueDownloadKey)) {
                        // Any location other than internal storage is checked against the file
                        // list. Internal downloads with progress are marked available without a
                        // filesystem check.
                        mAvailableDownloadKeys.remove(opaqueDownloadKey);
                        continue;
                    }
                }

                //either sd card file is present, or we're on internal storage
                mAvailableDownloadKeys.add(opaqueDownloadKey);
            }
        }
    }
}
