/*
 * Picks the next download or deletion job from two persisted queues and decides, for each
 * download, whether it may run now. getNextDownload walks a snapshot of the current user's
 * download queue and passes entries through applyDownloadRules. That method checks pause state,
 * the Wi-Fi rule for auto downloads, pause tokens, the priority of user-requested over unsolicited
 * downloads, and a capped exponential backoff for errored downloads. toJob then turns an accepted
 * download into a job tagged QUEUED or DELETE_IMMEDIATELY. getNextDeletion takes the head of the
 * deletion queue, and isJobInQueue re-reads persistence to tell whether a job is still current.
 */
package com.amazon.avod.userdownload.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.download.DownloadQueue;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.userdownload.DownloadWanConfig;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class DownloadQueueManager implements DownloadQueue {

    /**
     * Matches downloads owned by the app package given to OwningAppFilter; these count as
     * unsolicited and yield to any user-requested download in the same snapshot.
     */
    public static final UserDownloadFilter IS_UNSOLICITED = new UserDownloadFilter.OwningAppFilter("com.amazon.readynowcore");
    /**
     * Exact complement of IS_UNSOLICITED, so every download falls into exactly one of the two
     * groups.
     */
    public static final UserDownloadFilter IS_USER_REQUESTED = new UserDownloadFilter.DownloadPredicateWrapper(
            Predicates.not(IS_UNSOLICITED));

    /**
     * getNextDownload, getNextDeletion, both isJobInQueue overloads and getDownloadQueueSnapshot
     * call checkInitialized on this latch before touching the queues.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    public final UserDownloadPersistence mUserDownloadPersistence;

    public final DownloadQueueConfig mDownloadQueueConfig;

    public final NetworkConnectionManager mNetworkConnectionManager;

    public final DownloadSharing mDownloadSharing;

    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    public final DownloadEnabledStatus mDownloadEnabledStatus;

    public final PauseTokenVendor mPauseTokenVendor;

    /**
     * Not set by the constructor; applyDownloadRules calls cancel and set on it when it schedules
     * a retry alarm, so it must be assigned before an errored download can reach that branch.
     */
    public AlarmManager mAlarmManager;

    /**
     * Used only to build the broadcast PendingIntent for retry alarms, so, like mAlarmManager, it
     * must be assigned before a retry is scheduled.
     */
    public Context mContext;

    /**
     * Both queues come from one DownloadQueueFactory built on this manager's persistence and
     * sharing objects; the deletion queue feeds getNextDeletion and the download queue feeds
     * getNextDownload and getDownloadQueueSnapshot.
     */
    public final DownloadQueueFactory.UserDownloadQueue mDeletionQueue;
    public final DownloadQueueFactory.UserDownloadQueue mDownloadQueue;

    public DownloadQueueManager(
            @Nonnull final UserDownloadPersistence downloadPersistence,
            @Nonnull final DownloadQueueConfig downloadQueueConfig,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DownloadSharing downloadSharing,
            @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
            @Nonnull final DownloadEnabledStatus downloadEnabledStatus,
            @Nonnull final PauseTokenVendor pauseTokenVendor) {
        final DownloadQueueFactory downloadQueueFactory = new DownloadQueueFactory(downloadPersistence, downloadSharing,
                mediaSystemSharedDependencies);

        this.mUserDownloadPersistence = Preconditions.checkNotNull(downloadPersistence,
                "downloadPersistence");

        this.mDownloadQueueConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");

        this.mNetworkConnectionManager =
                Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");

        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");

        mMediaSystemSharedDependencies =
                Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");

        mDownloadEnabledStatus = Preconditions.checkNotNull(downloadEnabledStatus, "downloadEnabledStatus");

        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");

        mDeletionQueue = downloadQueueFactory.createDeletionQueue();
        mDownloadQueue = downloadQueueFactory.createDownloadQueue();
    }

    /**
     * Returns a job if the download may run now, else absent; pendingDownloads is the whole
     * snapshot and serves only the unsolicited-priority check. The checks run in a fixed order and
     * the first failing one ends the call: state and enablement, pause tokens, priority,
     * errored-retry rules, the Wi-Fi rule for auto downloads, then toJob. An errored download
     * still inside its backoff window schedules a wake-up alarm as a side effect.
     */
    public final Optional<UserDownloadJob> applyDownloadRules(@Nonnull final UserDownload download,
            @Nonnull final ImmutableList<UserDownload> pendingDownloads) {

        final Optional<UserDownloadJob> noDownload = Optional.absent();

        // PAUSED never runs; WAITING runs only when it is an auto download and Wi-Fi is up; a
        // download whose owning app has downloading disabled never runs, whatever its state.
        if (download.getState() == UserDownloadState.PAUSED ||
            (download.getState() == UserDownloadState.WAITING &&
                    (!download.isAutoDownload() || !mNetworkConnectionManager.hasWifiConnection()))  ||
                !mDownloadEnabledStatus.isDownloadEnabled(download.getOwningAppPackageName())) {
            return noDownload;
        }

        // Pause tokens are bypassed only for a completed download that has an error code while the
        // retry-regardless-of-network flag is on.
        final boolean shouldIgnorePauseSettings = allowRetryForDownloadRegardlessNetworkType(download) && download.getErrorCode().isPresent();
        DLog.logf("DWNLD DownloadQueue should ignore pause token: %b", shouldIgnorePauseSettings);
        // Otherwise any vended pause token blocks the download, whatever the token's cause.
        if (!shouldIgnorePauseSettings && mPauseTokenVendor.hasAnyVendedTokens()) {
            return noDownload;
        }

        /*
         * Unsolicited downloads should not take precedence over user-requested downloads.
         */
        if (IS_UNSOLICITED.apply(download) && Iterables.any(pendingDownloads, IS_USER_REQUESTED)) {
            return noDownload;
        }

        // An ERROR download is retried only if it has an error code, is not MEDIA_EJECTED on a
        // detached SD card, has a code outside the configured blacklist, is past its backoff
        // window, is within the attempt limit and has a suitable network; every other path sets
        // shouldRetry to false.
        if (download.getState() == UserDownloadState.ERROR) {
            final Optional<MediaErrorCode> errorCodeOptional = download.getErrorCode();
            Preconditions2.checkStateWeakly(errorCodeOptional.isPresent(),
                    "DWNLD DownloadQueue Not retrying errored download %s, since the error code is null", download);
            // MEDIA_EJECTED with the file on a detached SD card means the storage is gone, so a
            // retry cannot succeed; any other code, or an absent one, counts as having space.
            final boolean hasSpace = !(errorCodeOptional.orNull() == StandardErrorCode.MEDIA_EJECTED && mDownloadSharing.isDownloadOnDetachedSDCard(download));
            final boolean shouldRetry;
            if(errorCodeOptional.isPresent() && hasSpace) {
                final String errorCode = errorCodeOptional.get().getName();
                final Set<String> retryBlacklist = mDownloadQueueConfig.mRetryErroredDownloadErrorCodeBlacklist.getValue();
                if (retryBlacklist.contains(errorCode)) {
                    DLog.logf("DWNLD DownloadQueue Not retrying errored download %s, since the error code %s is blacklisted, blacklist: %s ",
                            download, errorCode, retryBlacklist);
                    shouldRetry = false;
                } else {
                    // With no recorded retry time the elapsed time equals the full epoch-millis
                    // value, so the backoff always counts as passed.
                    final long lastFailedRetryTime = download.getLastRetryTime().or(0L);
                    final long currentTime = System.currentTimeMillis();
                    final long elapsedTimeSinceLastRetry = currentTime - lastFailedRetryTime;
                    // An absent attempt count is treated as attempt 1, which gets no backoff at
                    // all.
                    final int retryAttempt = download.getCurrentConsecutiveRetryAttempt().or(1);
                    Preconditions2.checkAtLeast(retryAttempt, 1, "Retry attempt must be a positive integer!");
                    // Backoff of base^(attempt - 1) seconds, capped at the max retry duration
                    long baseRetryTimeInMillis = 0L;
                    if (retryAttempt >= 2) {
                        final int baseRetrySeconds = mDownloadQueueConfig.mErroredDownloadBaseRetryDuration.getValue().getTotalSeconds();
                        final int maxRetrySeconds = mDownloadQueueConfig.mErroredDownloadMaxRetryDuration.getValue().getTotalSeconds();
                        // Example: a base of 2 s at attempt 4 gives 2^3 = 8 s, or 8000 ms if the
                        // max is at least 8 s; with a 5 s max it is capped to 5000 ms. A power too
                        // large for a long saturates on the cast and also falls back to the max.
                        final long retrySeconds = (long) Math.pow(baseRetrySeconds, retryAttempt - 1);
                        if (retrySeconds <= maxRetrySeconds && retrySeconds >= 0L) {
                            baseRetryTimeInMillis = TimeUnit.SECONDS.toMillis(retrySeconds);
                        } else {
                            baseRetryTimeInMillis = TimeUnit.SECONDS.toMillis(maxRetrySeconds);
                        }
                    }
                    final boolean hasElapsedBaseRetryTime = baseRetryTimeInMillis <= elapsedTimeSinceLastRetry;
                    // Once the attempt count passes the configured maximum, this method never
                    // retries, however much time has passed.
                    final boolean isRetryLimitExcceeed = retryAttempt > mDownloadQueueConfig.getErroredDownloadMaxRetryAttempts();
                    final boolean scheduledRetry = !hasElapsedBaseRetryTime && !isRetryLimitExcceeed;
                    // Still inside the window: the alarm fires at lastRetryTime + backoff.
                    // Example: an 8000 ms backoff with 3000 ms elapsed fires 5000 ms from now.
                    if (scheduledRetry) {
                        final long additionalRetryTime = baseRetryTimeInMillis - elapsedTimeSinceLastRetry;
                        final long newRetryTime = additionalRetryTime + currentTime;
                        final Context context = mContext;
                        final Intent alarmIntent = new Intent("com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK");
                        // Request code 0 with FLAG_UPDATE_CURRENT gives every errored download the
                        // same PendingIntent, and cancelling before set leaves only the most
                        // recently scheduled retry alarm pending.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mAlarmManager.cancel(pendingIntent);
                        mAlarmManager.set(AlarmManager.RTC_WAKEUP, newRetryTime, pendingIntent);
                        DLog.logf("DWNLD DownloadQueue Scheduling retry for errored download %s, error code %s, " +
                                        "base retry time: %s, elapsed retry time: %s, current retry attempt: %s", download, errorCode,
                                mDownloadQueueConfig.mErroredDownloadBaseRetryDuration.getValue(),
                                elapsedTimeSinceLastRetry, retryAttempt);
                        shouldRetry = false;

                    } else if (hasElapsedBaseRetryTime && !isRetryLimitExcceeed) {

                        final boolean hasConnection;
                        // Completed downloads under the retry flag need only full network access;
                        // other downloads need full access when the user allows WAN downloading,
                        // and Wi-Fi when the user has disabled it.
                        if (allowRetryForDownloadRegardlessNetworkType(download)) {
                            hasConnection = mNetworkConnectionManager.getNetworkInfoSync().hasFullNetworkAccess();
                            DLog.logf("DWNLD DownloadQueue attempt retrying regardless network type, hasConnection: %b", hasConnection);

                        } else {
                            final boolean useWan = !DownloadWanConfig.getInstance().isWANDownloadingDisabledByUser().getValue();
                            if (useWan) {
                                hasConnection = mNetworkConnectionManager.getNetworkInfoSync().hasFullNetworkAccess();
                            } else {
                                hasConnection = mNetworkConnectionManager.getNetworkInfoSync().hasWifiConnection();
                            }
                            DLog.logf("DWNLD DownloadQueue attempt retrying on %s, hasConnection: %b", useWan ? "WAN" : "WiFi", hasConnection);
                        }

                        if (hasConnection) {
                            DLog.logf("DWNLD DownloadQueue Retrying errored download %s, errorCode %s after %s",
                                    download, errorCodeOptional.get(), elapsedTimeSinceLastRetry);
                            shouldRetry = true;
                        } else {
                            DLog.logf("DWNLD DownloadQueue Not retrying errored download %s, error code %s, " +
                                            "base retry time: %s, elapsed retry time: %s, current retry attempt: %s", download, errorCode,
                                    mDownloadQueueConfig.mErroredDownloadBaseRetryDuration.getValue(),
                                    elapsedTimeSinceLastRetry, retryAttempt);
                            shouldRetry = false;
                        }

                    } else {
                        DLog.logf("DWNLD DownloadQueue Not retrying errored download %s, error code %s, " +
                                        "base retry time: %s, elapsed retry time: %s, current retry attempt: %s", download, errorCode,
                                mDownloadQueueConfig.mErroredDownloadBaseRetryDuration.getValue(),
                                elapsedTimeSinceLastRetry, retryAttempt);
                        shouldRetry = false;
                    }
                }
            } else {
                shouldRetry = false;
            }
            if (!shouldRetry) {
                return noDownload;
            }
        }

        // Applies even to an errored download that passed the retry rules, so auto downloads never
        // start without Wi-Fi.
        if (download.isAutoDownload() && !mNetworkConnectionManager.hasWifiConnection()) {
            return noDownload;
        }

        return toJob(download);
    }

    /**
     * Reads the flag's current value. Even when the flag is on, only
     * completed downloads qualify.
     */
    public final boolean allowRetryForDownloadRegardlessNetworkType(@Nonnull final UserDownload download) {
        if (DownloadWanConfig.getInstance().isAllowRetryForCompleteDownloadRegardlessNetworkType().getValue()) {
            return download.isCompleted();
        }
        return false;
    }

    /**
     * Picks the job in two passes over the current user's snapshot; each pass runs
     * applyDownloadRules again, so one call can schedule the retry alarm more than once. Pass one
     * keeps the rules result for the first DOWNLOADING entry. Pass two takes the first entry the
     * rules accept, and it replaces the kept job unless that entry is an ERROR retry. Example:
     * with [B ERROR ready, A DOWNLOADING], pass one keeps A, pass two accepts B first, and A is
     * returned because B is an error retry.
     */
    @Override
    @Nonnull
    public Optional<UserDownloadJob> getNextDownload() {
        mInitializationLatch.checkInitialized();

        final Optional<User> currentUser = mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();
        final ImmutableList<UserDownload> pendingDownloads = mDownloadQueue.getQueueSnapshot(currentUser);
        Optional<UserDownloadJob> nextDownloadJob = Optional.absent();

        for (final UserDownload download : pendingDownloads) {
            if (download.getState() == UserDownloadState.DOWNLOADING) {
                nextDownloadJob = applyDownloadRules(download, pendingDownloads);
                break;
            }
        }

        for (final UserDownload download : pendingDownloads) {
            final Optional<UserDownloadJob> nextDownloadJobStartedByRules = applyDownloadRules(download, pendingDownloads);
            if (nextDownloadJobStartedByRules.isPresent()) {
                if (!nextDownloadJob.isPresent() || nextDownloadJobStartedByRules.get().getDownload().getState() != UserDownloadState.ERROR) {
                    nextDownloadJob = nextDownloadJobStartedByRules;
                }
                DLog.logf("DWNLD DownloadQueue Processed download queue with %d pending jobs; selected %s as next job",
                        pendingDownloads.size(), nextDownloadJob.orNull());
                return nextDownloadJob;
            }
        }

        DLog.logf("DWNLD DownloadQueue Processed download queue with %d pending jobs; no actionable job found.", pendingDownloads.size());

        return Optional.absent();
    }

    /**
     * Returns absent when the download is on a detached SD card after MEDIA_EJECTED, when its user
     * is not registered on the device, or when its state is in neither the download nor the delete
     * state set.
     */
    @Nonnull
    public final Optional<UserDownloadJob> toJob(@Nonnull final UserDownload download) {
        if (download.getErrorCode().orNull() == StandardErrorCode.MEDIA_EJECTED && mDownloadSharing.isDownloadOnDetachedSDCard(download)) {
            return Optional.absent();
        }
        final Optional<User> owningUser = mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(download.getUserId());

        if (!owningUser.isPresent()) {
            return Optional.absent();
        }

        final Downloadable.DownloadableState associatedDownloadableState;
        final UserDownloadState downloadState = download.getState();

        final Optional<Downloadable.DownloadableState> downloadableState;

        // Download states are checked first, so a state listed in both sets maps to QUEUED.
        if (DownloadQueueFactory.DOWNLOAD_STATES.contains(downloadState)) {
            downloadableState = Optional.of(Downloadable.DownloadableState.QUEUED);
        } else if (DownloadQueueFactory.DELETE_STATES.contains(downloadState)) {
            downloadableState = Optional.of(Downloadable.DownloadableState.DELETE_IMMEDIATELY);
        } else {
            downloadableState = Optional.absent();
        }

        final Optional<UserDownloadJob> userDownloadJob;
        if (downloadableState.isPresent()) {
            associatedDownloadableState = downloadableState.get();
            userDownloadJob = Optional.of(new UserDownloadJob(
                    download, associatedDownloadableState, owningUser.get(), download.getPlaybackSessionContext()));
        } else {
            userDownloadJob = Optional.absent();
        }

        return userDownloadJob;
    }

    /**
     * Only the PLAYBACK_STARTED_PAUSE cause blocks deletions; other pause tokens that stop
     * downloads do not. An empty snapshot gives absent, and if toJob rejects the head entry, later
     * entries are not tried.
     */
    @Override
    @Nonnull
    public Optional<UserDownloadJob> getNextDeletion() {
        mInitializationLatch.checkInitialized();

        final Optional<User> currentUser = mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();
        final ImmutableList<UserDownload> pendingDeletions = mDeletionQueue.getQueueSnapshot(currentUser);

        if (!pendingDeletions.isEmpty() &&
                !mPauseTokenVendor.getVendedTokenCauses().contains(PauseCause.PLAYBACK_STARTED_PAUSE)) {
            return toJob(pendingDeletions.listIterator().next());
        } else {
            return Optional.absent();
        }
    }

    /**
     * Routes the job to the queue that matches its downloadable state; a job in any other state is
     * reported as not queued.
     */
    public boolean isJobInQueue(@Nonnull final UserDownloadJob job) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(job, "job");

        final Optional<DownloadQueueFactory.UserDownloadQueue> relevantQueue;

        final Downloadable.DownloadableState downloadableState = job.getDownloadableState();

        if (downloadableState == Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
            relevantQueue = Optional.of(mDeletionQueue);
        } else if (downloadableState == Downloadable.DownloadableState.QUEUED){
            relevantQueue = Optional.of(mDownloadQueue);
        } else {
            relevantQueue = Optional.absent();
        }

        if (relevantQueue.isPresent()) {
            return isJobInQueue(job, relevantQueue.get());
        }
        return false;
    }

    /**
     * Inserts the given download to the front of the download part of the queue.
     *
     * @param downloadToPromote the download that needs to be moved to the front of the download part of the queue.
     * @param downloadQueue the entire download queue.
     * @return the updated download
     */
    public UserDownload promoteDownloadToFrontOfQueue(
            @Nonnull final UserDownload downloadToPromote,
            @Nonnull final ImmutableList<UserDownload> downloadQueue) {

        Preconditions.checkNotNull(downloadToPromote, "downloadToPromote");
        Preconditions.checkNotNull(downloadQueue, "downloadQueue");

        // The result is min(0, each position minus 1), so it is strictly below every listed
        // position. Example: positions 3 and 5 give 0, positions -2 and 4 give -3, and an empty
        // list gives 0. The promoted download's own position counts if it is in the list.
        int minQueuePosition = 0; // assign this as the front of the download queue.
        for (UserDownload userDownload : downloadQueue) {
            minQueuePosition = Math.min(minQueuePosition, userDownload.getQueuePosition() - 1);
        }
        UserDownload updatedDownload = UserDownload.newBuilder(downloadToPromote).setQueuePosition(minQueuePosition).build();
        // The persisted record now carries the new position, and the returned download is the one
        // built with it.
        mUserDownloadPersistence.update(updatedDownload);
        return updatedDownload;
    }

    /**
     * A job counts as queued only if its download is still persisted, a current user exists, the
     * queue's filter for that user accepts the persisted copy, and toJob on that copy yields an
     * equal job. So a persisted change that alters toJob's result, such as a move from a download
     * state to a delete state, makes the job stale.
     */
    public final boolean isJobInQueue(@Nonnull final UserDownloadJob job, @Nonnull final DownloadQueueFactory.UserDownloadQueue relevantQueue) {
        mInitializationLatch.checkInitialized();

        final Optional<UserDownload> persistedDownload = mUserDownloadPersistence.getPersistedDownload(job.getDownload());
        if (!persistedDownload.isPresent()) {
            return false;
        }
        final Optional<User> currentUser = mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();
        if (!currentUser.isPresent() || !relevantQueue.getQueueFilter(currentUser.get()).apply(persistedDownload.get())) {
            return false;
        }

        final Optional<UserDownloadJob> convertedDownload = toJob(persistedDownload.get());
        return convertedDownload.isPresent() && convertedDownload.get().equals(job);
    }

    @Nonnull
    public ImmutableList<UserDownload> getDownloadQueueSnapshot(@Nonnull final Optional<User> user) {
        mInitializationLatch.checkInitialized();
        return mDownloadQueue.getQueueSnapshot(user);
    }

}
