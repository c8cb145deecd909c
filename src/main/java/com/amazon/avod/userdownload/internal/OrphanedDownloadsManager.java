/*
 * Deletes downloads whose user is no longer registered on the device, then deletes entries in the
 * internal and SD-card download folders that no persisted download points to, reporting each
 * deletion attempt. clearOrphanedDownloads runs both phases in that order, using
 * getDownloadDirectories to list candidates and deleteOrphansAndReport to compare them against
 * persisted paths. The executor, rights manager and event reporter fields are not set by the
 * constructor and must be assigned before clearOrphanedDownloads or BulkReleaseRightsTask runs.
 * Cleanup is started by the storage listener on each external mount and by the
 * DeleteOrphanedDownloads runnable.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * OrphanedDownloadsManager removes downloads belonging to users that are no longer registered on the device,
 * and files on disk that are not referenced by {@link UserDownloadPersistence}.
 */
public class OrphanedDownloadsManager
{
    public final UserDownloadPersistence mUserDownloadPersistence;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    public final StorageHelper mStorageHelper;
    /**
     * Dereferenced for every orphaned-user download in clearOrphanedDownloads, so it has to be
     * assigned before that method finds any.
     */
    public UserDownloadExecutor mUserDownloadExecutor;
    public RightsManager mRightsManager;
    /**
     * Receives one success or failure report per orphaned file that deleteOrphansAndReport tries
     * to delete.
     */
    public UserDownloadEventReporter mUserDownloadEventReporter;
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * A mount runs the whole cleanup synchronously on the thread that delivers the callback; an
     * unmount does nothing.
     */
    public final ExternalStorageStatusChangeListener mListener = new ExternalStorageStatusChangeListener()
    {
        @Override
        public void onExternalStorageMounted()
        {
            OrphanedDownloadsManager.this.clearOrphanedDownloads();
        }

        @Override
        public void onExternalStorageUnmounted()
        {
        }
    };

    public OrphanedDownloadsManager(final UserDownloadPersistence userDownloadPersistence,
                                    final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                                    final StorageHelper storageHelper)
    {
        this.mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence, "userDownloadPersistence");
        this.mMediaSystemSharedDependencies =
                Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        this.mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }

    /**
     * Deletes all downloads in {@link UserDownloadPersistence} that belong to a user not currently registered on
     * the device. Also clears all files on disk that are not referenced from persistence.
     */
    public void clearOrphanedDownloads()
    {
        mInitializationLatch.checkInitialized();

        // The filter keeps only downloads whose user id has no registered user, so this set holds
        // just the orphaned-user downloads.
        final Set<UserDownload> userDownloads = mUserDownloadPersistence.getAllDownloads(
                new DeregisteredUserDownloadFilter(mMediaSystemSharedDependencies));

        for (final UserDownload userDownload : userDownloads) {
            final DeletionCause cause = DeletionCause.AUTOMATIC_ORPHANED_USER;
            mUserDownloadExecutor.mInitializationLatch.checkInitialized();
            Preconditions.checkNotNull(userDownload, "download");
            Preconditions.checkNotNull(cause, "cause");
            // The executor lock covers the state transition and the scheduling of the record
            // deletion, so no other executor operation can change this download in between.
            final ProfiledLock.Key key = mUserDownloadExecutor.mExecutorLock.lock("deleteSync");
            Future<?> deletionFuture = null;
            try {
                // Only a download that actually moved to DELETED has its record removed, its
                // listeners notified and its deletion reported; otherwise the loop goes straight
                // to the file deletion below.
                final Optional<UserDownload> deletedDownload = mUserDownloadExecutor.attemptStateTransition(userDownload,
                        UserDownloadState.DELETED, Optional.<MediaErrorCode>absent());
                if (deletedDownload.isPresent()) {
                    // Downloading is paused under a token while the record is removed and state
                    // listeners are notified, then resumed with that same token.
                    final PauseToken token = mUserDownloadExecutor.pause(PauseCause.SYNCHRONOUS_DOWNLOAD_DELETION);
                    deletionFuture = mUserDownloadExecutor.deleteDownloadRecord(deletedDownload.get());
                    mUserDownloadExecutor.notifyStateUpdate(deletedDownload.get());
                    mUserDownloadExecutor.resume(token);
                    // The report uses the download as it was before the transition, with the
                    // orphaned-user cause.
                    mUserDownloadExecutor.mDownloadEventReporter.reportOperationWithCause(userDownload, cause);
                }
            } finally {
                // The lock is released before waiting on the future, so it is not held while the
                // record removal completes.
                mUserDownloadExecutor.mExecutorLock.unlock(key);
            }
            // Wait for the download record to be removed
            if (deletionFuture != null) {
                try {
                    // Blocks until the persistence record is gone; interrupts and execution
                    // failures are only logged, and the file deletion still goes ahead.
                    deletionFuture.get();
                } catch (final InterruptedException e) {
                    DLog.warnf("DWNLD Throwing Interrupted exception when deleting download:%s", userDownload);
                } catch (final ExecutionException e) {
                    DLog.warnf("DWNLD Throwing Execution exception when deleting download:%s", userDownload);
                }
            }

            // forcibly delete the file if it still exists
            if (mStorageHelper.deleteSharedStorageFilesAsync(ImmutableSet.of(userDownload.mStoragePath)).isEmpty()) {
                // The helper returns the files it deleted, so an empty result means the storage
                // path was not removed, whether or not the state transition above succeeded.
                DLog.warnf("DWNLD Download deleted for orphaned user but download file could not be removed: %s", userDownload);
                Profiler.incrementCounter("DownloadDeletionFailed:OrphanedUser");
            }
        }

        // The directory lists are built after the deletion loop, so removed downloads are no
        // longer among the persisted paths and any folders they left behind count as orphans.
        final ImmutableSet<File> internalDownloadDirectories = getDownloadDirectories(mStorageHelper.getInternalDownloadDir());
        final Optional<File> externalDownloadDir = mStorageHelper.getExternalDownloadDir();
        // Without an external download directory the SD-card pass gets an empty set and deletes
        // nothing.
        final ImmutableSet<File> sdcardDownloadDirectories = externalDownloadDir.isPresent()
                ? getDownloadDirectories(externalDownloadDir.get())
                : ImmutableSet.<File>of();
        final ImmutableSet.Builder<File> persistenceDirectoriesBuilder = ImmutableSet.builder();
        // Unfiltered, so downloads of every registered user protect their storage paths.
        for (final UserDownload download : mUserDownloadPersistence.getAllDownloads()) {
            persistenceDirectoriesBuilder.add(download.mStoragePath);
        }
        final ImmutableSet<File> persistenceDirectories = persistenceDirectoriesBuilder.build();
        // Find all files that are orphaned in internal download directory
        deleteOrphansAndReport(internalDownloadDirectories, persistenceDirectories, UserDownloadLocation.INTERNAL_STORAGE);
        // Find all files that are orphaned on the SD card
        deleteOrphansAndReport(sdcardDownloadDirectories, persistenceDirectories, UserDownloadLocation.SD_CARD);
    }

    /**
     * Deletes the storage entries that no persisted path points to, comparing canonical paths so
     * symlinks or relative forms do not make a referenced directory look orphaned. For example,
     * storage {/a/x, /a/y} against persisted {/link/x} where /link resolves to /a gives the
     * absolute difference {/a/x, /a/y} but the canonical difference {/a/y}, so only /a/y is
     * deleted and a mismatch count of 1 is reported.
     */
    public final void deleteOrphansAndReport(final ImmutableSet<File> storageDirectories,
                                        final ImmutableSet<File> persistenceDirectories,
                                        final UserDownloadLocation location)
    {
        ImmutableSet<File> orphanedFiles = ImmutableSet.of();
        // If any persisted path cannot be canonicalized, the orphan set stays empty, so nothing is
        // deleted and nothing is reported.
        boolean persistencePathsResolved = true;
        final ImmutableSet.Builder<File> persistenceCanonicalDirectoriesBuilder = ImmutableSet.builder();
        for (final File persistenceDirectory: persistenceDirectories) {
            try {
                persistenceCanonicalDirectoriesBuilder.add(persistenceDirectory.getCanonicalFile());
            } catch (final IOException ex) {
                DLog.warnf("DWNLD Couldn't parse canonical file path for download: %s",
                        DLog.maskString(persistenceDirectory));
                // Without every persisted path resolved, nothing is treated as orphaned
                persistencePathsResolved = false;
                break;
            }
        }

        if (persistencePathsResolved) {
            final ImmutableSet<File> persistenceCanonicalDirectories = persistenceCanonicalDirectoriesBuilder.build();

            final ImmutableSet.Builder<File> storageCanonicalDirectoriesBuilder = ImmutableSet.builder();
            for (final File storageDirectory: storageDirectories) {
                try {
                    // A storage entry that cannot be canonicalized is left out of the candidates,
                    // so it is never deleted.
                    storageCanonicalDirectoriesBuilder.add(storageDirectory.getCanonicalFile());
                } catch (final IOException ex) {
                    DLog.warnf("DWNLD Couldn't parse canonical file path for content on disk: %s", DLog.maskString(storageDirectory));
                }
            }
            final ImmutableSet<File> storageCanonicalDirectories = storageCanonicalDirectoriesBuilder.build();

            // Sets.difference gives a live view; orphanedFiles below takes an immutable copy
            // before deletion.
            final Set<File> canonicalOrphanedDirectories = Sets.difference(storageCanonicalDirectories, persistenceCanonicalDirectories);
            // A plain File comparison by path, used only to detect mismatches with the canonical
            // result.
            final Set<File> orphanedDirectories = Sets.difference(storageDirectories, persistenceDirectories);
            orphanedFiles = ImmutableSet.copyOf(canonicalOrphanedDirectories);

            // Fewer canonical orphans means some directories were referenced only under another
            // path form; the canonical set is still deleted, and the shortfall is reported.
            if (canonicalOrphanedDirectories.size() < orphanedDirectories.size()) {
                DLog.logf("DWNLD AIVMCCORE-2849:CanonicalFileMismatch");

                // Report how many fewer directories are orphaned by canonical comparison than by absolute comparison
                Profiler.reportCounterMetric(
                        new SimpleCounterMetric("AIVMCCORE-2849:CanonicalFileMismatch-DownloadCount", SimpleCounterMetric.DEFAULT_TYPE_LIST,
                                orphanedDirectories.size() - canonicalOrphanedDirectories.size()));
                Profiler.incrementCounter("AIVMCCORE-2849:CanonicalFileMismatch-Occurrence");
            } else if (canonicalOrphanedDirectories.size() > orphanedDirectories.size()) {
                // More orphans by canonical comparison than by absolute comparison is not expected. Report it and
                // skip deleting any of the files in this run.
                DLog.errorf("DWNLD AIVMCCORE-2849:UnexpectedCanonicalFileMismatch: more downloads were orphaned based on canonical file comparison than absolute file comparison. This should not be possible");
                Profiler.incrementCounter("AIVMCCORE-2849:CanonicalFileMismatch-Unexpected");
                // When the canonical comparison finds more orphans than the plain one, this pass
                // deletes nothing.
                orphanedFiles = ImmutableSet.of();
            }
        }

        // The helper returns the subset it actually deleted; everything else in orphanedFiles
        // counts as a failure below.
        final ImmutableSet<File> deletedFiles = mStorageHelper.deleteSharedStorageFilesAsync(orphanedFiles);

        for (final File deletedFile: deletedFiles) {
            mUserDownloadEventReporter.reportOrphanedFileDeletionAttempt(deletedFile, location, Result.Success);
        }

        for (final File notDeletedFile: Sets.difference(orphanedFiles, deletedFiles)) {
            mUserDownloadEventReporter.reportOrphanedFileDeletionAttempt(notDeletedFile, location, Result.Failure);
        }
    }

    /**
     * Returns the direct children of the folder, skipping the .nomedia marker file. listFiles
     * returns null when the path is not a readable directory, and that case yields an empty set.
     */
    public final ImmutableSet<File> getDownloadDirectories(final File downloadPath)
    {
        final File[] downloads = downloadPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file)
            {
                return !".nomedia".equals(file.getName());
            }
        });
        if (downloads == null) {
            return ImmutableSet.of();
        }
        return ImmutableSet.copyOf(downloads);
    }

    // Matches downloads whose user is not registered on this device
    public static class DeregisteredUserDownloadFilter extends UserDownloadFilter
    {
        public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

        public DeregisteredUserDownloadFilter(final MediaSystemSharedDependencies mediaSystemSharedDependencies)
        {
            this.mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        }

        @Override
        public boolean apply(final UserDownload userDownload)
        {
            final Optional<User> currentIdUser = mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(userDownload.getUserId());
            // A download matches only when its user id maps to no registered user.
            return !currentIdUser.isPresent();
        }
    }

    /**
     * A Runnable which deletes all Orphaned Downloads.
     */
    public static final class DeleteOrphanedDownloads implements Runnable
    {
        public final OrphanedDownloadsManager mOrphanedDownloadsManager;

        public DeleteOrphanedDownloads(final OrphanedDownloadsManager orphanedDownloadsManager)
        {
            this.mOrphanedDownloadsManager = orphanedDownloadsManager;
        }

        @Override
        public void run()
        {
            // Wraps the full cleanup so it can be scheduled as a task; the manager passed in is
            // not null-checked.
            mOrphanedDownloadsManager.clearOrphanedDownloads();
        }
    }

    /**
     * Sends a bulk rights release event for every user registered on the device.
     */
    public static class BulkReleaseRightsTask implements Runnable
    {
        public final OrphanedDownloadsManager mOrphanedDownloadsManager;

        public BulkReleaseRightsTask(final OrphanedDownloadsManager orphanedDownloadsManager)
        {
            mOrphanedDownloadsManager = orphanedDownloadsManager;
        }

        @Override
        public void run()
        {
            final RightsManager rightsManager = mOrphanedDownloadsManager.mRightsManager;
            // Each element is cast to User to read its account id, and one BulkRelease licensing
            // event is queued per registered user.
            for (final Object registeredUser : rightsManager.mIdentity.getAllRegisteredUsers()) {
                final String customerId = ((User) registeredUser).mAccountId;
                DLog.logf("DWNLD Bulk-Releasing rights for customer");
                // The session id is fetched again for every user rather than once before the loop.
                final String sessionId = rightsManager.mServiceSessionManager.getSessionId();
                Preconditions.checkNotNull(customerId, "customerId");
                final ImmutableMap.Builder<String, String> payloadBuilder = new ImmutableMap.Builder<>();
                payloadBuilder.put("customerId", customerId);
                // The payload is serialized to a JSON string with the keys customerId and version,
                // for example customerId set to the account id and version set to 2.
                payloadBuilder.put("version", "2");
                final ImmutableMap<String, String> payload = payloadBuilder.build();
                final BaseEventData eventData = new BaseEventData(ClientEventType.Licensing, "BulkRelease", sessionId,
                        EventPriority.High, null, JSONUtils.getMapAsJsonString(payload), new TokenKey(customerId, null));
                // The event is sent with high priority and a token key built from the customer id;
                // the call does not wait for the event to be processed.
                rightsManager.mEventManager.processEventAsync(eventData);
            }
        }
    }
}
