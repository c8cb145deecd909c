package com.amazon.avod.readynow;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.readynow.suggestions.ReadyNowSuggestionsManager;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Set;

/**
 * Reports state changes of Ready Now downloads through the {@link ReadyNowCommunicator}, retries errored Ready Now
 * downloads and releases Ready Now download licenses when other downloads have no download rights left.
 */
public class ReadyNowFacilitator implements UserDownloadChangeListener {

    /**
     * Not set by the constructor. It must be assigned before downloads are reported, or the report
     * calls fail with a null reference.
     */
    public ReadyNowCommunicator mReadyNowCommunicator;

    /**
     * Reporter for download events.
     */
    public final UserDownloadEventReporter mUserDownloadEventReporter;

    /**
     * A latch that guards against use of the {@link ReadyNowFacilitator} before it is initialized.
     */
    public final InitializationLatch mInitializationLatch;

    /**
     * Manager for Ready Now download suggestions.
     */
    public final ReadyNowSuggestionsManager mReadyNowSuggestionsManager;

    /**
     * Whether the current device supports ReadyNow.
     */
    public boolean mIsReadyNowSupported = false;

    /**
     * Tracks the last time we did a reconciliation sync between ReadyNow cache and what we have on TV side.
     */
    public long mLastRNSyncTime = Long.MIN_VALUE;

    /**
     * Configuration parameters associated with download retry.
     */
    public final ReadyNowDownloadRetryConfig mRetryConfig;

    /**
     * Configuration parameters associated with download Queue
     */
    public final DownloadQueueConfig mDownloadQueueConfig;

    /**
     * The class which process package for checking Ready Now packages.
     */
    public final AppUidManager mAppUidManager;

    /**
     * Supplies the current user and the device primary user.
     */
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    /**
     * Creates a new {@link ReadyNowFacilitator}.
     * @param mediaSystemSharedDependencies Shared dependencies of the media system.
     * @param readyNowConfig to be injected to keep track of Ready Now download retries.
     * @param downloadQueueConfig to be injected to determine the error codes excluded from retries
     * @param appUidManager to process application id for uid.
     * @param eventReporter to report download events.
     */
    public ReadyNowFacilitator(
            final ReadyNowDownloadRetryConfig readyNowConfig,
            final DownloadQueueConfig downloadQueueConfig,
            final AppUidManager appUidManager,
            final MediaSystemSharedDependencies mediaSystemSharedDependencies,
            final UserDownloadEventReporter eventReporter) {
        // Created first. Most public methods call checkInitialized, so they fail when used before
        // initialization completes.
        mInitializationLatch = new InitializationLatch(this);

        mReadyNowSuggestionsManager = new ReadyNowSuggestionsManager();

        Preconditions.checkNotNull(readyNowConfig, "retryConfig");
        mRetryConfig = readyNowConfig;

        Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mDownloadQueueConfig = downloadQueueConfig;

        Preconditions.checkNotNull(appUidManager, "appUidManager");
        mAppUidManager = appUidManager;

        Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mMediaSystemSharedDependencies = mediaSystemSharedDependencies;

        Preconditions.checkNotNull(eventReporter, "eventReporter");
        mUserDownloadEventReporter = eventReporter;
    }

    /**
     * Reports the status to AIV.
     * @param userDownload The Ready Now download.
     * @param reportState AIV download state.
     */
    public void reportStatus(final UserDownload userDownload, final ReportState reportState) {
        mInitializationLatch.checkInitialized();
        // A download that is not Ready Now is flagged by a weak check and is not reported.
        if (checkReadyNowDownloadWeakly(userDownload)) {
            mReadyNowCommunicator.reportStatus(userDownload, reportState);
        }
    }

    public final boolean checkReadyNowDownloadWeakly(final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");

        final boolean isReadyNowDownload = isReadyNowDownload(userDownload);
        Preconditions2.checkStateWeakly(isReadyNowDownload, "DWNLD RN This is not a ReadyNow download: %s", userDownload);
        return isReadyNowDownload;
    }

    @Override
    public Predicate<UserDownload> getFilterForCallback() {
        // Every download is delivered because non-Ready-Now downloads also drive count reporting
        // and license release.
        return Predicates.alwaysTrue();
    }

    @Override
    public ImmutableSet<User> getListeningUsers() {
        final Optional<User> userOptional = mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();
        // Empty when there is no current user; otherwise it holds that single user.
        return ImmutableSet.copyOf(userOptional.asSet());
    }

    @Override
    public void onDownloadsAvailabilityChanged(final ImmutableSet<UserDownload> userDownloads) {
    }

    @Override
    public void onDownloadAvailabilityChanged(final UserDownload userDownload) {
    }

    @Override
    public void onDownloadProgressChanged(final UserDownload userDownload) {
    }

    @Override
    public void onDownloadStateChanged(final UserDownload userDownload) {
        // Ready Now downloads get status reports and retries. All other downloads drive count
        // reports and license release.
        if (isReadyNowDownload(userDownload)) {
            final UserDownloadState newState = userDownload.mState;
            final Optional<MediaErrorCode> errorCode;

            // For QUEUED, PAUSED and WAITING, zero percent means the download never started
            // (enqueue success), while progress above zero means it was interrupted (paused).
            if (newState == UserDownloadState.QUEUED && userDownload.getPercentage() == 0) {
                /* Reports success for the enqueue */
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.ENQUEUE_SUCCESS);
            } else if (newState == UserDownloadState.PAUSED && userDownload.getPercentage() == 0){
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.ENQUEUE_SUCCESS);
            } else if (newState == UserDownloadState.WAITING && userDownload.getPercentage() == 0){
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.ENQUEUE_SUCCESS);
            } else if (newState == UserDownloadState.DOWNLOADED) {
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.DOWNLOAD_SUCCESS);
                // The retry counter is shared, so any Ready Now download that completes resets the
                // retry budget for all of them.
                mRetryConfig.mRetryAttempt.updateValue(0);
            } else if (newState == UserDownloadState.DOWNLOADING) {
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.DOWNLOAD_IN_PROGRESS);
            } else if (newState == UserDownloadState.QUEUED && userDownload.getPercentage() > 0) {
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.DOWNLOAD_PAUSED);
            } else if (newState == UserDownloadState.PAUSED && userDownload.getPercentage() > 0) {
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.DOWNLOAD_PAUSED);
            } else if (newState == UserDownloadState.WAITING && userDownload.getPercentage() > 0) {
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.DOWNLOAD_PAUSED);
            } else if (newState == UserDownloadState.DELETED) {
                mRetryConfig.mRetryAttempt.updateValue(0);
            } else if (newState == UserDownloadState.ERROR) {
                /* If the error code is not in the blacklist, the download is retried automatically until the retry
                 * limit is reached, increasing the retry count by 1 each time. Otherwise DOWNLOAD_FAILED is reported to AIV.
                 */
                final Set<String> errorCodesForRetry = mDownloadQueueConfig.mRetryErroredDownloadErrorCodeBlacklist.getValue();
                errorCode = userDownload.getErrorCode();
                if (!errorCode.isPresent()) {
                    // With no error code the retry check is skipped, and DOWNLOAD_FAILED is
                    // reported below.
                    Preconditions2.failWeakly("DWNLD RN Error code is missing for errored download: %s", userDownload);
                } else {
                    // Error codes in the blacklist are never counted as retries and go straight to
                    // DOWNLOAD_FAILED.
                    if (!errorCodesForRetry.contains(errorCode.get().getName())) {
                        // With a limit of 3, errors seen at counts 0, 1 and 2 are retried and the
                        // fourth reports failure. The counter stays at 3 until a download
                        // completes or is deleted.
                        if (mRetryConfig.mRetryAttempt.getValue() < mRetryConfig.mRetryLimit.getValue()) {
                            // Computed before the increment, so at count 0 with a limit of 3 it
                            // logs 3.
                            DLog.warnf("DWNLD RN download %s is in a retry-able error state with %d retries left",
                                    userDownload, mRetryConfig.mRetryLimit.getValue() - mRetryConfig.mRetryAttempt.getValue());
                            // Only the counter changes here. The return skips the DOWNLOAD_FAILED
                            // report for this error.
                            mRetryConfig.mRetryAttempt.updateValue(mRetryConfig.mRetryAttempt.getValue() + 1);
                            return;
                        }
                    }
                }
                // Reached for a blacklisted code, a missing code, or an exhausted retry budget.
                mReadyNowCommunicator.reportStatus(userDownload, ReportState.DOWNLOAD_FAILED);
            }
        } else {
            /* 1. When a download starts or is deleted, report the download counts to AIV.
             *
             * 2. In case of NO_AVAILABLE_DOWNLOAD_RIGHTS, release a ready now download license unless the deletion
             * limit for that ASIN was reached.
             *
             * 3. Once a download with a deletion count is deleted or downloaded, reset its count.
             */
            final Optional<User> userOptional = mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();
            // Without a current user, non-Ready-Now changes do nothing, including the
            // deletion-count reset below.
            if (userOptional.isPresent()) {
                 final UserDownloadState newState = userDownload.mState;
                 final Optional<MediaErrorCode> errorCode;
                 final String asin = userDownload.mDownloadKey.mAsin;

                 // DOWNLOADING at zero percent marks the start of a download. Counts are reported
                 // on a start or a deletion.
                 if ((newState == UserDownloadState.DOWNLOADING && userDownload.getPercentage() == 0) || newState == UserDownloadState.DELETED) {
                     final User user = userOptional.get();

                     // Count the downloads of each type that don't belong to a ReadyNow package.
                     final UserDownloadManager downloadManager = Downloads.Holder.sInstance.mDownloadManager;
                     // Holds one entry for every UserDownloadType, including types with zero
                     // downloads.
                     final HashMap<UserDownloadType, Integer> downloadCounts = new HashMap<>();
                     for (UserDownloadType type : UserDownloadType.values()) {
                         // Excludes Ready Now downloads and other users' downloads, so the counts
                         // cover only the current user's own downloads.
                         final TypeBasedWithoutReadyNowDownloadFilter filter = new TypeBasedWithoutReadyNowDownloadFilter(user, type);
                         downloadManager.mInitializationLatch.checkInitialized();
                         downloadCounts.put(type, downloadManager.mDelegate.getDownloads(filter).size());
                     }

                     mReadyNowCommunicator.reportDownloadCounts(downloadCounts, user);

                 } else if (userDownload.mState == UserDownloadState.ERROR) {
                     if (!userDownload.getErrorCode().isPresent()) {
                         Throwables2.propagateIfWeakMode("Download", new IllegalStateException("Error Code is missing for Errored download job"));
                     } else {
                         errorCode = userDownload.getErrorCode();
                         // Only a lack of download rights releases a Ready Now license. Other
                         // error codes leave the counts untouched.
                         if (errorCode.get() == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS) {
                             // Still under the deletion limit for this ASIN.
                             if (!(mRetryConfig.mDeletionsPerErroredUserDownload.containsKey(asin)
                                     && mRetryConfig.mDeletionsPerErroredUserDownload.get(asin).getValue()
                                     >= mRetryConfig.mDeletionLimit.getValue())) {
                                 ReleaseReadyNowDownloadLicenseCallback callback = new ReleaseReadyNowDownloadLicenseCallback();
                                 mInitializationLatch.checkInitialized();
                                 Preconditions.checkNotNull(callback, "callback");
                                 // Each qualifying error event releases exactly one license.
                                 mReadyNowCommunicator.releaseReadyNowDownloadLicenses(1, callback);

                                 // The count is created when the ASIN first needs it, as an
                                 // internal config value named by the ASIN and starting at 0.
                                 if (!mRetryConfig.mDeletionsPerErroredUserDownload.containsKey(asin)) {
                                     mRetryConfig.mDeletionsPerErroredUserDownload.put(asin,
                                             mRetryConfig.newIntConfigValue(asin, 0, ConfigType.INTERNAL));
                                 }
                                 final ConfigurationValue<Integer> deletionCount =
                                         mRetryConfig.mDeletionsPerErroredUserDownload.get(asin);
                                 // Counted as soon as the release is requested, whatever the
                                 // outcome, because the callback does nothing.
                                 deletionCount.updateValue(deletionCount.getValue() + 1);
                             }
                         }
                      }
                  }

                  /* Once a download with a deletion count has been deleted or downloaded, reset its count. */
                  if (mRetryConfig.mDeletionsPerErroredUserDownload.containsKey(asin)
                          && mRetryConfig.mDeletionsPerErroredUserDownload.get(asin).getValue() > 0) {
                        // Removes both the map entry and the stored config value, so the next
                        // error for this ASIN starts again from 0.
                        if(newState == UserDownloadState.DELETED || newState == UserDownloadState.DOWNLOADED) {
                            mRetryConfig.mDeletionsPerErroredUserDownload.remove(asin);
                            mRetryConfig.removeInternalConfigValue(asin);
                        }
                  }
              }
         }
    }

    /**
     * @return true if Ready Now is supported and the {@link UserDownload} belongs to a Ready Now package, false otherwise.
     */
    public boolean isReadyNowDownload(final UserDownload download) {
        // Checked even on devices without Ready Now support, so uninitialized use always fails.
        mInitializationLatch.checkInitialized();

        if (!mIsReadyNowSupported) {
            return false;
        }

        // Ownership is decided only by the package name that owns the download.
        return AppUidManager.isReadyNowPackage(download.mOwningAppPackageName);
    }

    public final boolean validateUserForReadyNow(final Optional<User> userOptional) {
        // A user qualifies if present and either equal to the device primary user or of a kind
        // (child or not) the communicator accepts as a secondary account.
        return userOptional.isPresent() &&
                (userOptional.equals(mMediaSystemSharedDependencies.getIdentityShim().getDevicePrimaryUser()) ||
                        mReadyNowCommunicator.isSecondaryAccountSupported(userOptional.get().isChild()));
    }

    /**
     * An inner class, so it reads the facilitator's support flag and communicator.
     */
    public class AIVAppStateListener implements ApplicationVisibilityTracker.ApplicationVisibilityListener {
        @Override
        public void onApplicationVisibilityChanged(final ApplicationVisibility oldVisibility, final ApplicationVisibility newVisibility) {
            Preconditions.checkNotNull(oldVisibility, "oldVisibility");
            Preconditions.checkNotNull(newVisibility, "newVisibility");

            DLog.logf("DWNLD RN old state : %s, new state : %s", oldVisibility, newVisibility);

            if (!mIsReadyNowSupported) {
                DLog.devf("DWNLD RN ReadyNow isn't supported.");
                return;
            } else if (oldVisibility.mIsAppInForeground == newVisibility.mIsAppInForeground) {
                DLog.devf("DWNLD RN Device state changed but AIV hasn't moved between foreground and background");
                return;
            }

            if (newVisibility.mIsAppInForeground) {
                /* Listen for deletions while in the foreground and sync with the Ready Now cache. */
                mReadyNowCommunicator.registerDeleteBroadcastReceiver();
                DLog.logf("DWNLD RN Syncing AIV downloads DB with RN cache.");
                // Runs on its own thread because the sync blocks until the download manager is
                // initialized.
                ProfiledThread.startFor(new RemoveDownloadsDeletedByReadyNow(), "RemoveDownloadsDeletedByReadyNow");
            } else {
                /* Stop listening for deletions while in the background. */
                mReadyNowCommunicator.unregisterDeleteBroadcastReceiver();
            }
        }
    }

    /**
     * Brings the local Downloads DB into "sync" with the Ready Now cache when the cache has been updated since the
     * last sync.
     */
    public class RemoveDownloadsDeletedByReadyNow implements Runnable {
        @Override
        public void run() {
            // Blocks until the download manager is initialized, and is not interrupted while
            // waiting.
            Downloads.Holder.sInstance.mDownloadManager.mInitializationLatch.waitOnInitializationUninterruptibly();

            final long lastRNCacheUpdateTime = mReadyNowCommunicator.getLastCacheUpdateTime();
            // mLastRNSyncTime starts at Long.MIN_VALUE, so the first run syncs unless the cache
            // time is also that minimum. Equal times skip the sync.
            if (mLastRNSyncTime >= lastRNCacheUpdateTime) {
                /* The cache hasn't been updated since the last time we did the syncing, no need to do it this time around. */
                DLog.logf("DWNLD RN cache has not been updated since last time");
                return;
            }

            DLog.logf("DWNLD RN checking for download removed by ReadyNow");
            mReadyNowCommunicator.checkForDownloadsRemovedByReadyNow();

            // Recorded only after the check returns, so if the check throws, the next foreground
            // switch tries again.
            mLastRNSyncTime = lastRNCacheUpdateTime;
        }
    }

    /**
     * A {@link UserDownloadFilter} that only returns {@link UserDownload}s for a specific user and {@link UserDownloadType} that do not
     * belong to a ReadyNow package.
     */
    public class TypeBasedWithoutReadyNowDownloadFilter extends UserDownloadFilter {
        public final User mUser;
        public final UserDownloadType mType;

        public TypeBasedWithoutReadyNowDownloadFilter(final User user, final UserDownloadType type) {
            Preconditions.checkNotNull(user, "user");
            mUser = user;
            Preconditions.checkNotNull(type, "type");
            mType = type;
        }

        @Override
        public boolean apply(final UserDownload download) {
            // isReadyNowDownload runs first and checks the latch for every download tested.
            return !ReadyNowFacilitator.this.isReadyNowDownload(download) &&
                    download.getUserId().equals(mUser.mAccountId) &&
                    mType == download.mDownloadType;
        }
    }

    /**
     * Callback used when releasing Ready Now download licenses; it adds no behaviour of its own.
     */
    public static class ReleaseReadyNowDownloadLicenseCallback implements ReleaseLicenseCallback { }
}
