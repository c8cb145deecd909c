package com.amazon.avod.userdownload.internal;

import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

/**
 * Determines the pending actions for downloads: the next download job and the next
 * deletion job, taken from the download and deletion queues.
 *
 * This class is NOT thread-safe - synchronisation should be achieved externally.
 */
public class PlaybackDownloadQueueManager 
{
    public final PlaybackDownloadPersistence mPlaybackDownloadPersistence;
    public final PauseTokenVendor mPauseTokenVendor;

    public final PlaybackDownloadQueueFactory.PlaybackDownloadQueue mDownloadQueue;
    public final PlaybackDownloadQueueFactory.PlaybackDownloadQueue mDeletionQueue;

    /**
     * Every public method that reads a queue (getNextDeletion, getNextDownload, both isJobInQueue
     * overloads) checks this latch first; promoteDownloadToFrontOfQueue, applyDownloadRules and
     * toJob do not.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    public PlaybackDownloadQueueManager(
            final PlaybackDownloadPersistence downloadPersistence,
            final PauseTokenVendor pauseTokenVendor) {
        // Both queues come from one factory built over the same persistence instance this manager
        // holds and updates.
        PlaybackDownloadQueueFactory factory = new PlaybackDownloadQueueFactory(downloadPersistence);
        
        this.mPlaybackDownloadPersistence = Preconditions.checkNotNull(downloadPersistence, "downloadPersistence");
        this.mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");

        this.mDeletionQueue = factory.createDeletionQueue();
        this.mDownloadQueue = factory.createDownloadQueue();		
    }

    /**
     * Gets the next deletion job.
     */
    public Optional<PlaybackDownloadJob> getNextDeletion() {
        this.mInitializationLatch.checkInitialized();

        // Only the head of the snapshot is considered. If toJob gives no job for it, no deletion
        // is returned, even if later entries would give one.
        final ImmutableList<PlaybackDownload> deletablePlaybackDownloads = mDeletionQueue.getQueueSnapshot();

        final Optional<PlaybackDownloadJob> nextDeletion;
        if (deletablePlaybackDownloads.isEmpty()) {
            nextDeletion = Optional.absent();
        } else {
            nextDeletion = toJob(deletablePlaybackDownloads.iterator().next());
        }

        return nextDeletion;
    }

    /**
     * Gets the next download job.
     *
     * @return The next download job, if any actionable downloads exist.
     */
    public Optional<PlaybackDownloadJob> getNextDownload() {
        this.mInitializationLatch.checkInitialized();

        // Both passes below walk this one immutable snapshot, so they see the same entries in the
        // same order.
        final ImmutableList<PlaybackDownload> downloadablePlaybackDownloads = mDownloadQueue.getQueueSnapshot();
        Optional<PlaybackDownloadJob> selectedDownload = Optional.absent();

        // First pass: the earliest DOWNLOADING entry is run through the download rules; the result
        // stays absent if the rules reject it.
        for (PlaybackDownload currentDownload : downloadablePlaybackDownloads) {
            if (currentDownload.getState() == UserDownloadState.DOWNLOADING) {
                selectedDownload = applyDownloadRules(currentDownload);
                break;
            }
        }

        // Second pass: stop at the first entry, in queue order, that the download rules accept.
        for (PlaybackDownload currentDownload : downloadablePlaybackDownloads) {
            final Optional<PlaybackDownloadJob> actionableJob = applyDownloadRules(currentDownload);
            if (actionableJob.isPresent()) {
                // if we have already selected a download, and the currentDownload is in error state, prefer the selected download.
                // otherwise return the currentDownload.
                if (!selectedDownload.isPresent()
                        || actionableJob.get().getDownload().getState() != UserDownloadState.ERROR) {
                    selectedDownload = actionableJob;
                }

                DLog.logf("DWNLD_SDK DownloadQueue "
                                + "Processed download queue with %d pending jobs; selected %s as next job",
                        downloadablePlaybackDownloads.size(), selectedDownload.orNull());
                return selectedDownload;
            }
        }

        DLog.logf("DWNLD_SDK DownloadQueue "
                        + "Processed download queue with %d pending jobs; no actionable job found.",
                downloadablePlaybackDownloads.size());

        // Reached when the snapshot is empty, or when every entry is paused, in error, held by a
        // pause token, or in neither the download nor the delete states.
        return Optional.absent();
    }

    /**
     * Determines whether the download identified by a PlaybackDownloadJob is currently in the
     * download or deletion queue matching the job's state and ready for actionable processing
     * @param job the job to be checked
     * @return True if the job maps to a download that is on the matching queue
     */
    public boolean isJobInQueue(final PlaybackDownloadJob job) {
        this.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(job, "job");

        // Jobs whose DownloadableState is neither DELETE_IMMEDIATELY nor QUEUED are never reported
        // as in a queue.
        boolean queueContainsJob = false;
        final DownloadableState downloadableState = job.getDownloadableState(); 
        if (downloadableState == DownloadableState.DELETE_IMMEDIATELY) {	
            queueContainsJob = isJobInQueue(job, mDeletionQueue);
        } else if (downloadableState == DownloadableState.QUEUED) {
            queueContainsJob = isJobInQueue(job, mDownloadQueue);
        } 

        return queueContainsJob;
    }

    /**
     * Occasionally we may wish to instruct that a particular item jump to the front of the
     * queue, above any other items that are currently downloading or waiting to start download.
     *
     * If that is requested, then the item is given a queue position ahead of every item
     * in the queue and the change is persisted.
     *
     * @param downloadToPromote Item to promote
     * @param downloadQueue The existing download queue, used to find a queue position ahead
     * of all its items.
     * @return The promoted download (which is modified version of downloadToPromote)
     */
    public PlaybackDownload promoteDownloadToFrontOfQueue(
            final PlaybackDownload downloadToPromote,
            final ImmutableList<PlaybackDownload> downloadQueue) {
        Preconditions.checkNotNull(downloadToPromote, "downloadToPromote");
        Preconditions.checkNotNull(downloadQueue, "downloadQueue");

        // Starting at 0 keeps the result at most 0 and one below the smallest position present.
        // Positions 3, 5 and -2 give -3; an empty queue gives 0.
        int minQueuePosition = 0;
        for (PlaybackDownload currentDownload : downloadQueue) {
            minQueuePosition = Math.min(minQueuePosition, currentDownload.getQueuePosition() - 1);
        }

        final PlaybackDownload queuedDownload = PlaybackDownload
                .newBuilder(downloadToPromote)
                .withQueuePosition(minQueuePosition)
                .build();

        // The new position is persisted before returning; callers should carry on with the
        // returned copy, which holds it.
        mPlaybackDownloadPersistence.update(queuedDownload);
        return queuedDownload;
    }

    /**
     * Return a job for the given PlaybackDownload only if it needs to have work done on it:
     * it is neither paused nor in error, and no pause token holds it back (completed downloads
     * with an error code ignore pause tokens).
     *
     * Note that this check is only against the current - open - PlaybackDownload row - we do not check whether
     * a concurrent download exists.
     *
     * @param download Download to test
     * @return Job (if any) for the download.
     */
    public final Optional<PlaybackDownloadJob> applyDownloadRules(final PlaybackDownload download) {
                                                                        
        final Optional<PlaybackDownloadJob> nextJob;
        // Rules, in order: a PAUSED download never gets a job; otherwise any vended pause token
        // holds it back unless it is completed with an error code; an ERROR download never gets a
        // job. Passing all of these still yields nothing if toJob finds no matching state.
        if (download.getState() != UserDownloadState.PAUSED) {
            final boolean shouldIgnorePauseToken = download.isCompleted() && download.getErrorCode().isPresent();
            DLog.logf("DWNLD DownloadQueue should ignore pause token: %b", shouldIgnorePauseToken);

            if ((shouldIgnorePauseToken || !this.mPauseTokenVendor.hasAnyVendedTokens())
                    && download.getState() != UserDownloadState.ERROR) {
                nextJob = toJob(download);
            } else {
                nextJob = Optional.absent();
            }
        } else {
            nextJob = Optional.absent();
        }
        
        return nextJob;
    }

    /**
     * Transforms a download to a job, if it is downloadable or deletable
     * @param download Download to check
     * @return The transformed job, if one is actionable.
     */
    public final Optional<PlaybackDownloadJob> toJob(final PlaybackDownload download) {
        final Optional<DownloadableState> updatedDownloadableState;

        // DOWNLOAD_STATES is checked first, so a state listed in both sets becomes QUEUED rather
        // than DELETE_IMMEDIATELY.
        if (BaseDownloadQueueFactory.DOWNLOAD_STATES.contains(download.getState())) {
            updatedDownloadableState = Optional.of(DownloadableState.QUEUED);
        } else if (BaseDownloadQueueFactory.DELETE_STATES.contains(download.getState())) {
            updatedDownloadableState = Optional.of(DownloadableState.DELETE_IMMEDIATELY);
        } else {
            updatedDownloadableState = Optional.absent();
        }

        final Optional<PlaybackDownloadJob> job;
        if (updatedDownloadableState.isPresent()) {
            job = Optional.of(new PlaybackDownloadJob(
                    download,
                    updatedDownloadableState.get(),
                    download.getPlaybackSessionContext()));
        } else {
            job = Optional.absent();
        }

        return job;
    }

    /**
     * Looks up the stored row for the job's ASIN and session context, then requires that the row
     * passes this queue's filter and that a job rebuilt from it equals the given job.
     */
    public final boolean isJobInQueue(final PlaybackDownloadJob job, PlaybackDownloadQueueFactory.PlaybackDownloadQueue queue) {
        this.mInitializationLatch.checkInitialized();
        final PlaybackDownload download = job.getDownload();

        // Only the first row with a matching session context is used; when there is none, the job
        // is not in the queue.
        final Optional<PlaybackDownload> downloadForJob = Iterables.tryFind(
                this.mPlaybackDownloadPersistence.getAllDownloads(download.getAsin()),
                new PlaybackDownloadFilter.SessionContextFilter(download.mSessionContext));
        if (!downloadForJob.isPresent()) {
            return false;
        }

        if (!queue.getQueueFilter().apply(downloadForJob.get())) {
            return false;
        }

        final Optional<PlaybackDownloadJob> downloadJob = toJob(downloadForJob.get());
        return (downloadJob.isPresent() && downloadJob.get().equals(job));
    }
}
