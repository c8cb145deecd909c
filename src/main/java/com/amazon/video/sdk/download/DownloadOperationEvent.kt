package com.amazon.video.sdk.download

import com.amazon.video.sdk.player.error.PlaybackError

/**
 * @exposed
 *
 * Event fired by the FetchSDK or related subsystems
 */
sealed class DownloadOperationEvent {
    /**
     * Triggers when the DownloadOperation completion state changes
     * @param percentComplete From 0 to 100
     */
    data class DownloadProgress(val percentComplete: Double) : DownloadOperationEvent()

    /**
     * Triggers when the DownloadOperation state changes
     * @param newState New DownloadOperationState for the DownloadOperation
     */
    data class DownloadOperationStateChange(val newState: DownloadOperationState) : DownloadOperationEvent()

    /**
     * Triggers when an error has been encountered by the FetchSDK
     * @param error Error describing the root cause of the problem encountered
     */
    data class DownloadOperationError(val error: PlaybackError) : DownloadOperationEvent()

    /**
     * Carries the DownloadedContent that can now be played. The other events report the
     * operation's progress, state or errors.
     */
    data class DownloadedContentReadyForPlayback(val downloadedContent: DownloadedContent) : DownloadOperationEvent()

}
