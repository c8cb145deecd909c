/*
 * Mirrors the download manager's stored downloads as two in-memory lists: operations for downloads
 * still in progress and content objects for completed ones. On creation, and on each state or
 * availability change reported to its listener, it reads every download, splits them by state, and
 * reconciles both lists by title id when either count differs from the last counts seen.
 * In-progress entries are rebuilt from the token, session context, quality and JSON stream
 * matchers stored when the download was queued. Every operation shares one single-thread executor
 * and the central change listener.
 */
package com.amazon.video.sdk.download

import android.content.Context
import com.amazon.avod.json.JacksonCache
import com.amazon.avod.media.MediaQuality
import com.amazon.avod.perf.Profiler
import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.amazon.avod.userdownload.PlaybackDownload
import com.amazon.avod.userdownload.PlaybackDownloadChangeListener
import com.amazon.avod.userdownload.PlaybackDownloads
import com.amazon.avod.userdownload.UserDownloadState
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter
import com.amazon.avod.userdownload.internal.PlaybackDownloadManager
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.Feature
import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.player.VideoType
import com.amazon.video.sdk.stream.AudioStreamMatcher
import com.amazon.video.sdk.stream.TimedTextStreamMatcher
import com.fasterxml.jackson.core.type.TypeReference
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableCollection
import com.google.common.collect.ImmutableSet
import java.util.Objects
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * @suppress
 */
internal class DownloadFeatureImpl(private val config: DownloadFeatureConfig,
                                   private val context: Context) : Feature {

    // The config gives a share from 0 to 1; operations compare this with a percentage.
    var minimumDownloadProgressForPlayback: Double = (config.minimumDownloadProgressForPlayback * 100.0).coerceIn(0.0, 100.0)
        set(value) {
            // Clamped to the percentage range, so 150 becomes 100 and -5 becomes 0; a config share
            // of 0.25 starts this at 25.0.
            field = value.coerceIn(0.0, 100.0)
        }

    /**
     * Each list is changed only in updateAllDownloadedContent and is matched to stored downloads
     * by identifier against the download's asin.
     */
    private val allDownloadOperations = arrayListOf<DownloadOperationImpl>()
    private val allDownloadedContent = arrayListOf<DownloadedContentImpl>()

    /**
     * Drives reconciliation of the two lists; the central listener below is also handed to every
     * operation and content object.
     */
    private val downloadChangeListener = DownloadFeatureImplChangeListener()
    private val centralChangeListener = PlaybackDownloadCentralChangeListener()

    private val downloadManager:
            PlaybackDownloadManager = PlaybackDownloads.getInstance().downloadManager

    /**
     * Assigned in init with a pool of one thread, so work submitted by the operations runs one
     * task at a time.
     */
    private val downloadExecutorService : ScheduledThreadPoolExecutor

    // States in which a download is still treated as in progress
    val INCOMPLETE_DOWNLOAD_STATES =
        ImmutableSet.of(
            UserDownloadState.QUEUEING,
            UserDownloadState.QUEUED,
            UserDownloadState.PAUSED,
            UserDownloadState.WAITING,
            UserDownloadState.DOWNLOADING)



    /**
     * Counts from the last reconciliation, compared against fresh counts to decide whether the
     * lists need updating.
     */
    var downloadActiveCount = 0
    var downloadCompletedCount = 0

    private inner class DownloadFeatureImplChangeListener: PlaybackDownloadChangeListener {
        override fun onDownloadAvailabilityChanged(download : PlaybackDownload) {
            DLog.logf("DWNLD_SDK DownloadFeatureImpl onDownloadAvailabilityChanged %s", download.state)
            // An availability change runs the same count check as a state change.
            checkForDownloadStateUpdates()
        }

        /**
         * Bulk availability changes do not trigger a check.
         */
        override fun onDownloadsAvailabilityChanged(downloads: ImmutableSet<PlaybackDownload>) {
        }

        override fun onDownloadStateChanged(download : PlaybackDownload) {
            DLog.logf("DWNLD_SDK DownloadFeatureImpl onDownloadStateChanged %s", download.state)
            checkForDownloadStateUpdates()
        }

        /**
         * Progress updates do not trigger a check, since progress alone does not move a download
         * between the two lists.
         */
        override fun onDownloadProgressChanged(download : PlaybackDownload) {
        }
    }

    /**
     * Downloads split into those still in progress and those completed
     */
    inner class DownloadsClassifiedResult {
        val downloadedContent: HashSet<PlaybackDownload> = HashSet()
        val downloadingContent: HashSet<PlaybackDownload> = HashSet()
    }

    /**
     * Both listeners are registered before the first load.
     */
    init {
        val singletonDownloadPlaybackConfig = PlaybackDownloads.getInstance().getLocationConfig()
        //Can  we pass in customers ThreadPool Factory here ?
        downloadExecutorService = ScheduledExecutorBuilder.newBuilderFor(this).withFixedThreadPoolSize(1).withDefaultCoreThreadExpiry().build()

        downloadManager.addDownloadChangeListener(downloadChangeListener)
        downloadManager.addDownloadChangeListener(centralChangeListener)
        // Fills both lists with downloads that already exist, before any change event arrives.
        updateAllDownloadedContent(getAllDownloads())
    }

    private fun checkForDownloadStateUpdates() {
        val downloads = getAllDownloads()
        val active = downloads.downloadingContent.size
        val done = downloads.downloadedContent.size
        // Change is detected by counts alone: if one in-progress download is removed and another
        // queued before a check, both counts stay equal and the lists are not updated until a
        // later event changes a count.
        if (active == downloadActiveCount && done == downloadCompletedCount) {
            return
        }
        DLog.logf("DWNLD_SDK DownloadFeatureImpl onDownloadStateChanged %d %d %d %d", downloadActiveCount, active, downloadCompletedCount, done)
        updateAllDownloadedContent(downloads)
    }

    private fun getAllDownloads() : DownloadsClassifiedResult {
        val classifiedResult = DownloadsClassifiedResult()
        // An accept-all filter, so every stored download is read and then classified below.
        val playbackDownloadFilter = PlaybackDownloadFilter.acceptAll()
        val playbackDownloadManager =
            PlaybackDownloads.getInstance().downloadManager
        Objects.requireNonNull(playbackDownloadManager)
        Preconditions.checkNotNull(playbackDownloadFilter, "filter")
        val traceKey =
            Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG,
                "%s:getAllDownloads:%s",
                PlaybackDownloadManager::class.java.simpleName,
                playbackDownloadFilter.javaClass.simpleName)
        val allDownloads: ImmutableCollection<PlaybackDownload> =
            try {
                // Reads straight from the manager's persistence layer instead of through a public
                // query.
                playbackDownloadManager.mPlaybackDownloadPersistence.getAllDownloads(
                    playbackDownloadFilter)
            } finally {
                // In finally so the trace is closed even when the read throws.
                Profiler.endTrace(traceKey)
            }
        for (download in allDownloads) {
            // QUEUED, PAUSED or an ERROR that never completed counts as in progress. An ERROR
            // download with isCompleted true counts as done. A download in any other state that is
            // not completed lands in neither set.
            if (INCOMPLETE_DOWNLOAD_STATES.contains(download.state) ||
                    (download.state == UserDownloadState.ERROR && !download.isCompleted)) {
                classifiedResult.downloadingContent.add(download) // state == queued, queueing, paused, waiting, downloading, error(but not download completed)
            } else if (download.isCompleted) {
                classifiedResult.downloadedContent.add(download)
            }
        }

        return classifiedResult
    }

    /**
     * Result of comparing a wrapper list with stored downloads: downloads to wrap and wrappers to
     * drop.
     */
    class AddRemove<T>(
            var toAdd: List<PlaybackDownload?>,
            var toRemove: List<T?>
    )

    /**
     * Set difference on keys. For example, known wrappers {A, B} and stored downloads {B, C} give
     * C to add and A to remove. When two entries share a key, the map keeps only one of them.
     */
    private fun <T: DownloadIdentifiable> getDownloadUpdateAddRemove(allDownloadOperations: List<T>, playbackDownloadList: HashSet<PlaybackDownload>) : AddRemove<T> {

        val mapOfKnown = HashMap<String, T>()
        allDownloadOperations.forEach {
            mapOfKnown[it.identifier] = it
        }

        val mapOfUnknown = HashMap<String, PlaybackDownload>()
        playbackDownloadList.forEach {
            mapOfUnknown[it.asin] = it
        }

        val unknowns = mapOfUnknown.keys.subtract(mapOfKnown.keys)
        val removes = mapOfKnown.keys.subtract(mapOfUnknown.keys)

        val additions: MutableList<PlaybackDownload?> = ArrayList()
        unknowns.forEach {
            val newValue = mapOfUnknown[it]
            additions.add(newValue)
        }
        val removals: MutableList<T?> = ArrayList()
        removes.forEach {
            val newValue = mapOfKnown[it]
            removals.add(newValue)
        }

        return AddRemove(additions, removals)
    }

    private fun updateAllDownloadedContent(downloads : DownloadsClassifiedResult) {
        // Counts are stored before the lists change, so the next check compares against this load.
        downloadActiveCount = downloads.downloadingContent.size
        downloadCompletedCount = downloads.downloadedContent.size

        var downloadedChanges = getDownloadUpdateAddRemove(allDownloadedContent, downloads.downloadedContent)
        downloadedChanges.toAdd.forEach {
            // The null assertion relies on every addition being a value looked up from the map it
            // was keyed from.
            val newItem =
                DownloadedContentImpl(it!!, context, centralChangeListener, PlaybackDownloads.getInstance().downloadManager)
            allDownloadedContent.add(newItem)
        }
        // Drops wrappers whose title no longer appears among completed downloads.
        allDownloadedContent.removeAll(downloadedChanges.toRemove)


        var downloadingChanges = getDownloadUpdateAddRemove(allDownloadOperations, downloads.downloadingContent)
        downloadingChanges.toAdd.forEach {
            if (it == null) return@forEach
            val contentData = ContentConfigData(
                playbackToken = it.playerSDKPlaybackToken!!,
                titleId = it.asin,
                position = null,
                videoType = VideoType.VOD,
                dataPrivacy = null,
                it.playbackSessionContext)

            // HIGHEST is treated as HIGH before the reverse lookup, so both map to the same
            // DownloadQuality.
            val qualityTemp = if (it.downloadQuality == MediaQuality.HIGHEST) MediaQuality.HIGH else it.downloadQuality

            var quality = DownloadQuality.rothkoToLegacy.inverse()[qualityTemp]
            // A quality with no entry in the mapping stops the update with an exception.
            if (quality == null) throw IllegalArgumentException("cannot convert type: %s".format(qualityTemp))

            var audioMatcher =
                if (it.playerSDKAudioStreamMatchers != null)
                    try {
                        JacksonCache.OBJECT_MAPPER.readValue(it.playerSDKAudioStreamMatchers, object : TypeReference<List<AudioStreamMatcher>>() {})
                    } catch (exc: Exception) {
                        throw IllegalArgumentException("s failed to deserialize", exc)
                    }
                else null

            var subTitleMatcher =
                if (it.playerSDKTimedTextStreamMatchers != null)
                    try {
                        JacksonCache.OBJECT_MAPPER.readValue(it.playerSDKTimedTextStreamMatchers, object : TypeReference<List<TimedTextStreamMatcher>>() {})
                    } catch (exc: Exception) {
                        throw IllegalArgumentException("s failed to deserialize", exc)
                    }
                else null

            val newItem =
                DownloadOperationImpl(
                    config = contentData,
                    downloadQuality = quality,
                    audioStreamMatchers = audioMatcher,
                    timedTextStreamMatchers = subTitleMatcher,
                    minimumDownloadProgressForPlayback = minimumDownloadProgressForPlayback,
                    it,
                    context,
                    downloadExecutorService,
                    centralChangeListener
                )

            allDownloadOperations.add(newItem)
        }
        // Drops operations whose title is no longer in progress, for example one that just
        // completed and was added above as downloaded content.
        allDownloadOperations.removeAll(downloadingChanges.toRemove)
    }


}
