/*
 * Receives download change callbacks and forwards each one to the listeners registered for that
 * download's asin. Listeners are held in a map from title id to a WeakReferenceSet. A callback for
 * an asin with no entry returns without effect. The batch availability callback is split into one
 * availability call per download.
 */
package com.amazon.video.sdk.download

import com.amazon.avod.threading.WeakReferenceSet
import com.amazon.avod.userdownload.PlaybackDownload
import com.amazon.avod.userdownload.PlaybackDownloadChangeListener
import com.google.common.collect.ImmutableSet

internal class PlaybackDownloadCentralChangeListener : PlaybackDownloadChangeListener {
    private val changeListenerMap: MutableMap<String, MutableSet<PlaybackDownloadChangeListener>> = HashMap<String, MutableSet<PlaybackDownloadChangeListener>>()

    override fun onDownloadAvailabilityChanged(download: PlaybackDownload) {
        val key: String = download.asin
        val listeners: Set<PlaybackDownloadChangeListener> = changeListenerMap.get(key) ?: return

        // Iterating over a HashSet copy means a listener that registers another listener for this
        // title during the callback does not change the set being looped over.
        for (listener in HashSet(listeners)) {
            listener.onDownloadAvailabilityChanged(download)
        }
    }

    override fun onDownloadProgressChanged(download: PlaybackDownload) {
        val key: String = download.asin
        val listeners: Set<PlaybackDownloadChangeListener> = changeListenerMap.get(key) ?: return
        for (listener in HashSet(listeners)) {
            listener.onDownloadProgressChanged(download)
        }
    }

    override fun onDownloadStateChanged(download: PlaybackDownload) {
        val key: String = download.asin
        val listeners: Set<PlaybackDownloadChangeListener> = changeListenerMap.get(key) ?: return
        for (listener in HashSet(listeners)) {
            listener.onDownloadStateChanged(download)
        }
    }

    override fun onDownloadsAvailabilityChanged(downloads: ImmutableSet<PlaybackDownload>) {
        // Each download is dispatched separately, so only listeners registered under that
        // download's asin receive it.
        for (download in downloads) {
            onDownloadAvailabilityChanged(download)
        }
    }

    fun registerListener(titleId: String, downloadChangeListener: PlaybackDownloadChangeListener) {
        // A title's set is created on its first registration, and later registrations for the same
        // title id add to that existing set.
        if (changeListenerMap.containsKey(titleId)) {
            val listenerSet: MutableSet<PlaybackDownloadChangeListener>? = changeListenerMap.get(titleId)
            listenerSet?.add(downloadChangeListener)
        } else {
            changeListenerMap.put(titleId, WeakReferenceSet.build<PlaybackDownloadChangeListener>())
            val listenerSet: MutableSet<PlaybackDownloadChangeListener>? = changeListenerMap.get(titleId)
            listenerSet?.add(downloadChangeListener)
        }
    }

}
