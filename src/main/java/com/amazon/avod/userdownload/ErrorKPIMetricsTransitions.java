package com.amazon.avod.userdownload;

import javax.annotation.Nonnull;

/**
 * Decides from download state transitions whether a download should be tracked for failures.
 * Tracking ends on a deletion, or when a download becomes downloaded, as long as it had not completed before.
 * These calculations may occur multiple times, so they need to be stateless / consistent.
 */
public class ErrorKPIMetricsTransitions {

    /**
     * True only on the step into a deletion state. Moving between two deletion states returns
     * false, so re-evaluating later transitions cannot signal a second deletion.
     */
    public static boolean isDeletion(@Nonnull final UserDownload oldDownload, final @Nonnull UserDownloadState newState) {
        return !UserDownloadState.DELETION_STATES.contains(oldDownload.mState)
                && UserDownloadState.DELETION_STATES.contains(newState);
    }

    /**
     * True when the download becomes downloaded or is being deleted, and had not completed before.
     */
    public static boolean shouldEndReliabilityTracking(
            @Nonnull final UserDownload oldDownload,
            @Nonnull final UserDownloadState newState) {
        // A download whose furthest milestone is already COMPLETED never ends tracking here, not
        // even on deletion.
        return (newState == UserDownloadState.DOWNLOADED || isDeletion(oldDownload, newState))
                && oldDownload.mFurthestMilestone != ProgressMilestone.COMPLETED;
    }
}
