package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.qahooks.PlaybackQAEvent;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;

/**
 * This class isolates UserDownloads dependencies on the following classes:
 *
 * {@link DrmPersistenceInfo}
 * {@link DownloadLicenseManager}
 * {@link RightsManager}
 * {@link DrmRecord}
 */
public class UserDownloadLicenseHelper {

    public final DownloadLicenseManager mDownloadLicenseManager;
    public final RightsManager mRightsManager;
    public final UserDownloadEventReporter mDownloadEventReporter;

    /**
     * Holds the shared dependencies used for creating a {@link UserDownloadLicenseHelper}.
     */
    public static class Factory {
        public final UserDownloadEventReporter mDownloadEventReporter;
        public final DownloadQueueConfig mConfig;
        public final ReadyNowFacilitator mReadyNowFacilitator;

        public Factory(@Nonnull final DownloadQueueConfig downloadQueueConfig,
                @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                @Nonnull final ReadyNowFacilitator readyNowFacilitator) {
            mConfig = Preconditions.checkNotNull(downloadQueueConfig, "config");
            mDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
            mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");

        }
    }

    /**
     * Creates a UserDownloadLicenseHelper.
     *
     * @param config The download queue config
     * @param downloadLicenseManager The download license manager
     * @param userDownloadEventReporter A reporter for downloading events
     * @param rightsManager The rights manager
     * @param readyNowFacilitator A facilitator of Ready Now information
     */
    public UserDownloadLicenseHelper(@Nonnull final DownloadQueueConfig config,
                                     @Nonnull final DownloadLicenseManager downloadLicenseManager,
                                     @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                                     @Nonnull final RightsManager rightsManager,
                                     @Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        Preconditions.checkNotNull(config, "config");
        Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        this.mDownloadEventReporter = userDownloadEventReporter;
        Preconditions.checkNotNull(downloadLicenseManager, "downloadLicenseManager");
        this.mDownloadLicenseManager = downloadLicenseManager;
        Preconditions.checkNotNull(rightsManager, "rightsManager");
        this.mRightsManager = rightsManager;
        Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    /**
     * Converts {@link UserDownload}s to {@link com.amazon.avod.drm.db.DrmPersistenceInfo}s.
     *
     * @return The collection of DrmPersistenceInfo
     */
    public ImmutableSet<DrmPersistenceInfo> convertToDrmPersistenceInfo(final Iterable<UserDownload> allDownloads) {

        Preconditions.checkNotNull(allDownloads, "allDownloads");

        final ImmutableSet.Builder<DrmPersistenceInfo> persistenceInfos = ImmutableSet.builder();
        for (final UserDownload download : allDownloads) {
            // Downloads without a DRM asset ID are skipped
            if (!download.mDrmAssetId.isPresent()) {
                continue;
            }

            final String drmAssetId = download.mDrmAssetId.orNull();
            Preconditions.checkArgument(null != drmAssetId,
                    "Can't convert download without a drmAssetId to a DrmPersistenceInfo object");

            final Optional<String> url = download.mUrl;
            // The DASH flag is absent when the download has no URL; otherwise ContentUrl.isDashUrl
            // decides it. Equal infos collapse into one entry of the set.
            persistenceInfos.add(new DrmPersistenceInfo(download.mDownloadKey.mAsin,
                    Optional.fromNullable(url.isPresent() ? Boolean.valueOf(ContentUrl.isDashUrl(url.get())) : null),
                    drmAssetId, download.mDrmRecord,
                    null, download.getPlaybackSessionContext()));
        }

        return persistenceInfos.build();
    }

    /**
     * Releases rights, reports to the event reporter, and deletes the license for drm downloads.
     *
     * @throws java.lang.NullPointerException if any of the {@code download} or {@code allDownloads} are null
     * @throws java.lang.IllegalStateException if the download has a drm record but no drm asset id
     *
     * @param download The title to release
     * @param otherDownloads all downloads
     * @param licenseOperationCause The cause for license operation
     * @param rightsOperationCause The cause for rights operation
     */
    public void releaseRights(@Nonnull final UserDownload download, final ImmutableSet<UserDownload> otherDownloads,
            @Nonnull final LicenseOperationCause licenseOperationCause,
            @Nonnull final RightsOperationCause rightsOperationCause) {

        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(otherDownloads, "allDownloads");

        // Queue a rights release event for this title
        final String titleId = download.mDownloadKey.mAsin;
        final String packageName = download.mOwningAppPackageName;
        final String customerId = download.getUserId();
        DLog.logf("DWNLD Releasing rights for titleId %s", titleId);
        QALog.newQALog(PlaybackQAEvent.DOWNLOAD_RELEASE_RIGHT_QUEUED).addMetric(PlaybackQAMetric.TITLE_ID, titleId)
                .addMetric(PlaybackQAMetric.OWNING_APPLICATION, packageName).send();
        // The release event and the rights-cause report are sent before any license check. They go
        // out even when the download has no DRM record.
        final String sessionId = mRightsManager.mServiceSessionManager.getSessionId();
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(packageName, "packageName");
        Preconditions.checkNotNull(customerId, "customerId");
        final ImmutableMap.Builder<String, String> eventDataBuilder = new ImmutableMap.Builder<>();
        eventDataBuilder.put("asin", titleId);
        eventDataBuilder.put("packageName", packageName);
        eventDataBuilder.put("customerId", customerId);
        final ImmutableMap<String, String> eventData = eventDataBuilder.build();
        // The payload is a JSON object with asin, packageName and customerId keys. The token key
        // is built from the customer id alone.
        final BaseEventData releaseEvent = new BaseEventData(ClientEventType.Licensing, "Release", sessionId,
                EventPriority.High, titleId, JSONUtils.getMapAsJsonString(eventData), new TokenKey(customerId, null));
        // The event is processed asynchronously, so this method does not wait for the release to
        // be sent.
        mRightsManager.mEventManager.processEventAsync(releaseEvent);
        mDownloadEventReporter.reportOperationWithCause(download, rightsOperationCause);

        final DrmRecord drmRecord = download.mDrmRecord.orNull();

        // If there is no DrmRecord, then the license was already deleted.  In that case, we do not
        // need to test if this is the only member of the equivalence class holding a drm license.
        if (null == drmRecord) {
            // With no DRM record, only the missing-record cause is reported. The caller's license
            // cause is not reported in that case.
            mDownloadEventReporter.reportOperationWithCause(download, LicenseOperationCause.LICENSE_REMOVED_MISSING_DRM_RECORD);
            return;
        }

        final String drmAssetId = download.mDrmAssetId.orNull();

        Preconditions.checkState(drmAssetId != null, "Inconsistent state - UserDownload had drmRecord, but w/o drmAssetId");

        Preconditions.checkNotNull(otherDownloads, "allDownloads");

        // If this download is zero or one member of this equivalence class then we should remove the license
        // But If it is more than one, we should not remove it yet.
        final UserDownloadFilter.DrmAssetIdFilter filter = new UserDownloadFilter.DrmAssetIdFilter(drmAssetId);
        // This counts the downloads in otherDownloads that share this DRM asset id; entries
        // without an asset id drop out during conversion. The license is removed when the count is
        // 0 or 1. For example, two downloads of the same asset give a count of 2, and the license
        // is kept.
        final int classCardinality = convertToDrmPersistenceInfo(Iterables.filter(otherDownloads, filter)).size();
        if (!(classCardinality > 1)) {
            mDownloadLicenseManager.removeLicense(drmAssetId, drmRecord.mOfflineKeyId, drmRecord.mDrmScheme,
                    drmRecord.mRendererSchemeType);
            // The caller's license cause is reported only when a license was actually removed.
            mDownloadEventReporter.reportOperationWithCause(download, licenseOperationCause);
        }
    }

    /**
     * Check that a {@link UserDownload} has a playable license
     *
     * @param download The UserDownload object
     * @return Whether the given UserDownload has a playable license
     */
    public static boolean hasPlayableLicense(final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        final Optional<DrmRecord> drmRecord = download.mDrmRecord;
        // Without a DRM record there is no license, so the download is never playable.
        if (!drmRecord.isPresent()) {
            return false;
        }
        final DrmStoredRights storedRights = drmRecord.get().mDrmStoredRights;
        // The license is playable only if rights are present and not expired or expiring soon.
        return !(storedRights.isMissing() || storedRights.isExpiredOrExpiringSoon());
    }

    /**
     * Check that a {@link UserDownload} legitimately has the prerequisites for refreshing license
     *
     * @param download The UserDownload object
     * @return The DownloadExecutionErrorCode on failure, or null on success
     */
    public static DownloadExecutionErrorCode checkRefreshLicensePrerequisites(final UserDownload download) {

        // Without a drm asset id the license can't be renewed
        if (!download.mDrmAssetId.isPresent()) {
            DLog.devf("DWNLD Can't refresh license for %s - no DRM asset ID", download);
            return DownloadExecutionErrorCode.MISSING_ASSET_ID;
        }

        // Without a drm record there is no license to refresh
        if (!download.mDrmRecord.isPresent()) {
            DLog.devf("DWNLD Can't refresh license for %s - no DRM record", download);
            return DownloadExecutionErrorCode.MISSING_DRM_RECORD;
        }

        // The URL is needed to tell a DASH manifest from a non-DASH one during refresh.
        if (!download.mUrl.isPresent()) {
            DLog.devf("DWNLD Can't refresh license for %s - no manifest URL; can't determine isDash", download);
            return DownloadExecutionErrorCode.MISSING_DASH_METADATA;
        }

        return null;
    }
}
