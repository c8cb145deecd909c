/*
 * Tracks one title's download as a DownloadOperationState machine, driven by callbacks from the
 * download library and by transition tasks run on the supplied executor. Library callbacks arrive
 * at the inner change listener. It updates progress in place and maps the library's
 * UserDownloadState to a DownloadOperationStateTransition, wrapped in a DownloadOperationStateTask
 * and queued on the executor. When the task runs, it checks the current state and calls one of the
 * to...State methods, each of which sets currentState and notifies listener sets through
 * onDownloadOperationEvent. toPendingStateNewDownload starts, retries or continues a download, and
 * toDeletingState resets progress so the same object can be reused for a later download of the
 * title.
 */
package com.amazon.video.sdk.download

import android.content.Context

import com.amazon.avod.media.error.StandardErrorCode
import com.amazon.avod.userdownload.PlaybackDownload
import com.amazon.avod.userdownload.PlaybackDownloadChangeListener
import com.amazon.avod.userdownload.PlaybackDownloads
import com.amazon.avod.userdownload.UserDownloadState
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter
import com.amazon.avod.userdownload.internal.PlaybackDownloadManager
import com.amazon.avod.userdownload.reporting.DeletionCause
import com.amazon.avod.userdownload.reporting.MakeActiveCause
import com.amazon.avod.userdownload.reporting.RetryCause
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.error.PlaybackErrorImpl
import com.amazon.video.sdk.stream.AudioStreamMatcher
import com.amazon.video.sdk.stream.TimedTextStreamMatcher
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Optional
import com.google.common.collect.ImmutableSet

import java.util.concurrent.ExecutorService

/**
 * The state starts at Initialized, but the init block can queue transition tasks at once, so
 * currentState may change on the executor soon after construction.
 */
internal class DownloadOperationImpl
internal constructor(
    private val config: ContentConfig,
    private val downloadQuality: DownloadQuality,
    private val audioStreamMatchers: List<AudioStreamMatcher>?,
    private val timedTextStreamMatchers: List<TimedTextStreamMatcher>?,
    private val minimumDownloadProgressForPlayback: Double,
    private val existingPlaybackDownload: PlaybackDownload,
    private val context: Context,
    private var executor: ExecutorService,
    val centralChangeListener: PlaybackDownloadCentralChangeListener,
    private val downloadManager: PlaybackDownloadManager = PlaybackDownloads.getInstance().downloadManager,
) : DownloadIdentifiable {
    // Read and written both by the to...State methods and by DownloadOperationStateTask, which
    // also sets Pending directly when handling a queued event.
    @VisibleForTesting
    internal var currentState: DownloadOperationState = DownloadOperationState.Initialized
    // Registered with centralChangeListener under the title id in init; it forwards progress and
    // state callbacks into processPlaybackDownloadPercentageChange and
    // processPlaybackDownloadStateChange.
    private val downloadChangeListener = DownloadOperationImplChangeListener()
    // Each event type has a pair of sets: listeners in the plain set get every event, while those
    // in the OneTime set get only the next event and are then removed by onDownloadOperationEvent.
    private val downloadProgressEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadProgress>> = mutableSetOf()
    private val downloadProgressOneTimeEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadProgress>> = mutableSetOf()
    // DownloadOperationStateTask notifies these two sets directly when it handles a queued event.
    internal val downloadOperationStateChangeEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadOperationStateChange>> = mutableSetOf()
    internal val downloadOperationStateChangeOneTimeEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadOperationStateChange>> = mutableSetOf()
    private val downloadOperationErrorEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadOperationError>> = mutableSetOf()
    private val downloadOperationErrorOneTimeEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadOperationError>> = mutableSetOf()
    private val downloadedContentReadyForPlaybackEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadedContentReadyForPlayback>> = mutableSetOf()
    private val downloadedContentReadyForPlaybackOneTimeEventListenerSet: MutableSet<DownloadOperationEventListener<DownloadOperationEvent.DownloadedContentReadyForPlayback>> = mutableSetOf()

    // Assigned from the config's title id at the end of init, after the first progress and state
    // handling has already run.
    override val identifier: String
    // Library percentage clamped to 0..100; reset to 0 by toDeletingState.
    internal var currentPercentComplete: Double = 0.0
    // Estimated downloaded bytes, derived from the unclamped percentage and the total file size.
    internal var currentFileSize: Long = 0
    // Cached once progress first reaches the playback threshold, so the download is looked up only
    // until it is found; cleared by toDeletingState.
    private var currentDownloadedContent: DownloadedContentImpl? = null
    // Limits the ready-for-playback event to one delivery per download; toDeletingState clears it.
    internal var isDownloadedContentReadyForPlaybackReported = false

    // Latest download seen from a library callback or from a start, retry or enqueue;
    // ResumeTrigger and toPauseState act on it.
    internal var currentPlaybackDownload: PlaybackDownload? = null
    // Rebuilt by setPlaybackDownload only when none exists yet or the download differs by equals
    // from the current one.
    private var currentPlaybackDownloadFilter: PlaybackDownloadFilter? = null
    // Holds the last error passed to toErrorState.
    private var currentError: PlaybackError? = null

    // Runs the existing download through the same handlers as later callbacks, so its state task
    // is queued before the listener is registered and before identifier is set. A library state
    // outside the branches in processPlaybackDownloadStateChange makes the constructor throw.
    init {
        DLog.logf(
            "DWNLD_SDK DownloadOperationImpl ctor %s %s %s %s %s %s",
            config, downloadQuality, audioStreamMatchers, timedTextStreamMatchers,
            minimumDownloadProgressForPlayback, existingPlaybackDownload,
        )
        setPlaybackDownload(existingPlaybackDownload)
        processPlaybackDownloadStateChange(existingPlaybackDownload)
        processPlaybackDownloadPercentageChange(existingPlaybackDownload)

        // The cast throws ClassCastException when config is another ContentConfig implementation,
        // after the handlers above have already run.
        val configData = config as ContentConfigData
        // From here on, library changes for this title reach downloadChangeListener.
        centralChangeListener.registerListener(configData.titleId, downloadChangeListener)

        identifier = configData.titleId
    }

    // Read-only view of currentPercentComplete, which is always within 0.0 to 100.0.
    val percentComplete: Double
        get() = currentPercentComplete

    // Delivers one event to every persistent listener, then to every one-time listener, and then
    // empties the one-time set, so a one-time listener registered before the call hears exactly
    // one event. Runs on the calling thread with no locking.
    internal fun <E: DownloadOperationEvent> onDownloadOperationEvent(
        event: E,
        listenerSet: Set<DownloadOperationEventListener<E>>,
        oneTimeListenerSet: MutableSet<DownloadOperationEventListener<E>>
    ) {
        listenerSet.forEach { it.on(event) }
        oneTimeListenerSet.forEach { it.on(event) }
        oneTimeListenerSet.clear()
    }

    // Updates progress and size and publishes a DownloadProgress event on every call, even when
    // the value is unchanged. Then it decides whether the download can be offered for playback.
    private fun processPlaybackDownloadPercentageChange(download: PlaybackDownload) {
        setPlaybackDownload(download)
        // Example: a library percentage of 104 is stored as 100.0, and -1 as 0.0.
        this.currentPercentComplete = download.percentage.toDouble().coerceIn(0.0, 100.0)
        // Uses the raw percentage in Float arithmetic; for example, 25 percent of 2,000,000 bytes
        // gives 0.25 × 2,000,000 = 500,000.
        this.currentFileSize = ((download.percentage / 100.0f) * download.mFileSizeBytes).toLong()

        this.onDownloadOperationEvent(
            event = DownloadOperationEvent.DownloadProgress(currentPercentComplete),
            listenerSet = downloadProgressEventListenerSet,
            oneTimeListenerSet = downloadProgressOneTimeEventListenerSet
        )

        DLog.logf(
            "DWNLD_SDK DownloadOperationImplChangeListener onDownloadProgressChanged %s %s", this.currentPercentComplete, this.currentFileSize
        )

        // Content is offered only when progress reaches minimumDownloadProgressForPlayback and is
        // above zero, so a threshold of 0.0 still waits for some progress. With a threshold of
        // 10.0, progress 5.0 yields null and 12.0 triggers the lookup.
        val downloadedContent: DownloadedContentImpl? = if (
            this.currentPercentComplete >= minimumDownloadProgressForPlayback &&
            this.currentPercentComplete > 0.0
        ) {
            // Looked up by title id with an accept-all filter only while nothing is cached; if the
            // library has no download yet, the lookup repeats on the next progress update.
            if (currentDownloadedContent == null) {
                val availableDownloadForAsin = downloadManager
                    .getDownloadForAsin(config.titleId, PlaybackDownloadFilter.acceptAll())
                currentDownloadedContent = availableDownloadForAsin
                    .orNull()
                    ?.let { DownloadedContentImpl(it, context, centralChangeListener, downloadManager) }
            }

            currentDownloadedContent
        } else {
            null
        }

        // Fires at most once until toDeletingState clears the flag, and it also needs the library
        // to mark the download ready to watch; until then, later progress updates check again.
        if (
            !isDownloadedContentReadyForPlaybackReported &&
            this.currentPercentComplete >= minimumDownloadProgressForPlayback &&
            this.currentPercentComplete > 0.0 && downloadedContent != null &&
            download.isReadyToWatch
        ) {
            this.onDownloadOperationEvent(
                event = DownloadOperationEvent.DownloadedContentReadyForPlayback(downloadedContent),
                listenerSet = downloadedContentReadyForPlaybackEventListenerSet,
                oneTimeListenerSet = downloadedContentReadyForPlaybackOneTimeEventListenerSet,
            )
            // Set after the listeners run, so a listener that throws leaves the flag false and the
            // event can fire again on the next update.
            isDownloadedContentReadyForPlaybackReported = true
        }
    }

    // Maps the library state to a transition and queues it on the executor, so the resulting state
    // change happens later rather than during this call. Branches are tested in order: ERROR,
    // PAUSED and the queued states win over WORK_NEEDED_STATES and COMPLETE_STATES, and those
    // groups win over the deleting states if the sets overlap. A state matched by no branch throws
    // UnsupportedOperationException on the caller's thread.
    private fun processPlaybackDownloadStateChange(download: PlaybackDownload) {
        DLog.logf("DWNLD_SDK processPlaybackDownloadStateChange %s", download.mState)

        setPlaybackDownload(download)

        when (download.mState) {
            // The error code is read from the download and wrapped with the context here, on the
            // calling thread, before the task is queued.
            UserDownloadState.ERROR ->
                executor.execute(
                    DownloadOperationStateTask(
                        DownloadOperationStateTransition.PlaybackDownloadErrorEvent,
                        download = download,
                        downloadOperationImpl = this,
                        error = PlaybackErrorImpl(code = download.errorCode.get(), context = context),
                    )
                )
            UserDownloadState.PAUSED ->
                executor.execute(
                    DownloadOperationStateTask(
                        DownloadOperationStateTransition.PlaybackDownloadPauseEvent,
                        downloadOperationImpl = this,
                        download = download
                    )
                )
            UserDownloadState.QUEUEING,
            UserDownloadState.QUEUED,
            UserDownloadState.WAITING ->
                executor.execute(
                    DownloadOperationStateTask(
                        DownloadOperationStateTransition.PlaybackDownloadQueuedEvent,
                        download = download,
                        downloadOperationImpl = this
                    )
                )
            in UserDownloadState.WORK_NEEDED_STATES ->
                executor.execute(
                    DownloadOperationStateTask(
                        DownloadOperationStateTransition.PlaybackDownloadDownloadingEvent,
                        download = download,
                        downloadOperationImpl = this,
                    )
                )
            in UserDownloadState.COMPLETE_STATES ->
                executor.execute(
                    DownloadOperationStateTask(
                        DownloadOperationStateTransition.PlaybackDownloadCompletedEvent,
                        download = download,
                        downloadOperationImpl = this,
                    )
                )
            // A deletion the library is still working on is handled as a cancel; no download is
            // attached, so toDeletingState reads the download just stored by setPlaybackDownload.
            UserDownloadState.DELETING,
            UserDownloadState.DELETE_REQUESTED ->
                executor.execute(
                    DownloadOperationStateTask(
                        DownloadOperationStateTransition.CancelTrigger,
                        download = null,
                        downloadOperationImpl = this,
                    )
                )
            UserDownloadState.DELETED ->
                executor.execute(
                    DownloadOperationStateTask(
                        DownloadOperationStateTransition.PlaybackDownloadDeletedEvent,
                        download = null,
                        downloadOperationImpl = this,
                    )
                )
            else -> throw UnsupportedOperationException()
        }
    }

    // Stores the download as current. The filter is replaced only when there is none or the new
    // download is not equal to the stored one, so repeated callbacks for the same download keep
    // the existing filter.
    private fun setPlaybackDownload(download: PlaybackDownload) {
        if (currentPlaybackDownloadFilter == null || download != currentPlaybackDownload) {
            currentPlaybackDownloadFilter =
                PlaybackDownloadFilter.DownloadFilter(download)
        }

        this.currentPlaybackDownload = download
    }

    // The task calls this only when the operation is Downloading, so a download that completes
    // while Pending or Paused does not reach Completed this way.
    internal fun toCompletedState() {
        currentState = DownloadOperationState.Completed
        this.onDownloadOperationEvent(
            event = DownloadOperationEvent.DownloadOperationStateChange(currentState),
            listenerSet = downloadOperationStateChangeEventListenerSet,
            oneTimeListenerSet = downloadOperationStateChangeOneTimeEventListenerSet,
        )
    }

    // Decides the deletion state from the cached download, or from a title lookup when none is
    // cached. When the library still holds a live download, Deleting is announced before delete is
    // called, and the null result stops a second announcement.
    internal fun toDeletingState() {
        val deletedState = DownloadOperationState.Deleted
        val deletingState = DownloadOperationState.Deleting
        val verifiedDownload: PlaybackDownload? = currentPlaybackDownload ?: downloadManager
            .getDownloadForAsin(config.titleId, PlaybackDownloadFilter.acceptAll())
            .orNull()

        // null when the state change has already been reported
        val newState: DownloadOperationState? =
            when (verifiedDownload?.mState) {
                // If the download is already deleted make sure we are not in a deleting state
                UserDownloadState.DELETED -> deletedState
                // If the download is already in a deleting state don't make any calls to the
                // downloads library
                UserDownloadState.DELETE_REQUESTED,
                UserDownloadState.DELETING -> deletingState
                // No download is cached or found for the title, so there is nothing left to delete
                // and the operation is Deleted.
                null -> deletedState
                // Otherwise delete it through the library
                else -> {
                    currentState = deletingState
                    this.onDownloadOperationEvent(
                        event = DownloadOperationEvent.DownloadOperationStateChange(deletingState),
                        listenerSet = downloadOperationStateChangeEventListenerSet,
                        oneTimeListenerSet = downloadOperationStateChangeOneTimeEventListenerSet,
                    )

                    // Example: for a cached download in DOWNLOADING, Deleting is emitted above.
                    // When the library later reports DELETED, the stored download carries that
                    // state, the queued PlaybackDownloadDeletedEvent runs this method again, and
                    // the DELETED branch moves the operation to Deleted.
                    downloadManager.delete(verifiedDownload, DeletionCause.PLAYER_SDK_DELETE)

                    null
                }
            }

        if (newState != null) {
            currentState = newState
            this.onDownloadOperationEvent(
                event = DownloadOperationEvent.DownloadOperationStateChange(newState),
                listenerSet = downloadOperationStateChangeEventListenerSet,
                oneTimeListenerSet = downloadOperationStateChangeOneTimeEventListenerSet,
            )
        }

        // Progress is reset on every path. Clearing the flag and the cached content lets a later
        // download of this title report ready-for-playback again with fresh content.
        currentPercentComplete = 0.0
        currentFileSize = 0
        isDownloadedContentReadyForPlaybackReported = false
        currentDownloadedContent = null
    }

    // Announces Downloading on every call, even when shouldMakeActive is false or the library
    // state is not one of the listed ones. With shouldMakeActive, the library is first asked to
    // make the download active and then to resume it, in that order.
    internal fun toDownloadingState(download: PlaybackDownload, shouldMakeActive: Boolean) {
        // Only ask the library to resume downloads that are queued, waiting, downloading or paused
        if (shouldMakeActive) {
            when (download.mState) {
                UserDownloadState.QUEUEING,
                UserDownloadState.QUEUED,
                UserDownloadState.DOWNLOADING,
                UserDownloadState.WAITING,
                UserDownloadState.PAUSED -> {
                    downloadManager.makeActive(download, MakeActiveCause.PLAYER_SDK_MAKE_ACTIVE)
                    downloadManager.resumePlaybackSDK(download)
                }
                else -> Unit
            }
        }

        currentState = DownloadOperationState.Downloading
        this.onDownloadOperationEvent(
            event = DownloadOperationEvent.DownloadOperationStateChange(currentState),
            listenerSet = downloadOperationStateChangeEventListenerSet,
            oneTimeListenerSet = downloadOperationStateChangeOneTimeEventListenerSet,
        )
    }

    // Stores the error, then sends the Error state change before the separate error event, so
    // state-change listeners see Error first.
    internal fun toErrorState(error: PlaybackError) {
        currentError = error
        currentState = DownloadOperationState.Error
        this.onDownloadOperationEvent(
            event = DownloadOperationEvent.DownloadOperationStateChange(currentState),
            listenerSet = downloadOperationStateChangeEventListenerSet,
            oneTimeListenerSet = downloadOperationStateChangeOneTimeEventListenerSet,
        )

        this.onDownloadOperationEvent(
            event = DownloadOperationEvent.DownloadOperationError(error),
            listenerSet = downloadOperationErrorEventListenerSet,
            oneTimeListenerSet = downloadOperationErrorOneTimeEventListenerSet,
        )
    }

    // With shouldToggleLibraryState, only a DOWNLOADING download is paused in the library; PAUSED
    // needs nothing, and other states are just logged. Either way the operation becomes Paused and
    // listeners are told, even if the library state did not change.
    internal fun toPauseState(shouldToggleLibraryState: Boolean) {
        if (shouldToggleLibraryState) {
            when (currentPlaybackDownload?.mState) {
                UserDownloadState.DOWNLOADING ->
                    downloadManager.pausePlaybackSDK(currentPlaybackDownload!!)
                UserDownloadState.PAUSED -> Unit
                else ->
                    DLog.logf(
                        "DWNLD_SDK DownloadOperationImpl: toPauseState Ignored because we are in state %s",
                        currentPlaybackDownload?.mState
                    )
            }
        }

        currentState = DownloadOperationState.Paused
        this.onDownloadOperationEvent(
            event = DownloadOperationEvent.DownloadOperationStateChange(currentState),
            listenerSet = downloadOperationStateChangeEventListenerSet,
            oneTimeListenerSet = downloadOperationStateChangeOneTimeEventListenerSet,
        )
    }

    // Starts work for the title in one of three ways: retrying an existing download that is in
    // ERROR, continuing any other existing download, or enqueuing a new one. Failures from retry
    // or enqueue end in toErrorState.
    internal fun toPendingStateNewDownload() {
        val existingDownload = downloadManager.getDownloadForAsin(config.titleId, PlaybackDownloadFilter.acceptAll())
        if (existingDownload.isPresent && existingDownload.orNull() != null) {
            DLog.logf(
                "DWNLD_SDK DownloadOperationImpl found existing download with state %s", existingDownload.get().mState,
            )

            setPlaybackDownload(existingDownload.get())

            // Example: an existing download left in ERROR is retried. If the library returns no
            // download, the operation goes to Error with DOWNLOAD_UNKNOWN_ERROR; otherwise the
            // retried download becomes current and the operation goes straight to Downloading.
            if (currentPlaybackDownload?.mState == UserDownloadState.ERROR) {
                DLog.logf("DWNLD_SDK DownloadOperationImpl retrying existing download")

                val retryDownload: Optional<PlaybackDownload> =
                    downloadManager.retry(
                        currentPlaybackDownload!!,
                        RetryCause.PLAYBACK_SDK_RETRY_INTERNAL
                    )

                if (!retryDownload.isPresent) {
                    toErrorState(PlaybackErrorImpl(
                            code = StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR,
                            context = context
                        ))
                } else {
                    setPlaybackDownload(retryDownload.get())

                    processPlaybackDownloadPercentageChange(retryDownload.get())

                    toDownloadingState(download = retryDownload.get(), shouldMakeActive = true)
                }
            } else {
                processPlaybackDownloadStateChange(existingDownload.get())
                processPlaybackDownloadPercentageChange(existingDownload.get())
                // The !! relies on the setPlaybackDownload calls above having stored a download.
                toDownloadingState(download = currentPlaybackDownload!!, shouldMakeActive = true)
            }
        } else {
            DLog.logf("DWNLD_SDK DownloadOperationImpl enqueuing new download")

            // Enqueues with the quality and stream matchers given at construction; the result's
            // error field decides which path below runs.
            val downloadErrorResult =
                DownloadEnqueueUserDownload.enqueueDownloadOrError(
                    config = config,
                    downloadQuality = downloadQuality,
                    context = context,
                    audioStreamMatchers = audioStreamMatchers,
                    timedTextStreamMatchers = timedTextStreamMatchers,
                    downloadManager = downloadManager
                )

            // toErrorState returns Unit, which is non-null, so the run block runs only when
            // there is no error. In that case the result must carry a download, or the !! below
            // throws.
            downloadErrorResult.error
                ?.let { toErrorState(it) }
                ?: run {
                    // Pending is announced before the new download is stored, so a listener that
                    // reacts synchronously still sees the previous currentPlaybackDownload.
                    currentState = DownloadOperationState.Pending

                    this.onDownloadOperationEvent(
                        event = DownloadOperationEvent.DownloadOperationStateChange(currentState),
                        listenerSet = downloadOperationStateChangeEventListenerSet,
                        oneTimeListenerSet = downloadOperationStateChangeOneTimeEventListenerSet,
                    )

                    setPlaybackDownload(downloadErrorResult.download!!)
                }
        }
    }

    /**
     * Triggers and download library events that move a download operation between [DownloadOperationState]s.
     *
     * Transitions are applied by [DownloadOperationStateTask].
     */
    internal enum class DownloadOperationStateTransition {
        /**
         * processPlaybackDownloadStateChange posts CancelTrigger for DELETING and
         * DELETE_REQUESTED, and one of the ...Event entries for each other library state it
         * handles.
         */
        StartTrigger,
        PauseTrigger,
        ResumeTrigger,
        CancelTrigger,
        PlaybackDownloadDownloadingEvent,
        PlaybackDownloadErrorEvent,
        PlaybackDownloadPauseEvent,
        PlaybackDownloadQueuedEvent,
        PlaybackDownloadCompletedEvent,
        PlaybackDownloadDeletedEvent,
    }

    // Carries one transition plus the download and error it needs. In
    // processPlaybackDownloadStateChange, error is set only for PlaybackDownloadErrorEvent, and
    // download is null for the two delete-related tasks. The guards in run read currentState when
    // the task executes, not when it was queued, so a task becomes a no-op if an earlier task has
    // already moved the state.
    private class DownloadOperationStateTask(
        private val downloadState: DownloadOperationStateTransition,
        private val downloadOperationImpl: DownloadOperationImpl,
        private val download: PlaybackDownload?,
        private val error: PlaybackError? = null,
    ) : Runnable {
        override fun run() {
            DLog.logf(
                "DWNLD_SDK DownloadOperationStateTask state %s download %s error ? %s",
                downloadState,
                download,
                error != null,
            )

            when (downloadState) {
                // Starting is allowed only from Initialized or Deleted, so a repeated start on a
                // live operation does nothing.
                DownloadOperationStateTransition.StartTrigger -> {
                    DLog.logf(
                        "DWNLD_SDK Attempting to start a download with state %s", downloadOperationImpl.currentState,
                    )

                    when (downloadOperationImpl.currentState) {
                        DownloadOperationState.Initialized,
                        DownloadOperationState.Deleted -> downloadOperationImpl.toPendingStateNewDownload()
                        else -> {
                        }
                    }
                }
                // Pause is honoured from Error, Pending or Downloading and asks the library to
                // pause; any other state ignores it.
                DownloadOperationStateTransition.PauseTrigger -> {
                    when (downloadOperationImpl.currentState) {
                        DownloadOperationState.Error,
                        DownloadOperationState.Pending,
                        DownloadOperationState.Downloading -> downloadOperationImpl.toPauseState(shouldToggleLibraryState = true)
                        else -> Unit
                    }
                }
                // Resume applies only from Paused and uses the download stored by the most recent
                // setPlaybackDownload.
                DownloadOperationStateTransition.ResumeTrigger -> {
                    when (downloadOperationImpl.currentState) {
                        DownloadOperationState.Paused -> downloadOperationImpl.toDownloadingState(
                            download = downloadOperationImpl.currentPlaybackDownload!!,
                            shouldMakeActive = true,
                        )
                        else -> {
                        }
                    }
                }
                // A cancel and a library DELETED report share this path. An operation already
                // Deleted only logs; any other state, including Deleting, runs toDeletingState,
                // which reads the stored download's library state.
                DownloadOperationStateTransition.CancelTrigger,
                DownloadOperationStateTransition.PlaybackDownloadDeletedEvent -> {
                    when (downloadOperationImpl.currentState) {
                        DownloadOperationState.Deleted -> {
                            DLog.logf(
                                "DWNLD_SDK DownloadOperationStateTask attempting to send cancel trigger and encountered %s",
                                downloadOperationImpl.currentState
                            )
                        }
                        else -> downloadOperationImpl.toDeletingState()
                    }
                    // Logged whichever branch ran.
                    DLog.logf("DWNLD_SDK DownloadOperationStateTask toDeletingState")
                }
                // The library has already paused, so it is left untouched and the operation moves
                // to Paused from any state.
                DownloadOperationStateTransition.PlaybackDownloadPauseEvent -> {
                    downloadOperationImpl.toPauseState(shouldToggleLibraryState = false)
                }
                // A library report of downloading moves only Pending or Paused operations, without
                // calling back into the library; Downloading, Error and the other states stay as
                // they are.
                DownloadOperationStateTransition.PlaybackDownloadDownloadingEvent -> {
                    when (downloadOperationImpl.currentState) {
                        DownloadOperationState.Pending,
                        DownloadOperationState.Paused -> downloadOperationImpl.toDownloadingState(
                            download = download!!,
                            shouldMakeActive = false
                        )
                        else -> Unit
                    }
                }
                // The !! holds because processPlaybackDownloadStateChange builds this transition
                // only together with an error.
                DownloadOperationStateTransition.PlaybackDownloadErrorEvent -> {
                    downloadOperationImpl.toErrorState(error = error!!)
                }
                // Pending is announced only on entry, so repeated QUEUED or WAITING reports do not
                // repeat the state-change event.
                DownloadOperationStateTransition.PlaybackDownloadQueuedEvent -> {
                    if (downloadOperationImpl.currentState != DownloadOperationState.Pending) {
                        downloadOperationImpl.currentState = DownloadOperationState.Pending
                        downloadOperationImpl.onDownloadOperationEvent(
                            event = DownloadOperationEvent.DownloadOperationStateChange(
                                downloadOperationImpl.currentState,
                            ),
                            listenerSet = downloadOperationImpl.downloadOperationStateChangeEventListenerSet,
                            oneTimeListenerSet = downloadOperationImpl.downloadOperationStateChangeOneTimeEventListenerSet,
                        )
                    }
                }
                // Example: a download that finishes while the operation is Downloading becomes
                // Completed; the same report while Pending is dropped.
                DownloadOperationStateTransition.PlaybackDownloadCompletedEvent -> {
                    when (downloadOperationImpl.currentState) {
                        DownloadOperationState.Downloading -> downloadOperationImpl.toCompletedState()
                        else -> Unit
                    }
                }
            }
        }
    }

    // Bridges library callbacks into the outer object's handlers; the two availability callbacks
    // are only logged.
    private inner class DownloadOperationImplChangeListener : PlaybackDownloadChangeListener {
        override fun onDownloadAvailabilityChanged(download: PlaybackDownload) {
            DLog.logf(
                "DWNLD_SDK DownloadOperationImplChangeListener " + "onDownloadAvailabilityChanged %s",
                download,
            )
        }

        override fun onDownloadProgressChanged(download: PlaybackDownload) {
            processPlaybackDownloadPercentageChange(download)
        }

        override fun onDownloadStateChanged(download: PlaybackDownload) {
            DLog.logf(
                "DWNLD_SDK DownloadOperationImplChangeListener onDownloadStateChanged %s",
                download.mState,
            )

            // Progress is handled before state, so progress and ready-for-playback events go out
            // on the callback thread before the state task is even queued.
            processPlaybackDownloadPercentageChange(download)
            processPlaybackDownloadStateChange(download)
        }

        override fun onDownloadsAvailabilityChanged(downloads: ImmutableSet<PlaybackDownload>) {
            DLog.logf(
                "DWNLD_SDK DownloadOperationImplChangeListener onDownloadsAvailabilityChanged %s",
                downloads,
            )
        }
    }
}
