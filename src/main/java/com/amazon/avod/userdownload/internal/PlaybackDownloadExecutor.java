/*
 * Each operation takes mExecutorLock, reads the latest persisted copy of the download by ASIN, and
 * derives a new copy through attemptStateTransition, which checks the transition table of
 * UserDownloadExecutor. It then stores the copy and notifies listeners through persistAndNotify.
 * Public requests such as queue, delete, retry, pause and resume take this path, and so do the
 * callbacks from download jobs and from a streaming playback session; they then call
 * refreshCurrentTask so the job runner sees the change. Anything that uses the job runner or the
 * license helper checks or waits on mInitializationLatchMedia. Outstanding pause tokens decide
 * whether idle downloads sit in QUEUED or in WAITING.
 */
package com.amazon.avod.userdownload.internal;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.CuepointPlaylistInfo;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.download.PlaybackDownloadListenerInternal;
import com.amazon.avod.download.PlaybackQueueDownloadExecutor;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.PlaybackDownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledLock.Key;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.PlaybackDownloadEventReporter;
import com.amazon.avod.userdownload.PlaybackDownloadLocationConfig;
import com.amazon.avod.userdownload.PlaybackDownloadRequest;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.userdownload.reporting.InternalErrorCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import android.util.Pair;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Runs the downloads made through the player SDK: queues them, moves them through their states
 * as their jobs report back, pauses and resumes the queue, deletes them and releases their rights.
 * Every change of a download is made under {@link #mExecutorLock}, persisted, then told to the
 * listeners through {@link PlaybackDownloadNotifier}.
 */
public class PlaybackDownloadExecutor implements PlaybackDownloadListenerInternal {
    /**
     * The states in which the downloaded media can be watched. The state rules are those of
     * {@link UserDownloadExecutor}: its transition tables are used here as well.
     */
    public static final ImmutableSet<UserDownloadState> WATCHABLE_DOWNLOAD_STATES =
            UserDownloadExecutor.WATCHABLE_DOWNLOAD_STATES;

    /**
     * The states a download waiting for the queue is moved between as pause tokens come and go.
     * PAUSED is not among them: a paused download waits for its own resume.
     */
    public static final ImmutableSet<UserDownloadState> IDLE_STATES =
            ImmutableSet.of(UserDownloadState.QUEUED, UserDownloadState.WAITING);

    /**
     * Taken again by methods that are called while it is already held, as when
     * onExternalStorageChanged calls retryIfPossible and markAsErrored, so it must let the same
     * thread lock it more than once. It may be used from any thread.
     */
    public final ProfiledLock mExecutorLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);
    /**
     * The public operations call checkInitialized on it before doing anything else.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * A separate latch for the media components, named PlaybackDownloadExecutor:Media and watched
     * by the shared Watchdog. mDownloadExecutor and mUserDownloadLicenseHelper are used only after
     * checking or waiting on this latch.
     */
    public final InitializationLatch mInitializationLatchMedia = new InitializationLatch(
            String.format(Locale.US, "%s:%s", PlaybackDownloadExecutor.class.getSimpleName(), "Media"),
            Watchdog.SingletonHolder.INSTANCE);

    public final PlaybackDownloadPersistence mDownloadPersistance;
    public final PlaybackDownloadNotifier mDownloadNotifier;
    public final PlaybackDownloadQueueManager mDownloadQueueManager;
    public final PlaybackDownloadEventReporter mPlaybackDownloadEventReporter;
    public final PlaybackDownloadLocationConfig mLocationConfig;
    public final PauseTokenVendor mPauseTokenVendor;
    public final PlaybackDownloadQueueConfig mConfig;
    public final StorageHelper mStorageHelper;
    public final Context mContext;

    /** Runs the download and deletion jobs; set once the media components are ready. */
    public PlaybackQueueDownloadExecutor mDownloadExecutor;
    /** Set once the media components are ready. */
    public PlaybackDownloadLicenseHelper mUserDownloadLicenseHelper;
    /** Holds the queue while the external storage state is unknown. */
    public Optional<PauseToken> mStorageStateUnknownPauseToken = Optional.absent();
    /** Holds the queue until the media system has initialized. */
    public Optional<PauseToken> mMediaSystemPauseToken = Optional.absent();
    /** Releases the rights of deleted downloads, one at a time, once the media components are ready. */
    public ExecutorService mReleaseRightsExecutor;

    /**
     * Only stores the collaborators and builds the rights-release thread. mDownloadExecutor and
     * mUserDownloadLicenseHelper are left unset here.
     */
    public PlaybackDownloadExecutor(@Nonnull final PlaybackDownloadPersistence downloadPersistance,
            @Nonnull final PlaybackDownloadNotifier downloadNotifier,
            @Nonnull final PlaybackDownloadQueueManager downloadQueueManager,
            @Nonnull final PlaybackDownloadEventReporter eventReporter,
            @Nonnull final PlaybackDownloadLocationConfig locationConfig,
            @Nonnull final PauseTokenVendor pauseTokenVendor,
            @Nonnull final PlaybackDownloadQueueConfig queueConfig,
            @Nonnull final StorageHelper storageHelper,
            @Nonnull final Context context) {
        mDownloadPersistance = Preconditions.checkNotNull(downloadPersistance, "downloadPersistance");
        mDownloadNotifier = Preconditions.checkNotNull(downloadNotifier, "downloadNotifier");
        mDownloadQueueManager = Preconditions.checkNotNull(downloadQueueManager, "downloadQueueManager");
        mPlaybackDownloadEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mLocationConfig = Preconditions.checkNotNull(locationConfig, "locationConfig");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");
        mConfig = Preconditions.checkNotNull(queueConfig, "queueConfig");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mContext = Preconditions.checkNotNull(context, "context");
        // A single thread, allowed to expire when idle, so rights releases run in the order they
        // were submitted and no thread is kept alive between deletions.
        mReleaseRightsExecutor = ExecutorBuilder.newBuilderFor(this).withFixedThreadPoolSize(1).allowCoreThreadExpiry().build();
    }

    /**
     * @return the persisted copy of the download, or absent if it is no longer persisted
     */
    @Nonnull
    public Optional<PlaybackDownload> getLatestVersion(@Nonnull final PlaybackDownload download) {
        // Looks the download up by ASIN only and takes the first match, so the argument may be a
        // stale copy; callers work from this result rather than from their argument.
        return Optional.fromNullable(Iterables.getFirst(mDownloadPersistance.getAllDownloads(download.getAsin()), null));
    }

    /**
     * Moves the persisted copy of the download to the target state. Nothing is persisted here.
     *
     * @param mediaErrorCode present if and only if the target state is {@link UserDownloadState#ERROR}
     * @return the download in the target state, or absent if it is no longer persisted or may not
     * make that transition
     */
    @Nonnull
    public final Optional<PlaybackDownload> attemptStateTransition(@Nonnull final PlaybackDownload downloadToUpdate,
            @Nonnull final UserDownloadState targetState, @Nonnull final Optional<MediaErrorCode> mediaErrorCode) {
        // Enforces the pairing: ERROR without a code, or a code with any other state, throws
        // IllegalStateException.
        Preconditions.checkState((targetState == UserDownloadState.ERROR) == mediaErrorCode.isPresent(),
                "Only a transition to ERROR carries an error code: %s %s", targetState, mediaErrorCode);
        final PlaybackDownload download = getLatestVersion(downloadToUpdate).orNull();
        // The table is checked against the persisted state, not the state of the caller's copy. A
        // transition requested on a stale copy is therefore judged by what is stored, and a
        // refused one is reported as an illegal transition.
        if (download == null || !UserDownloadExecutor.ALLOWED_STATE_TRANSITIONS.containsEntry(download.mState, targetState)) {
            DLog.warnf("DWNLD_SDK Cannot transition %s to %s", download == null ? downloadToUpdate : download, targetState);
            mPlaybackDownloadEventReporter.reportOperationWithCause(downloadToUpdate,
                    InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }
        final PlaybackDownload.Builder builder = PlaybackDownload.newBuilder(download).setState(targetState);
        // ERROR and the states that still need work keep an error code, either the new one or else
        // the one already stored; every other state clears it. For example, a download errored
        // with MEDIA_EJECTED keeps that code while it stays in ERROR, and onExternalStorageChanged
        // matches on that code to retry it.
        if (targetState == UserDownloadState.ERROR || UserDownloadState.WORK_NEEDED_STATES.contains(targetState)) {
            builder.setPersistedErrorCode(mediaErrorCode.or(download.mPersistedErrorCode));
        } else {
            builder.setPersistedErrorCode(Optional.<MediaErrorCode>absent());
        }
        if (targetState == UserDownloadState.DOWNLOADED) {
            // A finished download is set to 100 percent and the COMPLETED milestone, whatever the
            // last progress report said.
            builder.updateProgress(ProgressMilestone.COMPLETED, 100f);
        }
        return Optional.of(builder.build());
    }

    /**
     * Moves a download waiting for the queue, or one resumed, to QUEUED, or to WAITING while the
     * queue is paused.
     *
     * @return the updated download, or absent if it is already there or may not move
     */
    @Nonnull
    public final Optional<PlaybackDownload> attemptTransitionToIdleState(@Nonnull final PlaybackDownload download) {
        // Any outstanding pause token, whatever its cause, sends the download to WAITING; only
        // when no tokens remain does it go to QUEUED.
        final UserDownloadState idleState = mPauseTokenVendor.hasAnyVendedTokens()
                ? UserDownloadState.WAITING
                : UserDownloadState.QUEUED;
        // Returns absent when the download is already in that state, so callers skip persisting
        // and notifying a change that changes nothing.
        return download.mState == idleState
                ? Optional.<PlaybackDownload>absent()
                : attemptStateTransition(download, idleState, Optional.<MediaErrorCode>absent());
    }

    /**
     * Persists the download and tells the listeners of its new state.
     */
    @Nonnull
    public final PlaybackDownload persistAndNotify(@Nonnull final PlaybackDownload download) {
        // Requires the caller to hold mExecutorLock, so the caller's read of the latest copy and
        // this write happen under the same lock.
        mExecutorLock.checkLocked("persistAndNotify");
        // A DELETED download is removed and its rights are released instead of being updated, so
        // reaching DELETED erases the record while listeners are still told of it.
        if (download.mState == UserDownloadState.DELETED) {
            deleteDownloadRecord(download);
        } else {
            mDownloadPersistance.update(download);
        }
        mDownloadNotifier.mDownloadListenerExecutor.execute(mDownloadNotifier.new NotifyStateUpdate(download));
        return download;
    }

    /**
     * Adds a new download to the end of the queue. It is QUEUEING until its record is written,
     * then waits for its turn.
     *
     * @throws PlaybackDownloadRequest.DuplicatePlaybackDownloadRequestException if the title is
     * already downloaded or queued
     */
    @Nonnull
    public PlaybackDownload queue(@Nonnull final PlaybackDownloadRequest request, @Nonnull final QueueCause cause)
            throws PlaybackDownloadRequest.IllegalPlaybackDownloadRequestException,
            PlaybackDownloadRequest.DuplicatePlaybackDownloadRequestException {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(cause, "cause");
        final Key key = mExecutorLock.lock("queue");
        try {
            final PlaybackDownload newDownload = request.convertToPlaybackDownload();
            // Any persisted copy with the same ASIN counts as a duplicate, whatever its state,
            // including ERROR or a deletion in progress.
            if (getLatestVersion(newDownload).isPresent()) {
                mPlaybackDownloadEventReporter.reportOperationWithCause(newDownload,
                        InternalErrorCause.DUPLICATE_QUEUE_REQUEST);
                throw new PlaybackDownloadRequest.DuplicatePlaybackDownloadRequestException();
            }
            // The new download goes after the highest position in use. With positions 0, 3 and 4
            // it gets 5, and with no downloads it gets 0. Gaps left by deleted downloads are not
            // filled.
            int queuePosition = 0;
            for (final PlaybackDownload download : mDownloadPersistance.getAllDownloads()) {
                queuePosition = Math.max(queuePosition, download.getQueuePosition() + 1);
            }
            final PlaybackDownload queueingDownload = PlaybackDownload.newBuilder(newDownload)
                    .setState(UserDownloadState.QUEUEING)
                    .withQueuePosition(queuePosition)
                    .build();
            mPlaybackDownloadEventReporter.reportOperationWithCause(queueingDownload, cause);
            // Listeners hear of the QUEUEING copy before it is stored, and the persisted result
            // follows later through the callback.
            mDownloadNotifier.mDownloadListenerExecutor.execute(mDownloadNotifier.new NotifyStateUpdate(queueingDownload));
            // The write completes asynchronously. Because of directExecutor, the callback runs on
            // whichever thread completes the future, so it takes the lock for itself.
            Futures.addCallback(mDownloadPersistance.add(queueingDownload), new FutureCallback<PlaybackDownload>() {
                @Override
                public void onSuccess(final PlaybackDownload download) {
                    // Taken afresh because the callback may run after queue has returned and
                    // released its own lock.
                    final Key persistedKey = mExecutorLock.lock("queue:persisted");
                    try {
                        // Moves the download from QUEUEING to QUEUED, or to WAITING if the queue
                        // is paused at that moment.
                        final Optional<PlaybackDownload> idleDownload = attemptTransitionToIdleState(download);
                        if (idleDownload.isPresent()) {
                            persistAndNotify(idleDownload.get());
                        }
                    } finally {
                        mExecutorLock.unlock(persistedKey);
                    }
                    // Called after the lock is released, with the new download already in its idle
                    // state.
                    refreshCurrentTask();
                }

                @Override
                public void onFailure(@Nonnull final Throwable throwable) {
                    // A failed write is only logged. Listeners were already told of the QUEUEING
                    // copy, no further notice follows, and the write is not retried.
                    DLog.exceptionf(throwable, "DWNLD_SDK Failed to persist queued download %s", queueingDownload);
                }
            }, MoreExecutors.directExecutor());
            // Returns the QUEUEING copy at once, before the write finishes, so the caller's copy
            // can be outdated by the time the write completes.
            return queueingDownload;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Deletes a download: one that has not started is removed at once, any other goes to the
     * deletion queue, where its files are deleted before its record.
     *
     * @return the download as deleted or queued for deletion, or absent if it could not be
     */
    @Nonnull
    public Optional<PlaybackDownload> delete(@Nonnull final PlaybackDownload download, @Nonnull final DeletionCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        final Key key = mExecutorLock.lock("delete");
        try {
            final PlaybackDownload latest = getLatestVersion(download).orNull();
            if (latest == null) {
                return Optional.absent();
            }
            // Nothing on disk means 0 percent and idle or paused; such a download goes straight to
            // DELETED, which persistAndNotify removes. Anything else goes to DELETE_REQUESTED for
            // the deletion job. For example, a QUEUED download at 0 percent is removed at once,
            // while a PAUSED one at 12 percent is queued for deletion.
            final boolean nothingOnDisk = latest.getPercentage() == 0f
                    && (IDLE_STATES.contains(latest.mState) || latest.mState == UserDownloadState.PAUSED);
            Optional<PlaybackDownload> updated = attemptStateTransition(latest,
                    nothingOnDisk ? UserDownloadState.DELETED : UserDownloadState.DELETE_REQUESTED,
                    Optional.<MediaErrorCode>absent());
            if (updated.isPresent()) {
                // Progress restarts at 0 and the download is marked not ready to watch, because
                // from here on the progress counts the deletion, as updateDeletionProgress reports
                // it.
                if (!nothingOnDisk) {
                    updated = Optional.of(PlaybackDownload.newBuilder(updated.get())
                            .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0f)
                            .build());
                }
                persistAndNotify(updated.get());
                mPlaybackDownloadEventReporter.reportOperationWithCause(updated.get(), cause);
                refreshCurrentTask();
            }
            return updated;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Removes the record of a deleted download and releases its rights.
     */
    public final void deleteDownloadRecord(@Nonnull final PlaybackDownload download) {
        mExecutorLock.checkLocked("deleteDownloadRecord");
        // Read before the record is removed, so the set still includes this download when its
        // rights are released.
        final ImmutableSet<PlaybackDownload> allDownloads = mDownloadPersistance.getAllDownloads();
        mReleaseRightsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the release thread and blocks there until the media components are
                // ready. A deletion made earlier still releases its rights later, without holding
                // mExecutorLock while it waits.
                mInitializationLatchMedia.waitOnInitializationUninterruptibly();
                mUserDownloadLicenseHelper.releaseRights(download, allDownloads,
                        LicenseOperationCause.LICENSE_REMOVED_DOWNLOAD_DELETED,
                        RightsOperationCause.RIGHTS_RELEASED_DOWNLOAD_DELETED);
            }
        });
        // The record is removed right away, and the rights release may run after it.
        mDownloadPersistance.remove(download);
    }

    /**
     * Puts an errored download back in the queue.
     *
     * @return the requeued download, or absent if it is not errored or can't be retried now
     */
    @Nonnull
    public Optional<PlaybackDownload> retry(@Nonnull final PlaybackDownload download, @Nonnull final RetryCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        final Key key = mExecutorLock.lock("retry");
        try {
            // retryIfPossible takes the lock again under the one held here, and reporting happens
            // only if the download was requeued.
            final Optional<PlaybackDownload> retried = retryIfPossible(download);
            if (retried.isPresent()) {
                mPlaybackDownloadEventReporter.reportOperationWithCause(retried.get(), cause);
            }
            return retried;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Puts an errored download back in the queue, unless it is on an SD card that is not there.
     *
     * @return the requeued download, or absent if it could not be
     */
    @Nonnull
    public final Optional<PlaybackDownload> retryIfPossible(@Nonnull final PlaybackDownload download) {
        final Key key = mExecutorLock.lock("retryIfPossible");
        try {
            final PlaybackDownload latest = getLatestVersion(download).orNull();
            // Only ERROR can be retried; a missing download or any other state is treated as a
            // misuse by the caller and gives absent.
            if (latest == null || latest.mState != UserDownloadState.ERROR) {
                Preconditions2.failWeakly("Cannot retry a download that is not errored: %s", download);
                return Optional.absent();
            }
            // A download on an SD card that has no download directory stays in ERROR.
            // onExternalStorageChanged retries it once the card comes back, matching on its
            // MEDIA_EJECTED code.
            if (latest.mUserDownloadLocation == UserDownloadLocation.SD_CARD
                    && !mStorageHelper.getExternalPlaybackDownloadDir().isPresent()) {
                return Optional.absent();
            }
            // Goes to QUEUED, or to WAITING while the queue is paused. attemptStateTransition
            // keeps or clears the error code according to the target state.
            final Optional<PlaybackDownload> idleDownload = attemptTransitionToIdleState(latest);
            if (idleDownload.isPresent()) {
                persistAndNotify(idleDownload.get());
                refreshCurrentTask();
            }
            return idleDownload;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Marks a download errored with the given code.
     *
     * @return the errored download, or absent if it could not be marked
     */
    @Nonnull
    public Optional<PlaybackDownload> markAsErrored(@Nonnull final PlaybackDownload download,
            @Nonnull final MediaErrorCode mediaErrorCode, @Nonnull final MarkAsErroredCause cause) {
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        Preconditions.checkNotNull(cause, "cause");
        final Key key = mExecutorLock.lock("markAsErrored");
        try {
            // Any state that the table lets move to ERROR can be errored, and the code is stored
            // on the download.
            final Optional<PlaybackDownload> errored = attemptStateTransition(download, UserDownloadState.ERROR,
                    Optional.of(mediaErrorCode));
            if (errored.isPresent()) {
                persistAndNotify(errored.get());
                mPlaybackDownloadEventReporter.reportOperationWithCause(errored.get(), cause);
                // Refreshed so that, if the errored download was the one running, the job runner
                // can cancel it and move on.
                refreshCurrentTask();
            }
            return errored;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * A title the customer no longer owns can't be played: its rights are released and the
     * download is marked errored. Other license errors are left to the license sync.
     *
     * @return the errored download, or absent if nothing was done
     */
    @Nonnull
    public Optional<PlaybackDownload> handleLicenseError(@Nonnull final PlaybackDownload download,
            @Nonnull final MediaErrorCode mediaErrorCode) {
        // Checked before the lock is taken. Any other code returns absent at once, which leaves
        // the caller to error the download itself, as updateDownloadState does.
        if (mediaErrorCode != ServiceErrorCode.DOWNLOAD_NOT_OWNED) {
            return Optional.absent();
        }
        final Key key = mExecutorLock.lock("handleLicenseError");
        try {
            final PlaybackDownload latest = getLatestVersion(download).orNull();
            if (latest == null) {
                return Optional.absent();
            }
            // Throws if the media components are not ready, because releasing rights needs the
            // license helper.
            mInitializationLatchMedia.checkInitialized();
            // All persisted downloads are passed along with the one whose rights are being
            // released.
            mUserDownloadLicenseHelper.releaseRights(latest, mDownloadPersistance.getAllDownloads(),
                    LicenseOperationCause.LICENSE_REMOVED_PRS_DIRECTIVE, RightsOperationCause.RIGHTS_RELEASED_PRS_DIRECTIVE);
            // markAsErrored takes the lock again under the one held here.
            return markAsErrored(latest, mediaErrorCode, MarkAsErroredCause.PRS_RENDER_UNPLAYABLE);
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Reads the stored license of a watchable download again from the DRM store, which updates its
     * DRM record; a download that lacks what a license needs is marked errored.
     *
     * @return whether the download's license state changed
     */
    public boolean syncLicenseState(@Nonnull final PlaybackDownload download, @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        mInitializationLatchMedia.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        final PlaybackDownload before;
        final Key key = mExecutorLock.lock("syncLicenseState");
        try {
            before = getLatestVersion(download).orNull();
            // A download that is not watchable has no license to sync, so false is returned
            // without asking the DRM store.
            if (before == null || !before.isReadyToWatch()) {
                return false;
            }
            // A non-null code means a license prerequisite is missing. The download is then
            // errored with that code instead of the DRM store being queried, and the result is
            // whether that error was recorded.
            final DownloadExecutionErrorCode errorCode = PlaybackDownloadLicenseHelper.checkRefreshLicensePrerequisites(before);
            if (errorCode != null) {
                final boolean errored = markAsErrored(before, errorCode,
                        MarkAsErroredCause.APP_MARK_ERRORED_SYNC_WITH_DRM_STORE).isPresent();
                if (errored) {
                    // Reported with the copy from before the error, and only when the error was
                    // recorded.
                    mPlaybackDownloadEventReporter.reportOperationWithCause(before, cause);
                }
                return errored;
            }
        } finally {
            mExecutorLock.unlock(key);
        }
        // The DRM store is asked outside the lock: it writes the record back through the manager.
        mUserDownloadLicenseHelper.mDownloadLicenseManager.getLicenseState(before.mDrmAssetId.get());
        // Read again after the query so that the DRM record the store wrote back can be compared
        // with the one from before.
        final PlaybackDownload after = getLatestVersion(download).orNull();
        // A null change type is taken to mean the two DRM records do not differ, and a download
        // removed in the meantime also gives false.
        if (after == null
                || DrmRecordChangeType.determineChangeType(before.mDrmRecord.orNull(), after.mDrmRecord.orNull()) == null) {
            return false;
        }
        mPlaybackDownloadEventReporter.reportOperationWithCause(after, cause);
        return true;
    }

    /**
     * Holds the queue: downloads waiting for it go to WAITING until the token is passed to
     * {@link #resume(PauseToken)}.
     */
    @Nonnull
    public PauseToken pause(@Nonnull final PauseCause cause) {
        mInitializationLatch.checkInitialized();
        final Key key = mExecutorLock.lock("pause");
        try {
            // The token is requested first, so that updateIdleDownloads sees it and moves QUEUED
            // downloads to WAITING.
            final PauseToken token = mPauseTokenVendor.requestToken(cause);
            // Each download it moves is reported with the pause cause.
            updateIdleDownloads(cause);
            refreshCurrentTask();
            return token;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    public void resume(@Nonnull final PauseToken pauseToken) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(pauseToken, "token");
        final Key key = mExecutorLock.lock("resume");
        try {
            // Releasing the token first lets updateIdleDownloads count the tokens that remain.
            // WAITING downloads return to QUEUED only when this was the last token; with two
            // tokens out, releasing one leaves them in WAITING.
            mPauseTokenVendor.releaseToken(pauseToken);
            // Moved downloads are reported with the resume cause linked to the token's pause
            // cause.
            updateIdleDownloads(pauseToken.mCause.mResumeCause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * @return the causes the queue is held for
     */
    @Nonnull
    public ImmutableSet<PauseCause> getPauseStatus() {
        return mPauseTokenVendor.getVendedTokenCauses();
    }

    /**
     * Pauses one download; the queue moves on to the next.
     */
    @Nonnull
    public Optional<PlaybackDownload> pauseDownload(@Nonnull final PlaybackDownload download) {
        // PAUSED is not in IDLE_STATES, so the download stays paused through queue pauses and
        // resumes until resumeDownload is called.
        return changeState(download, UserDownloadState.PAUSED);
    }

    /**
     * Puts a paused download back in the queue.
     */
    @Nonnull
    public Optional<PlaybackDownload> resumeDownload(@Nonnull final PlaybackDownload download) {
        final Key key = mExecutorLock.lock("resumeDownload");
        try {
            final PlaybackDownload latest = getLatestVersion(download).orNull();
            // Only a PAUSED download can resume; any other state, or a missing download, returns
            // absent without reporting anything.
            if (latest == null || latest.mState != UserDownloadState.PAUSED) {
                return Optional.absent();
            }
            final Optional<PlaybackDownload> idleDownload = attemptTransitionToIdleState(latest);
            if (idleDownload.isPresent()) {
                persistAndNotify(idleDownload.get());
                refreshCurrentTask();
            }
            return idleDownload;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * The common path for plain transitions that carry no error code: transition, persist and
     * notify, then refresh. onJobStarted calls it while already holding the lock.
     */
    private Optional<PlaybackDownload> changeState(final PlaybackDownload download, final UserDownloadState state) {
        mInitializationLatch.checkInitialized();
        final Key key = mExecutorLock.lock("changeState");
        try {
            final Optional<PlaybackDownload> updated = attemptStateTransition(download, state,
                    Optional.<MediaErrorCode>absent());
            if (updated.isPresent()) {
                persistAndNotify(updated.get());
                refreshCurrentTask();
            }
            return updated;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    private void updateIdleDownloads(final Cause cause) {
        mExecutorLock.checkLocked("updateIdleDownloads");
        for (final PlaybackDownload download : mDownloadPersistance.getAllDownloads()) {
            // Only QUEUED and WAITING downloads are touched. Each is moved to the idle state that
            // matches the current tokens, and those already there give absent and are skipped.
            if (IDLE_STATES.contains(download.mState)) {
                final Optional<PlaybackDownload> updated = attemptTransitionToIdleState(download);
                if (updated.isPresent()) {
                    mPlaybackDownloadEventReporter.reportOperationWithCause(updated.get(), cause);
                    persistAndNotify(updated.get());
                }
            }
        }
    }

    /**
     * Asks the job runner to run the job now first in the queues, cancelling one no longer wanted.
     */
    public void refreshCurrentTask() {
        // Before the media components are ready, mDownloadExecutor may be unset, so the call is
        // skipped rather than waited for.
        if (mInitializationLatchMedia.isInitialized()) {
            mDownloadExecutor.refreshCurrentTask();
        }
    }

    /**
     * Moves downloads that have nothing on disk yet off an SD card that is not there.
     */
    public final void updateDownloadsWithPreferredDownloadLocation() {
        final Key key = mExecutorLock.lock("updateDownloadsWithPreferredDownloadLocation");
        try {
            for (final PlaybackDownload download : mDownloadPersistance.getAllDownloads()) {
                // Only downloads with no progress that still need work and have a relative path
                // are moved, because only the stored path changes and no files are moved.
                if (download.getPercentage() > 0f || !UserDownloadState.WORK_NEEDED_STATES.contains(download.mState)
                        || !download.mRelativeStoragePath.isPresent()) {
                    continue;
                }
                // An SD_CARD preference with no card present resolves to internal storage. For
                // example, a queued download at 0 percent on SD_CARD becomes INTERNAL_STORAGE
                // under the internal root and keeps its relative path.
                final Pair<UserDownloadLocation, File> bestPath = mLocationConfig.getBestAvailableAbsolutePath(
                        download.mUserDownloadLocation, download.mRelativeStoragePath.get());
                if (bestPath.first != download.mUserDownloadLocation) {
                    // Stored without notifying listeners or refreshing. After the move the stored
                    // location is INTERNAL_STORAGE, so a card that comes back later does not move
                    // the download back.
                    mDownloadPersistance.update(PlaybackDownload.newBuilder(download)
                            .setStoragePath(bestPath.first, bestPath.second, download.mRelativeStoragePath)
                            .build());
                }
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Counts the state of the SD card when downloads are kept on it.
     */
    public final void reportSDCardAvailability() {
        for (final PlaybackDownload download : mDownloadPersistance.getAllDownloads()) {
            // Counts once per call, for the first SD card download that has data, and then
            // returns; with no such download nothing is counted.
            if (download.mUserDownloadLocation == UserDownloadLocation.SD_CARD && download.getPercentage() > 0f) {
                // There are three outcomes: the state is unknown, the card is mounted when the
                // external storage path is present, or otherwise it is not mounted.
                Profiler.incrementCounter(!mStorageHelper.isExternalStorageStateKnown()
                        ? "PlaybackDownload:SDCardState:NotKnown"
                        : mStorageHelper.getExternalStoragePath().isPresent()
                                ? "PlaybackDownload:SDCardState:Mounted"
                                : "PlaybackDownload:SDCardState:NotMounted");
                return;
            }
        }
    }

    /**
     * The SD card is back: downloads errored when it went away are queued again.
     */
    public final void onExternalStorageAvailable() {
        onExternalStorageChanged(true);
    }

    /**
     * The SD card is gone: unfinished downloads on it are errored, finished ones become unavailable.
     */
    public final void onExternalStorageUnavailable() {
        onExternalStorageChanged(false);
    }

    private void onExternalStorageChanged(final boolean available) {
        final Key key = mExecutorLock.lock("onExternalStorageChanged");
        try {
            // Downloads with no data are handled only by this relocation; the loop below skips
            // them.
            updateDownloadsWithPreferredDownloadLocation();
            final ImmutableSet.Builder<PlaybackDownload> changed = ImmutableSet.builder();
            for (final PlaybackDownload download : mDownloadPersistance.getAllDownloads()) {
                if (download.mUserDownloadLocation != UserDownloadLocation.SD_CARD || download.getPercentage() == 0f) {
                    continue;
                }
                // When the card is back, only downloads errored with MEDIA_EJECTED are retried and
                // other errors stay. When the card is gone, downloads that still need work are
                // errored with MEDIA_EJECTED, which marks them for that later retry. Otherwise
                // DOWNLOADED downloads go into the availability notice.
                if (available && download.mPersistedErrorCode.equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))) {
                    // The result is not used. A card that still has no download directory leaves
                    // the download in ERROR.
                    retryIfPossible(download);
                } else if (!available && UserDownloadState.WORK_NEEDED_STATES.contains(download.mState)) {
                    markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                } else if (download.mState == UserDownloadState.DOWNLOADED) {
                    changed.add(download);
                }
            }
            // The first storage change, in either direction, ends the hold kept while the storage
            // state was unknown; the token is used once and then cleared.
            if (mStorageStateUnknownPauseToken.isPresent()) {
                resume(mStorageStateUnknownPauseToken.get());
                mStorageStateUnknownPauseToken = Optional.absent();
            }
            refreshCurrentTask();
            // Sent even when no download's availability changed, in which case the set is empty.
            mDownloadNotifier.mDownloadListenerExecutor.execute(
                    mDownloadNotifier.new NotifyDownloadAvailabilityChanged(changed.build()));
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Passes SD card mounts and unmounts on to the executor.
     */
    public class OnExternalStorageMountListener implements ExternalStorageStatusChangeListener {
        @Override
        public void onExternalStorageMounted() {
            onExternalStorageAvailable();
        }

        @Override
        public void onExternalStorageUnmounted() {
            onExternalStorageUnavailable();
        }
    }

    /*
     * === What the download and deletion jobs report
     */

    @Override
    public void onJobStarted(final PlaybackDownloadJob job) {
        final Key key = mExecutorLock.lock("onJobStarted");
        try {
            // A job that is no longer in the queue manager's queue is ignored, so a stale job
            // cannot move its download.
            if (!mDownloadQueueManager.isJobInQueue(job)) {
                return;
            }
            // A deletion job moves the download to DELETING. A download job whose download is on a
            // card with no download directory is errored with MEDIA_EJECTED instead of starting.
            // Any other job moves it to DOWNLOADING. changeState and markAsErrored take the lock
            // again under the one held here.
            if (job.mDownloadableState == Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
                changeState(job.mDownload, UserDownloadState.DELETING);
            } else if (job.mDownload.mUserDownloadLocation == UserDownloadLocation.SD_CARD
                    && !mStorageHelper.getExternalPlaybackDownloadDir().isPresent()) {
                markAsErrored(job.mDownload, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
            } else {
                changeState(job.mDownload, UserDownloadState.DOWNLOADING);
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    @Override
    public void updateState(final PlaybackDownloadJob job, final Downloadable.DownloadableState state,
            final Optional<MediaErrorCode> errorCode) {
        final Key key = mExecutorLock.lock("updateState");
        try {
            if (mDownloadQueueManager.isJobInQueue(job)) {
                updateDownloadState(job.mDownload, state, errorCode);
            }
        } finally {
            mExecutorLock.unlock(key);
        }
        // Refreshed outside the lock, even when the job was ignored, so the runner can pick the
        // next job after this one ends.
        refreshCurrentTask();
    }

    /**
     * Moves the download to the state its job ended in. A completed download that lacks what its
     * license needs, or is not watchable, is errored instead.
     */
    public final void updateDownloadState(@Nonnull final PlaybackDownload download,
            @Nonnull final Downloadable.DownloadableState state, @Nonnull final Optional<MediaErrorCode> errorCode) {
        mExecutorLock.checkLocked("updateDownloadState");
        // Maps the state the job ended in to a download state through the table in
        // UserDownloadExecutor.
        final UserDownloadState targetState = UserDownloadExecutor.DOWNLOADABLE_STATE_TRANSITIONS.get(state);
        final Optional<PlaybackDownload> updated;
        if (targetState == UserDownloadState.ERROR) {
            // A missing code becomes DOWNLOAD_UNKNOWN_ERROR, so an ERROR transition always has the
            // code that attemptStateTransition requires.
            final MediaErrorCode code = errorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);
            final Optional<PlaybackDownload> handled = handleLicenseError(download, code);
            // If handleLicenseError has already released the rights and persisted the errored
            // download, nothing is left to do; otherwise the download is errored here with the
            // code.
            updated = handled.isPresent()
                    ? Optional.<PlaybackDownload>absent()
                    : attemptStateTransition(download, UserDownloadState.ERROR, Optional.of(code));
        } else if (targetState == UserDownloadState.DOWNLOADED) {
            final PlaybackDownload latest = getLatestVersion(download).orNull();
            // A finished job whose download is not ready to watch, or lacks a license
            // prerequisite, is errored with the matching code instead. For example, a job that
            // completes while the download is not ready to watch ends in ERROR with
            // NOT_READY_TO_WATCH. When the download is gone, the DOWNLOADED attempt fails too,
            // because attemptStateTransition finds no copy.
            final MediaErrorCode code = latest == null ? null
                    : !latest.isReadyToWatch() ? DownloadExecutionErrorCode.NOT_READY_TO_WATCH
                    : PlaybackDownloadLicenseHelper.checkRefreshLicensePrerequisites(latest);
            updated = code == null
                    ? attemptStateTransition(download, UserDownloadState.DOWNLOADED, Optional.<MediaErrorCode>absent())
                    : attemptStateTransition(download, UserDownloadState.ERROR, Optional.of(code));
        } else if (IDLE_STATES.contains(targetState)) {
            // QUEUED or WAITING from the job is replaced by whichever of the two matches the
            // current pause tokens.
            updated = attemptTransitionToIdleState(download);
        } else {
            updated = attemptStateTransition(download, targetState, Optional.<MediaErrorCode>absent());
        }
        if (updated.isPresent()) {
            persistAndNotify(updated.get());
        }
    }

    @Override
    public void updateProgress(final PlaybackDownloadJob job, final SampleType sampleType,
            final ContentSession contentSession, final long completed, final long total) {
        // Only video samples drive progress. A total of zero or less is skipped, so the division
        // below cannot give an infinite or NaN percentage.
        if (sampleType != SampleType.VIDEO_SAMPLE || total <= 0) {
            return;
        }
        final Key key = mExecutorLock.lock("updateProgress");
        try {
            if (mDownloadQueueManager.isJobInQueue(job)) {
                // For example, 300 of 1200 gives 25.0 percent.
                updateDownloadProgress(job.mDownload, contentSession, 100f * completed / total);
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Records the progress of a downloading download; listeners hear of each whole percent and of
     * the download becoming watchable.
     */
    public final void updateDownloadProgress(@Nonnull final PlaybackDownload download,
            @Nonnull final ContentSession contentSession, final float percentage) {
        mExecutorLock.checkLocked("updateDownloadProgress");
        final PlaybackDownload latest = getLatestVersion(download).orNull();
        // Progress is accepted only while the download is DOWNLOADING; reports in any other state
        // are logged as unexpected and dropped.
        if (latest == null || latest.mState != UserDownloadState.DOWNLOADING) {
            mPlaybackDownloadEventReporter.reportOperationWithCause(download, InternalErrorCause.UNEXPECTED_DOWNLOAD_PROGRESS);
            return;
        }
        final ContentSessionContext context = contentSession.getContext();
        final ContentUrl contentUrl = context.getContentUrl();
        // Watchable here means that playback could start at position 0 from what has already been
        // downloaded.
        final ProgressMilestone milestone = contentSession.getReadyToWatch().canStartWatchingFromTimeInNanos(0L).isReadyToWatch()
                ? ProgressMilestone.READY_TO_WATCH
                : ProgressMilestone.NOT_READY_TO_WATCH;
        final PlaybackDownload.Builder builder = PlaybackDownload.newBuilder(latest)
                .updateProgress(milestone, percentage)
                .setUrl(Optional.of(contentUrl.url))
                .setSessionId(Optional.fromNullable(contentUrl.sessionId));
        // The runtime is taken from the duration in the content session's context.
        builder.mActualRuntime = Optional.of(context.getDuration().getTotalMilliseconds());
        final PlaybackDownload updated = builder.build();
        // Stored and announced only when the whole percent changes, or when the download becomes
        // watchable or stops being watchable: 12.2 to 12.9 is dropped, while 12.9 to 13.0 is kept.
        // A dropped update also leaves its URL, session id and runtime unstored until the next
        // kept one.
        if ((int) updated.getPercentage() != (int) latest.getPercentage()
                || updated.isReadyToWatch() != latest.isReadyToWatch()) {
            mDownloadPersistance.update(updated);
            mDownloadNotifier.mDownloadListenerExecutor.execute(mDownloadNotifier.new NotifyProgressUpdate(updated));
        }
    }

    @Override
    public void updateDeletionProgress(final PlaybackDownloadJob job, final int progress) {
        final Key key = mExecutorLock.lock("updateDeletionProgress");
        try {
            final PlaybackDownload latest = getLatestVersion(job.mDownload).orNull();
            // Only a DELETING download takes deletion progress; anything else is reported as
            // unexpected and dropped.
            if (latest == null || latest.mState != UserDownloadState.DELETING) {
                mPlaybackDownloadEventReporter.reportOperationWithCause(job.mDownload,
                        InternalErrorCause.UNEXPECTED_DELETION_PROGRESS);
                return;
            }
            // Every report is stored and announced, with none of the whole-percent filtering that
            // download progress uses.
            final PlaybackDownload updated = PlaybackDownload.newBuilder(latest)
                    .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, progress)
                    .build();
            mDownloadPersistance.update(updated);
            mDownloadNotifier.mDownloadListenerExecutor.execute(mDownloadNotifier.new NotifyProgressUpdate(updated));
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    @Override
    public void updateFileSize(final PlaybackDownloadJob job, final long size) {
        // This and the three callbacks below store a single field through updateDownload. They do
        // not notify listeners and do not check that the job is still in the queue.
        updateDownload(job.mDownload, "updateFileSize", builder -> builder.mFileSizeBytes = size);
    }

    @Override
    public void updateAudioTrackMetadataList(final PlaybackDownloadJob job,
            final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
        updateDownload(job.mDownload, "updateAudioTrackMetadataList",
                builder -> builder.setAudioTrackMetadataList(audioTrackMetadataList));
    }

    @Override
    public void updateDrmAssetId(final PlaybackDownloadJob job, final String drmAssetId) {
        updateDownload(job.mDownload, "updateDrmAssetId", builder -> builder.setDrmAssetId(Optional.of(drmAssetId)));
    }

    @Override
    public void updateCuepointPlayList(final PlaybackDownloadJob job, final CuepointPlaylistInfo cuepointPlaylistInfo) {
        updateDownload(job.mDownload, "updateCuepointPlayList",
                builder -> builder.mCuepointPlaylistInfo = cuepointPlaylistInfo);
    }

    /**
     * The lambda target for updateDownload; each change edits the builder made from the latest
     * copy.
     */
    private interface BuilderChange {
        void apply(PlaybackDownload.Builder builder);
    }

    /**
     * Applies one change to the latest copy and stores it without touching the state. A download
     * removed in the meantime is only logged.
     */
    private void updateDownload(final PlaybackDownload download, final String reason, final BuilderChange change) {
        final Key key = mExecutorLock.lock(reason);
        try {
            final PlaybackDownload latest = getLatestVersion(download).orNull();
            if (latest == null) {
                DLog.logf("DWNLD_SDK %s: download no longer present: %s", reason, download);
                return;
            }
            final PlaybackDownload.Builder builder = PlaybackDownload.newBuilder(latest);
            change.apply(builder);
            mDownloadPersistance.update(builder.build());
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Mirrors onto a download the progress of the playback of it while it is still downloading:
     * playback fetches the rest of the title into the download's storage.
     */
    public static class StreamingDownloadEventListener implements ContentSessionEventListener {
        public final PlaybackDownloadExecutor mExecutor;
        public final PlaybackDownload mDownload;
        public final ContentSession mContentSession;

        public StreamingDownloadEventListener(@Nonnull final PlaybackDownloadExecutor executor,
                @Nonnull final PlaybackDownload download, @Nonnull final ContentSession contentSession) {
            mExecutor = Preconditions.checkNotNull(executor, "executor");
            mDownload = Preconditions.checkNotNull(download, "download");
            mContentSession = Preconditions.checkNotNull(contentSession, "contentSession");
        }

        @Override
        public void onFatalError(@Nonnull final ContentException exception) {
        }

        @Override
        public void onAuxiliaryDownloadEligibilityStateChanged(final boolean eligibleForAuxiliaryDownloads) {
        }

        /**
         * When playback starts downloading, the download moves to DOWNLOADING if the transition
         * table allows it.
         */
        @Override
        public void onDownloadStart(final long offsetMillis) {
            final Key key = mExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onDownloadStart");
            try {
                moveTo(UserDownloadState.DOWNLOADING);
            } finally {
                mExecutor.mExecutorLock.unlock(key);
            }
        }

        @Override
        public void onContentFragmentDownloaded(@Nonnull final SampleType sampleFormat, final long writeCount,
                final long durationMillis) {
            if (sampleFormat != SampleType.VIDEO_SAMPLE) {
                return;
            }
            final Key key = mExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onContentFragmentDownloaded");
            try {
                // Progress is recorded only once the download is in DOWNLOADING, or could be moved
                // there.
                if (moveTo(UserDownloadState.DOWNLOADING)) {
                    final ContentSessionContext context = mContentSession.getContext();
                    // The percentage of the title's whole seconds that are downloaded after
                    // position 0, with the downloaded time cut to whole seconds. For example, 1800
                    // s of a 3600 s title gives 50.0.
                    final float percentage = TimeUnit.NANOSECONDS.toSeconds(
                            mContentSession.getDownloadedTimeAfterPositionInNanos(0L)) * 100f
                            / (float) context.getDuration().getTotalSeconds();
                    mExecutor.updateDownloadProgress(mDownload, mContentSession, percentage);
                }
            } finally {
                mExecutor.mExecutorLock.unlock(key);
            }
        }

        @Override
        public void onContentMetadataAcquired(final String assetId) {
            mExecutor.updateDownload(mDownload, "StreamingDownloadEventListener:onContentMetadataAcquired",
                    builder -> builder.setDrmAssetId(Optional.of(assetId)));
        }

        @Override
        public void onDownloadComplete() {
            // Measured before the lock is taken, so the walk of the storage directory does not
            // hold it.
            final long totalSize = DiskUtils.getSizeRecursiveInBytes(mDownload.mStoragePath);
            final Key key = mExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onDownloadComplete");
            try {
                // The file size is stored first. Then the COMPLETED state goes through the same
                // checks as a finished download job, so a download that is not watchable or lacks
                // license prerequisites ends in ERROR.
                mExecutor.updateDownload(mDownload, "onDownloadComplete", builder -> builder.mFileSizeBytes = totalSize);
                mExecutor.updateDownloadState(mDownload, Downloadable.DownloadableState.COMPLETED,
                        Optional.<MediaErrorCode>absent());
            } finally {
                mExecutor.mExecutorLock.unlock(key);
                // Placed in finally, so the listener detaches from the session even when the
                // update throws.
                mContentSession.setListener(null);
            }
        }

        @Override
        public void onSessionEnding() {
            final Key key = mExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onSessionEnding");
            try {
                final PlaybackDownload latest = mExecutor.getLatestVersion(mDownload).orNull();
                // Only a download that is still DOWNLOADING goes back to the queue when the
                // session ends; a finished or errored one is left as it is.
                if (latest != null && latest.mState == UserDownloadState.DOWNLOADING) {
                    final Optional<PlaybackDownload> idle = mExecutor.attemptTransitionToIdleState(latest);
                    if (idle.isPresent()) {
                        mExecutor.persistAndNotify(idle.get());
                    }
                }
            } finally {
                mExecutor.mExecutorLock.unlock(key);
            }
        }

        /**
         * Returns true when the download is already in the state or was moved there, and false
         * when it is gone or the table forbids the move.
         */
        private boolean moveTo(final UserDownloadState state) {
            final PlaybackDownload latest = mExecutor.getLatestVersion(mDownload).orNull();
            if (latest == null) {
                return false;
            } else if (latest.mState == state) {
                return true;
            }
            final Optional<PlaybackDownload> updated = mExecutor.attemptStateTransition(latest, state,
                    Optional.<MediaErrorCode>absent());
            if (updated.isPresent()) {
                mExecutor.persistAndNotify(updated.get());
            }
            return updated.isPresent();
        }
    }
}
