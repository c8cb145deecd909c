/*
 * Tracks one title's download and turns its state changes into events for listeners. On
 * construction it stores the download and registers an inner listener with the shared central
 * listener, keyed by the download's asin. When a state change arrives, that inner listener stores
 * the new download and maps its state. It then sends a state-change event to the persistent and
 * one-time listener sets, and also an error event when the state maps to Error. Availability and
 * progress callbacks are only logged or ignored.
 */
package com.amazon.video.sdk.download

import android.content.Context
import com.amazon.avod.userdownload.PlaybackDownload
import com.amazon.avod.userdownload.PlaybackDownloadChangeListener
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter
import com.amazon.avod.userdownload.internal.PlaybackDownloadManager
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.player.error.PlaybackErrorImpl
import com.google.common.collect.ImmutableSet

internal class DownloadedContentImpl(
    private val existingPlaybackDownload: PlaybackDownload,
    private val context: Context,
    private val centralChangeListener: PlaybackDownloadCentralChangeListener,
    playbackDownloadManager: PlaybackDownloadManager)
    : DownloadedContent, DownloadIdentifiable {

    /**
     * This is replaced on every state-change callback, so identifier and the error lookup always
     * read the latest download received.
     */
    private var currentPlaybackDownload: PlaybackDownload = existingPlaybackDownload

    /**
     * The persistent sets keep their listeners across events, while each matching one-time set is
     * emptied after one event of its type is delivered.
     */
    private val downloadStateChangeEventListenerSet = mutableSetOf<DownloadedContentEventListener<DownloadedContentEvent.DownloadedContentStateChange>>()
    private val downloadedContentErrorEventListenerSet = mutableSetOf<DownloadedContentEventListener<DownloadedContentEvent.DownloadedContentError>>()
    private val downloadStateChangeOneTimeEventListenerSet = mutableSetOf<DownloadedContentEventListener<DownloadedContentEvent.DownloadedContentStateChange>>()
    private val downloadedContentErrorOneTimeEventListenerSet = mutableSetOf<DownloadedContentEventListener<DownloadedContentEvent.DownloadedContentError>>()

    /**
     * This is kept in a field so this object holds a reference to the exact instance it registers
     * with the central listener.
     */
    private val downloadChangeListener: DownloadedContentImplChangeListener = DownloadedContentImplChangeListener()
    private var currentPlaybackDownloadFilter: PlaybackDownloadFilter? = null

    override val identifier: String
        get() = currentPlaybackDownload.asin

    init {
        setPlaybackDownload(existingPlaybackDownload)
        // Registration uses the asin of the initial download, and later downloads replace
        // currentPlaybackDownload without changing this registration key.
        this.centralChangeListener.registerListener(existingPlaybackDownload.asin, this.downloadChangeListener)
    }

    private fun setPlaybackDownload(playbackDownload: PlaybackDownload) {
        // In init, currentPlaybackDownload already equals the argument, so a filter is built only
        // because it is still null. Later, an equal download keeps the existing filter and an
        // unequal one gets a new filter.
        if (currentPlaybackDownloadFilter == null || playbackDownload != currentPlaybackDownload) {
            currentPlaybackDownloadFilter = PlaybackDownloadFilter.DownloadFilter(playbackDownload)
        }

        // The assignment comes after the comparison above, because that comparison needs the
        // previous download.
        currentPlaybackDownload = playbackDownload
    }

    // Notifies all listeners, then drops the one-time listeners
    private fun <D : DownloadedContentEvent> onDownloadedContentEvent(
        event: D,
        downloadedContentEventListeners: Set<DownloadedContentEventListener<D>>,
        oneTimeEventListeners: MutableSet<DownloadedContentEventListener<D>>) {
        DLog.logf("DWNLD_SDK DownloadedContentImpl onDownloadedContentEvent %s", event)
        // Persistent listeners are called before one-time listeners, so a listener in both sets
        // receives the event twice.
        downloadedContentEventListeners.forEach {
            it.on(event)
        }
        oneTimeEventListeners.forEach {
            it.on(event)
        }
        // If any listener throws, the remaining listeners are skipped and this clear does not run,
        // so the one-time listeners stay registered.
        oneTimeEventListeners.clear()
    }

    private inner class DownloadedContentImplChangeListener : PlaybackDownloadChangeListener {

        override fun onDownloadAvailabilityChanged(download: PlaybackDownload) {
            DLog.logf("DWNLD_SDK DownloadedContentImplChangeListener onDownloadAvailabilityChanged %s", download)
        }

        override fun onDownloadProgressChanged(download: PlaybackDownload) {
            // Do nothing.
        }

        override fun onDownloadStateChanged(download: PlaybackDownload) {
            DLog.logf("DWNLD_SDK DownloadedContentImplChangeListener onDownloadStateChanged %s %s", download.state, this)
            // The download is stored first so the Error branch below reads this download's
            // errorCode.
            setPlaybackDownload(download)

            // This mapping throws UnsupportedOperationException for an unmapped state, which ends
            // the callback before any event is sent.
            val downloadedContentState: DownloadedContentState = DownloadedContentState.fromUserDownloadState(
                download.state
            )

            val downloadedContentStateChange: DownloadedContentEvent.DownloadedContentStateChange = DownloadedContentEvent.DownloadedContentStateChange(downloadedContentState)

            // The state-change event is sent before any error event, so listeners see the Error
            // state before they see its error.
            onDownloadedContentEvent(
                downloadedContentStateChange,
                downloadStateChangeEventListenerSet,
                downloadStateChangeOneTimeEventListenerSet
            )

            when (downloadedContentState) {
                DownloadedContentState.Error -> {
                    // When the error code is absent, orNull yields null, no error event is sent,
                    // and only the warning below is logged.
                    val playbackError = currentPlaybackDownload.errorCode.orNull()
                        ?.let { PlaybackErrorImpl(it, context) }

                    if (playbackError != null) {
                        val downloadedContentErrorEvent = DownloadedContentEvent.DownloadedContentError(
                            playbackError
                        )

                        onDownloadedContentEvent(
                            downloadedContentErrorEvent,
                            downloadedContentErrorEventListenerSet,
                            downloadedContentErrorOneTimeEventListenerSet
                        )
                    } else {
                        DLog.warnf("DownloadedContentImpl switched to error state without setting error property: %s", download.errorCode)
                    }
                }
                else -> {}
            }
        }

        override fun onDownloadsAvailabilityChanged(downloads: ImmutableSet<PlaybackDownload>) {
            DLog.logf("DWNLD_SDK DownloadedContentImplChangeListener onDownloadsAvailabilityChanged %s", downloads)
        }
    }
}
