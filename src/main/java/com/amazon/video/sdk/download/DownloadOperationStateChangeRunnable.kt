/*
 * When run, applies one transition to the DownloadOperationImpl it holds. It reads the operation's
 * current state, then passes the transition to the matching to*State method on impl, which makes
 * the change. A state and transition pair that no branch handles returns false, and run logs it as
 * ignored. The Error state handles DeletionConfirmed itself: it sets the Deleted state on impl,
 * sends the state-change event to both listener sets and resets the progress fields.
 */
package com.amazon.video.sdk.download

import com.amazon.avod.userdownload.PlaybackDownload
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.player.error.PlaybackError

/**
 * Applies one requested transition to impl when run. Error transitions need a non-null error, and
 * Start from Initialized or Pending needs a non-null download; otherwise the !! throws.
 */
internal class DownloadOperationStateChangeRunnable(
    val impl: DownloadOperationImpl,
    val transition: DownloadOperationStateTransition,
    val error: PlaybackError?,
    val download: PlaybackDownload?,
) : Runnable {
    override fun run() {
        // Logged before any change, so the state shown is the one the transition is applied to.
        DLog.logf("DWNLD_SDK innerStateChange %s %s %s", impl.currentState, transition, error)
        // Move to the next state for the current state and the requested transition
        if (!applyTransition()) {
            // Only reached when applyTransition returns false; states handled by its final else
            // branch return true and log no warning.
            DLog.warnf(
                "DWNLD_SDK DownloadOperationImpl: innerStateChange from %s to %s ignored",
                impl.currentState,
                transition
            )
        }
    }

    // Returns false when the transition is not accepted in the current state
    private fun applyTransition(): Boolean {
        // The state is read when the runnable runs, not when it is built, so an earlier queued
        // change decides which branch applies.
        when (impl.currentState) {
            DownloadOperationState.Initialized -> {
                when (transition) {
                    // From Initialized, Download and ResumeDownload both go to a new pending
                    // download; nothing is resumed.
                    DownloadOperationStateTransition.Download,
                    DownloadOperationStateTransition.ResumeDownload -> impl.toPendingStateNewDownload()
                    DownloadOperationStateTransition.Delete -> impl.toDeletingState()
                    DownloadOperationStateTransition.Start -> impl.toDownloadingState(
                        download!!,
                        false
                    )
                    DownloadOperationStateTransition.Error -> impl.toErrorState(error!!)
                    DownloadOperationStateTransition.PauseNetwork,
                    DownloadOperationStateTransition.PauseUserTriggered ->
                        impl.toPauseState(false)
                    DownloadOperationStateTransition.Finish -> impl.toCompletedState()
                    else -> return false
                }
            }
            DownloadOperationState.Pending -> {
                when (transition) {
                    // The two StartAfterPlayback branches are the only calls that pass true to
                    // toPauseState.
                    DownloadOperationStateTransition.StartAfterPlayback ->
                        impl.toPauseState(true)
                    DownloadOperationStateTransition.Delete -> impl.toDeletingState()
                    DownloadOperationStateTransition.PauseUserTriggered ->
                        impl.toPauseState(false)
                    // Pending has no branch for Download, ResumeDownload, PauseNetwork or Finish,
                    // so those are ignored and logged.
                    DownloadOperationStateTransition.Start ->
                        impl.toDownloadingState(download!!, false)
                    DownloadOperationStateTransition.Error -> impl.toErrorState(error!!)
                    else -> return false
                }
            }
            // Downloading has no branch for Download, ResumeDownload or Start, so those are
            // ignored here.
            DownloadOperationState.Downloading -> {
                when (transition) {
                    DownloadOperationStateTransition.StartAfterPlayback ->
                        impl.toPauseState(true)
                    DownloadOperationStateTransition.Delete -> impl.toDeletingState()
                    DownloadOperationStateTransition.Error -> impl.toErrorState(error!!)
                    DownloadOperationStateTransition.PauseNetwork,
                    DownloadOperationStateTransition.PauseUserTriggered ->
                        impl.toPauseState(false)
                    DownloadOperationStateTransition.Finish -> impl.toCompletedState()
                    else -> return false
                }
            }
            DownloadOperationState.Paused -> {
                when (transition) {
                    // Paused uses impl.currentPlaybackDownload, not this runnable's download
                    // field, and the !! throws if it is null; Download and ResumeDownload pass
                    // true, while Start passes false.
                    DownloadOperationStateTransition.Download,
                    DownloadOperationStateTransition.ResumeDownload ->
                        impl.toDownloadingState(impl.currentPlaybackDownload!!, true)
                    DownloadOperationStateTransition.Finish -> impl.toCompletedState()
                    DownloadOperationStateTransition.Delete -> impl.toDeletingState()
                    DownloadOperationStateTransition.Start ->
                        impl.toDownloadingState(impl.currentPlaybackDownload!!, false)
                    DownloadOperationStateTransition.Error -> impl.toErrorState(error!!)
                    else -> return false
                }
            }
            // Download or ResumeDownload on a completed operation calls toCompletedState again
            // rather than starting a new download.
            DownloadOperationState.Completed -> {
                when (transition) {
                    DownloadOperationStateTransition.Download,
                    DownloadOperationStateTransition.ResumeDownload -> impl.toCompletedState()
                    DownloadOperationStateTransition.Delete -> impl.toDeletingState()
                    else -> return false
                }
            }
            // Error accepts only a new Error or DeletionConfirmed, so a Delete here is ignored and
            // logged.
            DownloadOperationState.Error -> {
                if (transition == DownloadOperationStateTransition.Error) {
                    impl.toErrorState(error!!)
                } else if (transition == DownloadOperationStateTransition.DeletionConfirmed) {
                    // The state is set directly, with no to*State call, and the Deleted event then
                    // goes to both the regular and the one-time listener sets.
                    impl.currentState = DownloadOperationState.Deleted
                    impl.onDownloadOperationEvent(
                        DownloadOperationEvent.DownloadOperationStateChange(
                            DownloadOperationState.Deleted
                        ),
                        impl.downloadOperationStateChangeEventListenerSet,
                        impl.downloadOperationStateChangeOneTimeEventListenerSet
                    )
                    // After the Deleted event, the percentage and file size go back to zero and
                    // the ready-for-playback flag is cleared.
                    impl.currentPercentComplete = 0.0
                    impl.currentFileSize = 0L
                    impl.isDownloadedContentReadyForPlaybackReported = false
                } else {
                    return false
                }
            }
            // Download or ResumeDownload from Deleted starts a new pending download, as it does
            // from Initialized.
            DownloadOperationState.Deleted -> {
                when (transition) {
                    DownloadOperationStateTransition.Download,
                    DownloadOperationStateTransition.ResumeDownload -> impl.toPendingStateNewDownload()
                    DownloadOperationStateTransition.Delete -> impl.toDeletingState()
                    else -> return false
                }
            }
            else -> {
                // Remaining states accept no transitions and are not reported
            }
        }
        // Returned for each handled transition and also for the states in the final else branch.
        return true
    }

    /** The user requests and library events this runnable applies. */
    internal enum class DownloadOperationStateTransition {
        /**
         * DeletionConfirmed is handled only in the Error state; the states with their own branches
         * ignore it.
         */
        Download, ResumeDownload, Delete, Start, Error, PauseNetwork, PauseUserTriggered, Finish,
        StartAfterPlayback, DeletionConfirmed,
    }
}
