/*
 * Keeps an ordered playlist of content configs together with its current item and index, and tells
 * registered listeners about playlist, current-item and error events. Each event type has a
 * persistent listener set and a one-time set that is emptied after every dispatch. When the
 * current item moves to a given index, the item after it gets a CachedPresentationTracker, and its
 * presentation is prepared on a single-thread executor once the deferral time has passed. The
 * tracker holds the presentation's events in a proxy listener until the player asks for that
 * content through registerStickyVideoPresentationEventListener, which attaches the player's
 * listener and hands over the presentation. Trackers live in a concurrent map keyed by content,
 * and each tracker guards its own state with its own mutex.
 */
package com.amazon.video.sdk.player.playlist

import com.amazon.avod.events.proxy.EventListenerProxy
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.media.playback.PlaybackDataSource
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.media.playback.VideoPresentationEventListener
import com.amazon.avod.media.playback.internal.listener.VideoPresentationEventListenerSet
import com.amazon.avod.perf.Profiler
import com.amazon.avod.playbackclient.presentation.PresentationCache
import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim
import com.amazon.avod.userdownload.PVDownloadsPlayerShim
import com.amazon.avod.util.SDKPlayerLogger
import com.amazon.video.sdk.Feature
import com.amazon.video.sdk.PlayerSdkConfig
import com.amazon.video.sdk.content.LocalContentManager
import com.amazon.video.sdk.player.AbstractVideoPresentationEventListener
import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.PlayerConfig
import com.amazon.video.sdk.player.PlayerImpl
import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.error.PlaybackErrorImpl
import com.amazon.video.sdk.player.util.VideoSpecUtil
import com.amazon.video.sdk.stream.util.MultiTrackAudioUtils

import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Playlist [Feature] implementation
 */
@SuppressWarnings("LongParameterList", "LargeClass")
open class PlaylistFeatureImpl(
    private val sdkConfig: PlayerSdkConfig,
    private val config: PlayerConfig,
    private val localContentManager: LocalContentManager,
    private val presentationCache: PresentationCache,
    internal val player: PlayerImpl,
    private val presentationCacheExecutor: ScheduledExecutorService = ScheduledExecutorBuilder.newBuilderFor(
        TAG
    )
        .withFixedThreadPoolSize(1)
        .withProfilerTraceLevel(Profiler.TraceLevel.INFO)
        .withDefaultCoreThreadExpiry()
        .build(),
    private val downloadManager: PVDownloadManagerPlayerShim = PVDownloadsPlayerShim.getInstance()
        .playerDownloadManagerProxy,
    private val videoSpecUtil: VideoSpecUtil = VideoSpecUtil(),
    private val mtaUtils: MultiTrackAudioUtils = MultiTrackAudioUtils(),
    private val presentationCacheDeferralTime: TimeSpan =
        presentationCacheDeferralTimeConfig.value,
    private val errorFromCode: (MediaErrorCode) -> PlaybackError =
        { PlaybackErrorImpl(it, config.context) }
) : Feature {

    // Backing list for playlist; PlaylistImpl keeps a reference to this same list, so changes here
    // show up through playlist.
    val playlistItems: MutableList<ContentConfig> = mutableListOf()
    // Persistent sets receive every event, while the matching one-time sets are emptied by
    // onPlaylistEvent after one dispatch.
    internal val playlistChangeEventListenerSet = mutableSetOf<PlaylistEventListener<PlaylistEvent.PlaylistChange>>()
    internal val playlistChangeOneTimeEventListenerSet = mutableSetOf<PlaylistEventListener<PlaylistEvent.PlaylistChange>>()
    private val currentItemChangeEventListenerSet = mutableSetOf<PlaylistEventListener<PlaylistEvent.CurrentItemChange>>()
    private val currentItemChangeOneTimeEventListenerSet = mutableSetOf<PlaylistEventListener<PlaylistEvent.CurrentItemChange>>()
    private val playlistErrorEventListenerSet = mutableSetOf<PlaylistEventListener<PlaylistEvent.PlaylistError>>()
    private val playlistErrorOneTimeEventListenerSet = mutableSetOf<PlaylistEventListener<PlaylistEvent.PlaylistError>>()

    // Defaults to true when the config has no playlist feature or no autoPlay value.
    private var _autoplay: Boolean = config.features?.playlist?.autoPlay ?: true

    // Set together with _currentItemIndex by updateCurrentContent, and reset to null together with
    // it by clear.
    var currentItem: ContentConfig? = null

    private var _currentItemIndex: Int? = null

    internal val playlistMutex = Any()

    // Built once over playlistItems; its items getter copies the list's contents at the moment it
    // is read.
    val playlist: Playlist = PlaylistImpl(playlistItems)

    // Does nothing on an empty list. Otherwise it unloads the player if its current content is in
    // the list, then empties the list and the current item. It fires PlaylistChange, then a
    // CurrentItemChange with a null index if there was a current item, and finally tears down
    // every pending cached presentation.
    open fun clear() {
        SDKPlayerLogger.log("PlaylistFeature.clear()")
        synchronized(playlistMutex) {
            if (playlistItems.isNotEmpty()) {
                if (playlistItems.contains(player.currentContent)) {
                    player.unload()
                }
                val oldItem = currentItem
                playlistItems.clear()
                currentItem = null
                _currentItemIndex = null
                onPlaylistEvent(
                    PlaylistEvent.PlaylistChange(this.playlist),
                    playlistChangeEventListenerSet,
                    playlistChangeOneTimeEventListenerSet
                )
                // When a playlist is cleared, we should also notify listeners about the loss of
                // currentItem
                if (oldItem != null) {
                    onPlaylistEvent(
                        PlaylistEvent.CurrentItemChange(
                            null,
                            currentItem = null,
                            previousItem = oldItem,
                        ),
                        currentItemChangeEventListenerSet,
                        currentItemChangeOneTimeEventListenerSet
                    )
                }
                // Each tracker's clear removes its own map entry while this loop runs;
                // ConcurrentHashMap's weakly consistent iteration tolerates that. Passing false
                // means the playback data source is not treated as retained, so it is torn down
                // together with the presentation.
                cachedPresentationToTrackerMap.values.forEach { tracker ->
                    tracker.clear(false)
                }
            }
        }
    }

    /**
     * Notifies the listeners of a change to currentItem.
     */
    private fun notifyCurrentItemChangeAndStartNextDownload(
        newCurrentItem: ContentConfig?,
        previousItem: ContentConfig?,
        newCurrentItemIndex: Int
    ) {
        onPlaylistEvent(
            PlaylistEvent.CurrentItemChange(
                newCurrentItemIndex,
                currentItem = newCurrentItem,
                previousItem = previousItem,
            ),
            currentItemChangeEventListenerSet,
            currentItemChangeOneTimeEventListenerSet
        )
    }

    // Calls persistent listeners first and one-time listeners second, then empties the one-time
    // set so each of those listeners hears exactly one event. No lock is taken here, so the
    // caller's lock (playlistMutex or a tracker mutex) is held while listeners run.
    fun <E : PlaylistEvent> onPlaylistEvent(
        playlistEvent: E,
        playlistEventListenerSet: Set<PlaylistEventListener<E>>,
        playlistEventOneTimeListenerSet: MutableSet<PlaylistEventListener<E>>
    ) {
        playlistEventListenerSet.forEach { playlistEventListener ->
            playlistEventListener.on(playlistEvent)
        }
        playlistEventOneTimeListenerSet.forEach { playlistEventListener ->
            playlistEventListener.on(playlistEvent)
        }
        playlistEventOneTimeListenerSet.clear()
    }

    /**
     * Tracks the cached presentation prepared for the given item and links it to the item.
     */
    internal inner class CachedPresentationTracker(val content: ContentConfig) :
        VideoPresentationEventListener by AbstractVideoPresentationEventListener {
        /**
         * Guards cachedPresentation and presentationCacheFuture. Both clear and the hand-over in
         * registerStickyVideoPresentationEventListener take it.
         */
        val presentationCacheMutex = Any()

        /**
         * Receives the events of the cached presentation and forwards them to the buffered listener
         * and to this tracker.
         */
        val listenerSet = VideoPresentationEventListenerSet()
        /**
         * Dynamic proxy whose EventListenerProxy handler holds events until startDispatchingEvents
         * is called on it, so events raised before the player takes over are not lost.
         */
        val bufferedListener = Proxy.newProxyInstance(
            VideoPresentationEventListener::class.java.classLoader,
            arrayOf(VideoPresentationEventListener::class.java),
            EventListenerProxy<VideoPresentationEventListener>()
        ) as VideoPresentationEventListener
        /**
         * Set in onPrepared. Its specification is what clear uses to destroy the presentation.
         */
        var cachedPresentation: VideoPresentation? = null
        /**
         * Handle for the delayed prepare call, kept so clear can cancel it if it has not started
         * yet.
         */
        var presentationCacheFuture: ScheduledFuture<*>? = null

        /**
         * Cancels a pending prepare without interrupting one that is already running, destroys the
         * prepared presentation if one exists, and removes this tracker from the map. Repeated
         * calls are harmless because the fields are already null and removing the key again
         * changes nothing.
         */
        fun clear(isPlaybackDataSourceRetained: Boolean) {
            synchronized(presentationCacheMutex) {
                presentationCacheFuture?.let { scheduledFuture ->
                    if (!scheduledFuture.isDone) {
                        scheduledFuture.cancel(false)
                    }
                    presentationCacheFuture = null
                }
                cachedPresentation?.specification?.let { videoSpec ->
                    // if we didn't pass the cached presentation to the player and we retained the playback data source
                    // then we don't want to tear it down
                    presentationCache.destroyPresentationAsync(videoSpec, !isPlaybackDataSourceRetained)
                }
                cachedPresentation = null
                cachedPresentationToTrackerMap.remove(content)
            }
        }

        /**
         * Recorded under the mutex so a concurrent clear either sees the presentation and destroys
         * it, or runs before it is set.
         */
        override fun onPrepared(
            preparedCacheVideoPresentation: VideoPresentation,
            playbackDataSource: PlaybackDataSource
        ) {
            synchronized(presentationCacheMutex) {
                cachedPresentation = preparedCacheVideoPresentation
            }
        }

        override fun onTerminated() {
            this.clear(false)
        }

        /**
         * Reports the failure as a PlaylistError for this tracker's content, converting the media
         * code through errorFromCode, and then releases everything this tracker holds.
         */
        override fun onError(
            releasedCacheVideoPresentation: VideoPresentation,
            errorCode: MediaErrorCode
        ) {
            synchronized(presentationCacheMutex) {
                onPlaylistEvent(
                    PlaylistEvent.PlaylistError(
                        content,
                        errorFromCode(errorCode)
                    ),
                    playlistErrorEventListenerSet,
                    playlistErrorOneTimeEventListenerSet
                )
                this.clear(false)
            }
        }
    }

    // At most one tracker per content. Setting up the same content again replaces the existing
    // entry.
    internal val cachedPresentationToTrackerMap =
        ConcurrentHashMap<ContentConfig, CachedPresentationTracker>()

    /**
     * Examines the cache to see if there is an outstanding cached presentation for the content
     * config specified. If so, it will re-sticky the buffered listeners to the actual listeners.
     * If not, it does nothing.
     */
    internal open fun registerStickyVideoPresentationEventListener(
        content: ContentConfig,
        listener: VideoPresentationEventListener
    ) {
        // Content with no tracker, for example because it was never prefetched or has already been
        // cleared, leaves this method with nothing to do.
        cachedPresentationToTrackerMap[content]?.let {
            synchronized(it.presentationCacheMutex) {
                // attach the sticky listeners that we have been buffering to the actual listeners!
                Proxy.getInvocationHandler(it.bufferedListener).let { eventListenerProxy ->
                    if (eventListenerProxy is EventListenerProxy<*>) {
                        val proxy =
                            eventListenerProxy as EventListenerProxy<VideoPresentationEventListener>

                        // Adds the player's listener straight into the proxy's listener list, so
                        // the events it has held are delivered to that listener.
                        proxy.mListenerList.mListeners.add(listener)
                    }
                }
                // Has to come after the listener is added, otherwise the held events would be
                // dispatched with nobody listening.
                EventListenerProxy.startDispatchingEvents(it.bufferedListener)
                // Detaches the tracker, so later terminate or error events from this presentation
                // no longer clear it or raise PlaylistError.
                it.listenerSet.removeListener(it)

                // Strip out any cached presentation information in this CachedPresentationTracker
                // as there is no reason for the player to carry any more cached presentation
                // information
                it.cachedPresentation = null
                it.clear(false)
            }
        }
    }

    // Not synchronized on playlistMutex. Example: with three items, index 1 notifies listeners and
    // then prefetches item 2, while index 2 prefetches nothing because getOrNull(3) returns null.
    fun updateCurrentContent(index: Int, loadedContentConfig: ContentConfig?) {
        val oldCurrentContentConfig = this.currentItem
        this.currentItem = loadedContentConfig
        _currentItemIndex = index
        notifyCurrentItemChangeAndStartNextDownload(
            loadedContentConfig, oldCurrentContentConfig, index
        )

        // If there is a next item in the queue, kick off the PreparePresentation task here.
        playlistItems.getOrNull(index + 1)?.let { contentConfig ->
            // attempt to cache the next item in our playlist
            setupCachedPresentation(presentationCacheDeferralTime, contentConfig)
        }
    }

    // The video spec, the audio tracks taken from the player's current audio preferences, and the
    // offline-download lookup are all computed now on the caller's thread. Only the
    // preparePresentationAsync call is delayed, by deferralTimeSpan, on presentationCacheExecutor.
    private fun setupCachedPresentation(deferralTimeSpan: TimeSpan, contentConfig: ContentConfig) {
        val cachedPresentationTracker = CachedPresentationTracker(contentConfig)
        cachedPresentationToTrackerMap[contentConfig] = cachedPresentationTracker
        synchronized(cachedPresentationTracker.presentationCacheMutex) {
            val audioTrackIds = mtaUtils.generateAudioTrackIdsFromStreamMatchers(
                player._streamFeature._audioStreamPreferences
            )
            val initialAudioTrackId = mtaUtils.getInitialAudioTrackId(
                cachedPresentationTracker.content, audioTrackIds
            )
            val videoSpecification = videoSpecUtil.createVideoSpec(
                content = cachedPresentationTracker.content,
                preferredAudioTrackIds = audioTrackIds,
                primaryAudioTrackId = initialAudioTrackId
            )
            val videoOptions =
                videoSpecUtil.createVideoOptions(cachedPresentationTracker.content)
            val downloadOptional =
                downloadManager.getOfflineDownloadIfPresent(
                    cachedPresentationTracker.content.titleId,
                    cachedPresentationTracker.content.sessionContext
                )

            // Both the buffering proxy and the tracker itself listen on the set that the
            // presentation cache will report through.
            cachedPresentationTracker.listenerSet.addListener(cachedPresentationTracker.bufferedListener)
            cachedPresentationTracker.listenerSet.addListener(cachedPresentationTracker)

            // Stored while the mutex is held, so a clear on another thread can find the future and
            // cancel it.
            cachedPresentationTracker.presentationCacheFuture = presentationCacheExecutor.schedule({
                // Null when the title has no offline download, which passes a null storage path to
                // the cache.
                val offlineDownloadShim = downloadOptional.orNull()
                presentationCache.preparePresentationAsync(
                    videoSpecification,
                    videoOptions,
                    offlineDownloadShim?.storagePath,
                    cachedPresentationTracker.listenerSet
                )
            }, deferralTimeSpan.totalMilliseconds, TimeUnit.MILLISECONDS)
        }
    }

    // Media error codes for invalid playlist operations. getName and toReportableString return the
    // constant's name, and getNumber returns the code given here.
    enum class PlaylistErrorCode(private val numberCode: Int) : MediaErrorCode {
        ATTEMPT_TO_ADD_LIVE_TITLE(6001),
        ATTEMPT_TO_REMOVE_ITEM_NOT_IN_LIST(6002),
        ATTEMPT_TO_REMOVE_CURRENTLY_PLAYING_ITEM(6003),
        ATTEMPT_TO_PLAY_ITEM_NOT_IN_LIST(6004);

        override fun getName(): String = name
        override fun getNumber(): Int = numberCode
        override fun toReportableString(): String = name
    }

    // Extends MediaConfigBase so the deferral time can be read from configuration.
    companion object : MediaConfigBase() {

        /**
         * Deferral before the next item is prepared, read in seconds, with a default of 60
         * seconds.
         */
        @SuppressWarnings("MagicNumber")
        private val presentationCacheDeferralTimeConfig =
            newTimeConfigurationValue(
                "rothko_playlistPresentationCacheDeferralSeconds",
                TimeSpan.fromSeconds(60.0),
                TimeUnit.SECONDS
            )

        /**
         * Passed to ScheduledExecutorBuilder.newBuilderFor when the default executor is built.
         */
        private const val TAG = "PlaylistPresentationCaching"
    }
}
