package com.amazon.avod.userdownload.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.PlaybackDownloadQueueConfig;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.PlaybackDownloadEventReporter;
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;

/**
 * Helper class which encapsulates the logic of releasing rights and delegating the work
 * to {@link DownloadLicenseManager}. It also validates the prerequisites for refreshing rights.
 */
public class PlaybackDownloadLicenseHelper {
    
    public final DownloadLicenseManager mDownloadLicenseManager;
    public final RightsManager mRightsManager;
    public final PlaybackDownloadEventReporter mDownloadEventReporter;

    public PlaybackDownloadLicenseHelper(
            @Nonnull final PlaybackDownloadQueueConfig config,
            @Nonnull final DownloadLicenseManager downloadLicenseManager,
            @Nonnull final PlaybackDownloadEventReporter playbackDownloadEventReporter,
            @Nonnull final RightsManager rightsManager) {
        
        // The config is null-checked but not kept.
        checkNotNull(config, "config");
        this.mDownloadEventReporter = checkNotNull(playbackDownloadEventReporter, "playbackDownloadEventReporter");
        this.mDownloadLicenseManager = checkNotNull(downloadLicenseManager, "downloadLicenseManager");
        this.mRightsManager = checkNotNull(rightsManager, "rightsManager");
    }
    
    /**
     * Validates that the prerequisites for refreshing rights are met. If not, returns an
     * appropriate {@link DownloadExecutionErrorCode}
     * 
     * @param download The download to be refreshed. This will NOT be modified.
     * @return null if all prerequisites are met, otherwise returns an error code to be used
     *          as the reason for failing this refresh rights operation.
     */
    public static DownloadExecutionErrorCode checkRefreshLicensePrerequisites(@Nonnull final PlaybackDownload download) {
        // Checks run in order: asset id, then DRM record, then URL. Only the first missing item is
        // logged and returned.
        DownloadExecutionErrorCode toReport = null;
        
        if (download.mDrmAssetId.isPresent()) {
            if (download.mDrmRecord.isPresent()) {
                if (!download.mUrl.isPresent()) {
                    DLog.errorf("DWNLD_SDK Refresh rights failed for %s because of missing DASH metadata", download);
                    toReport = DownloadExecutionErrorCode.MISSING_DASH_METADATA;
                }
            } else {
                DLog.errorf("DWNLD_SDK Refresh rights failed for %s because of missing DRM record", download);
                toReport = DownloadExecutionErrorCode.MISSING_DRM_RECORD;
            }
        } else {
            // Logs only the download key, not the whole download.
            DLog.errorf("DWNLD_SDK Refresh rights failed for %s because of missing DRM asset ID", download.mDownloadKey);
            toReport = DownloadExecutionErrorCode.MISSING_ASSET_ID;
        }
        
        return toReport;
    }

    /**
     * Converts the downloads that have a DRM asset id to {@link DrmPersistenceInfo}.
     * 
     * This does not modify any download.
     * 
     * @param allDownloads The set of all downloads to work with.
     * @return The resulting set of the conversion.
     */
    public ImmutableSet<DrmPersistenceInfo> convertToDrmPersistenceInfo(
            @Nonnull final Iterable<PlaybackDownload> allDownloads) {
        checkNotNull(allDownloads, "allDownloads");
        
        final ImmutableSet.Builder<DrmPersistenceInfo> results = ImmutableSet.builder();
        // Downloads without a DRM asset id are skipped rather than rejected.
        for (final PlaybackDownload download : allDownloads) {
            if (!download.mDrmAssetId.isPresent()) {
                continue;
            }

            // Always holds here, since a present Optional never yields null from orNull.
            checkArgument(download.mDrmAssetId.orNull() != null,
                    "Can't convert download without a drmAssetId to a DrmPersistenceInfo object");

            // The DASH flag is absent when the download has no URL.
            results.add(new DrmPersistenceInfo(
                    download.mDownloadKey.mAsin,
                    Optional.<Boolean>fromNullable((download.mUrl.isPresent() ? ContentUrl.isDashUrl(download.mUrl.get()) : null)),
                    download.mDrmAssetId.orNull(), // Checked for presence before - hence will not be null.
                    download.mDrmRecord,
                    download.getPlayerSDKPlaybackToken(),
                    download.getPlaybackSessionContext()));
        }

        return results.build();
    }
    
    /**
     * Releases the license held by the download.
     * 
     * The rights operation cause is always reported. If the download has no DRM record, that is reported
     * and nothing else is done. The license is only removed if no other download uses the same DRM asset id.
     * @param download The download to release rights for.
     * @param allDownloads The set of downloads to work with.
     * @param licenseOperationCause The operation cause for this rights release operation.
     * @param rightsOperationCause The operation cause reported for the rights operation.
     */
    public void releaseRights(@Nonnull final PlaybackDownload download,
                              @Nonnull final ImmutableSet<PlaybackDownload> allDownloads,
                              @Nonnull final LicenseOperationCause licenseOperationCause,
                              @Nonnull RightsOperationCause rightsOperationCause) {

        checkNotNull(download, "download");
        checkNotNull(allDownloads, "allDownloads");
        // The rights cause is reported first and always, even when no license is removed later.
        this.mDownloadEventReporter.reportOperationWithCause(download, rightsOperationCause);

        final DrmRecord drmRecord = download.mDrmRecord.orNull();
        if (drmRecord == null) {
            // A download without a DRM record has no license to remove. Only this cause is
            // reported, and the license manager is never called.
            this.mDownloadEventReporter.reportOperationWithCause(download,
                  LicenseOperationCause.LICENSE_REMOVED_MISSING_DRM_RECORD);
            return;
        }
        
        final String drmAssetId = download.mDrmAssetId.orNull();
        // A DRM record without an asset id is treated as an inconsistent state.
        checkState(drmAssetId != null, "Inconsistent state - PlaybackDownload had drmRecord, but w/o drmAssetId");
        
        if (drmAssetId != null) {
            // The filtered set includes this download itself, so only a count above one means
            // another download shares the asset id. In that case the license is kept.
            final boolean anyOtherDownloadsHaveThisDrmassetId = convertToDrmPersistenceInfo(
                Iterables.filter(allDownloads, new PlaybackDownloadFilter.DrmAssetIdFilter(drmAssetId))).size() > 1;
    
            if (!anyOtherDownloadsHaveThisDrmassetId) {
                this.mDownloadLicenseManager.removeLicense(
                        drmAssetId, drmRecord.mOfflineKeyId, drmRecord.mDrmScheme, drmRecord.mRendererSchemeType);
                // The license cause is reported only when the license was actually removed.
                this.mDownloadEventReporter.reportOperationWithCause(download, licenseOperationCause);
            }
        }
    }

    /**
     * Factory type for creating instances of {@link PlaybackDownloadLicenseHelper}.
     */
    public static class Factory {
        /**
         * Only holds the supplier; nothing here reads it.
         */
        public final Supplier<PlaybackDownloadSharedComponents> mDownloadSharedComponentsSupplier;

        public Factory(@Nonnull final Supplier<PlaybackDownloadSharedComponents> sharedComponentsSupplier) {
            this.mDownloadSharedComponentsSupplier = checkNotNull(sharedComponentsSupplier, "sharedComponentsSupplier");
        }
    }
}
