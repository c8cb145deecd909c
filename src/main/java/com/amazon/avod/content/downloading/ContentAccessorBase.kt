/*
 * Drives the download side of a playback session: start builds one composite download task from
 * the session's stream selections, starts it and marks the accessor started, and stop cancels it
 * once and, for streaming sessions, re-enables secondary downloads. With heuristics present it
 * wires DASH downloaders for video, each audio stream and an optional subtitle stream, sharing one
 * audio/video synchronizer and an optional midstream switching controller; without them it uses
 * two smooth streaming downloaders for primary audio and video. Most queries fan out over the
 * composite's tasks and return a fixed default until the started flag is set. Download callbacks
 * turn errors and fragment progress into events on the event bus, and two concurrent maps keep
 * per-stream content views and init fragments.
 */
package com.amazon.avod.content.downloading

import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.content.ContentException
import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.ContentSessionType
import com.amazon.avod.content.classification.ClassifierType
import com.amazon.avod.content.classification.ExponentialSmoothingClassifier
import com.amazon.avod.content.config.ClusterModelConfig
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.dash.quality.downloading.ConcurrentFragmentDownloaderDash
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.BidirectionalAudioVideoSynchronizer
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DashAudioVideoDownloadSynchronizer
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DownloadSynchronizer
import com.amazon.avod.content.dash.quality.heuristic.CompositeHeuristicsCallbacks
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks
import com.amazon.avod.content.dash.quality.heuristic.HeuristicQosMetrics
import com.amazon.avod.content.dash.quality.heuristic.MidstreamSwitchingController
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.event.ContentEventFragmentRequested
import com.amazon.avod.content.event.ContentEventStartDownloading
import com.amazon.avod.content.event.ContentEventStopDownloading
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.content.event.FatalContentEventError
import com.amazon.avod.content.event.FragmentInformationHolder
import com.amazon.avod.content.event.RetriableContentEventError
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult
import com.amazon.avod.content.smoothstream.SmoothStreamingURI
import com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingConcurrentFragmentDownloader
import com.amazon.avod.content.smoothstream.manifest.QualityLevel
import com.amazon.avod.content.smoothstream.manifest.StreamIndex
import com.amazon.avod.content.smoothstream.manifest.StreamType
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView
import com.amazon.avod.content.urlvending.ContentUrl
import com.amazon.avod.content.urlvending.ContentUrlSelector
import com.amazon.avod.media.downloadservice.DownloadService
import com.amazon.avod.media.downloadservice.DownloadStatistics
import com.amazon.avod.media.downloadservice.internal.DownloadServiceConfig
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent
import com.amazon.avod.playback.capability.DeviceResources
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState
import com.amazon.avod.util.DLog
import com.amazon.avod.util.DataUnit
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Abstract base that holds the composite download task and routes accessor calls to its per-stream
 * tasks; it also serves as the download events listener and content view store, passing itself
 * twice to every task factory call in start.
 */
abstract class ContentAccessorBase(@JvmField val mDownloadAvailabilityController: DownloadAvailabilityController, @JvmField val mEventDispatcher: ContentManagementEventBus, @JvmField val mDownloadTaskFactory: DownloadTaskFactory, @JvmField val mDownloadService: DownloadService, @JvmField val mContentUrlSelector: ContentUrlSelector?) : ContentAccessor, DownloadEventsListener, ContentViewPersistence {
    /**
     * Set true only after the composite task has started in start and cleared only by stop's
     * compare-and-set; most getters read it without the lock and fall back to defaults while it is
     * false.
     */
    @JvmField
    val mIsStarted = AtomicBoolean(false)

    /**
     * Lock taken by stop, dispose, seek, live point updates and the started check in the fragment
     * callbacks; start does not take it.
     */
    @JvmField
    val mStartStopMutex = Any()

    /**
     * Content view per stream type; as a ConcurrentHashMap it rejects null keys and values, so the
     * checks in setContentView fail first with a named message.
     */
    @JvmField
    var mContentViewMap: MutableMap<StreamType, CachedContentView> = ConcurrentHashMap()

    /**
     * Latest init fragment URIs per stream type; each update replaces the whole set stored for
     * that type.
     */
    @JvmField
    var mInitFragmentMap: MutableMap<StreamType, Set<SmoothStreamingURI>> = ConcurrentHashMap()

    /**
     * Video fragments whose chunk index is a multiple of this cadence trigger a heuristics
     * diagnostics event; read once from playback config at construction.
     */
    @JvmField
    val mReportingFrequencyForDiagnostics: Int

    /**
     * Assigned first thing in start; being lateinit, any method that reads it before start throws
     * instead of seeing null, including onDownloadError and onBufferSizeChange.
     */
    lateinit var mSessionContext: ContentSessionContext

    /**
     * Composite of per-stream tasks built by start; methods that dereference it with !! rely on
     * start having run, while seek, dispose and notifyLivePointUpdated tolerate null.
     */
    @JvmField
    var mDownloadTask: CompositeDownloadTask? = null

    init {
        this.mReportingFrequencyForDiagnostics = SmoothStreamingPlaybackConfig.INSTANCE.getReportingCadenceForFragmentDiagnostics()
        // Both arguments must be non-null, so construction throws NullPointerException for a
        // missing selector even though its declared type allows null.
        Preconditions.checkNotNull(mDownloadAvailabilityController, "downloadAvailabilityController")
        Preconditions.checkNotNull(mContentUrlSelector, "contentUrlSelector")
    }

    companion object {
        /**
         * 100000 megabytes converted to bytes; reported as both the remaining and the total needed
         * size whenever the accessor is not started, giving callers a large upper bound rather
         * than zero.
         */
        @JvmField
        val DEFAULT_MAX_BYTES                       /* 100GB */ = DataUnit.MEGABYTES.toBytes(100000.0f)
    }

    /**
     * Assigns the context, adjusts the download service for streaming and live sessions, builds
     * the composite task, then starts it and sets the started flag before posting the start event,
     * so getTotalNeededSizeInBytes sums the tasks instead of returning DEFAULT_MAX_BYTES.
     */
    @Throws(ContentException::class)
    override fun start(contentSessionContext: ContentSessionContext) {
        mSessionContext = contentSessionContext

        // Streaming sessions mark primary downloads active and turn secondary downloads off; stop
        // reverses both for the same session type.
        if (mSessionContext.getEffectiveSessionType() === ContentSessionType.STREAMING) {
            mDownloadAvailabilityController.onPrimaryDownloadStateChange(true)
            mDownloadService.enableSecondaryDownloads(false, false)
        }

        // Live streams cap the primary buffer at the session's future-buffer seconds in
        // nanoseconds, e.g. 30 seconds gives 30,000,000,000.
        if (mSessionContext.mVideoSpec.isLiveStream()) {
            mDownloadService.setMaxPrimaryContentBufferInNanos(TimeUnit.SECONDS.toNanos(mSessionContext.mState.mLiveStreamingFutureBufferSeconds.toLong()))
        }

        // Used for the audio and subtitle downloaders; only the video downloader takes the
        // heuristics' own stream behavior.
        val behavior = StreamBehavior.DEFAULT
        Preconditions.checkNotNull(mSessionContext, "context")
        Preconditions.checkNotNull(mContentUrlSelector, "contentUrlSelector")
        val streamSelections = mSessionContext.mStreamSelections
        val videoStream = streamSelections.mVideoStream
        val heuristics = mSessionContext.mHeuristics
        val downloadTask: CompositeDownloadTask
        // With heuristics the composite is a CompositeHeuristicsCallbacks over DASH downloaders;
        // without them a plain composite of smooth streaming tasks is used.
        if (heuristics != null) {
            val callbacks = CompositeHeuristicsCallbacks(heuristics)
            // The callbacks object is initialized with the heuristics here but receives its tasks
            // and downloaders only at the end of this branch, before it is started.
            heuristics.initialize(callbacks, mSessionContext)
            DLog.logf("HeuristicAlgorithm %s Version %f", heuristics.getAlgorithm(), heuristics.getVersionInfo())

            val heuristicsPlaybackConfig = heuristics.getHeuristicsPlaybackConfig()
            // Threshold and direction come from the heuristics playback config when present,
            // otherwise from the factory's defaults.
            val synchronizationThresholdSeconds = if (heuristicsPlaybackConfig != null) {
                heuristicsPlaybackConfig.getAudioVideoDownloadSynchronizationThresholdSeconds()
            } else {
                mDownloadTaskFactory.mDashAudioVideoDownloadSynchronizationThresholdSeconds
            }
            val isBidirectional = if (heuristicsPlaybackConfig != null) {
                heuristicsPlaybackConfig.isBidirectionalAudioVideoSynchronizationEnabled()
            } else {
                mDownloadTaskFactory.mIsBidirectionalAudioVideoSynchronizationEnabled
            }
            // One synchronizer instance is shared by every downloader built below, so all streams
            // coordinate through the same object; the one-directional variant takes the threshold
            // as a Long.
            val synchronizer: DownloadSynchronizer = if (isBidirectional) {
                BidirectionalAudioVideoSynchronizer(synchronizationThresholdSeconds)
            } else {
                DashAudioVideoDownloadSynchronizer(synchronizationThresholdSeconds.toLong())
            }
            // Built before the controller because the midstream switching controller is
            // constructed with the video component set.
            val videoComponentSet = mDownloadTaskFactory.mBitrateSelectorFactory.newComponentSet(mSessionContext, videoStream, true)

            var controller: MidstreamSwitchingController? = null
            // A controller is created only when midstream switching is enabled, the settings id
            // parses and the classifier type is exponential smoothing; in every other case it
            // stays null and the downloaders get null.
            if (heuristics.getHeuristicsPlaybackConfig() != null && heuristics.getHeuristicsPlaybackConfig()!!.isMidstreamSwitchingEnabled()) {
                // Derive the settings version and the cluster model version from the settings id
                val versions = try {
                    val settingsId = heuristics.getSettingsId()
                    val settingsVersion = if (settingsId != null) {
                        // Example: settings id "abc--s2-v5" splits into ["abc", "s2-v5"], so the
                        // settings version is "s2-v5"; a blank id, an id without a "--" part or a
                        // blank second part gives "Legacy".
                        val settingsIdParts = settingsId.split("--")
                        if (!settingsId.isBlank() && settingsIdParts.size > 1 && !settingsIdParts[1].isBlank()) settingsIdParts[1] else "Legacy"
                    } else {
                        "Legacy"
                    }
                    val settingsVersionParts = settingsVersion.split("-")
                    // Continuing the example, "s2-v5" splits into ["s2", "v5"] and the model
                    // version is "v5"; "Legacy" or a version without a dash falls back to "v4".
                    val modelVersion = if (settingsVersion != "Legacy" && !settingsVersion.isBlank() && settingsVersionParts.size > 1) settingsVersionParts[1] else "v4"
                    Pair(settingsVersion, modelVersion)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    DLog.errorf("Invalid settings string %s Exception %s", heuristics.getSettingsId(), e.message)
                    null
                }

                if (versions != null) {
                    val (settingsVersion, modelVersion) = versions
                    // The model version keys the lookup into the configured cluster models.
                    val clusterModel = ClusterModelConfig.SingletonHolder.INSTANCE.clusterModel.value.get(modelVersion)
                    if (ClassifierType.EXPONENTIAL_SMOOTHING == heuristics.getHeuristicsPlaybackConfig()!!.getClassifierType()) {
                        val windowSize = heuristics.getHeuristicsPlaybackConfig()!!.getWindowSize()
                        val alpha = heuristics.getHeuristicsPlaybackConfig()!!.getAlpha()
                        // The classifier takes the configured window size and smoothing alpha and
                        // is tagged with both versions; the controller then uses it with the video
                        // component set and the session's clamper factory.
                        val classifier = ExponentialSmoothingClassifier(clusterModel, windowSize, alpha.toDouble(), settingsVersion, modelVersion)
                        controller = MidstreamSwitchingController(mSessionContext, videoComponentSet, mSessionContext.mClamperFactory, classifier, settingsVersion)
                    } else {
                        DLog.warnf(String.format(Locale.US, "Classifier not supported %s", heuristics.getHeuristicsPlaybackConfig()!!.getClassifierType()))
                    }
                }
            }

            // The video downloader uses the heuristics' stream behavior and shares the
            // synchronizer and controller with the audio downloaders.
            val videoDownloader = ConcurrentFragmentDownloaderDash(mDownloadTaskFactory.mDownloadTrackerFactory, mContentUrlSelector, mDownloadTaskFactory.mConfig, videoComponentSet, mDownloadTaskFactory.mEventBus, heuristics.getStreamBehavior(), synchronizer, controller)
            val tasksBuilder = ImmutableList.Builder<DownloadTask>()
            tasksBuilder.add(mDownloadTaskFactory.newDashStreamSpecificDownloadTask(mSessionContext, videoStream, this, videoDownloader, heuristics, this))
            // Downloaders are keyed by stream index; Guava's builder throws on build if two
            // streams share an index, and its insertion order keeps the video downloader as the
            // first entry.
            val downloadersBuilder = ImmutableMap.Builder<Int, HeuristicsCallbacks>()
            downloadersBuilder.put(videoStream.getIndex(), videoDownloader)

            // Each selected audio stream, not only the primary one, gets its own component set,
            // downloader and task.
            for (pair in mSessionContext.mStreamSelections.mAudioStreamAndQualityPairs) {
                val audioStream = pair.mStreamIndex
                val audioComponentSet = mDownloadTaskFactory.mBitrateSelectorFactory.newComponentSet(mSessionContext, audioStream, true)
                val audioDownloader = ConcurrentFragmentDownloaderDash(mDownloadTaskFactory.mDownloadTrackerFactory, mContentUrlSelector, mDownloadTaskFactory.mConfig, audioComponentSet, mDownloadTaskFactory.mEventBus, behavior, synchronizer, controller)
                tasksBuilder.add(mDownloadTaskFactory.newDashStreamSpecificDownloadTask(mSessionContext, audioStream, this, audioDownloader, heuristics, this))
                downloadersBuilder.put(audioStream.getIndex(), audioDownloader)
            }

            // Subtitles are optional; the subtitle downloader is built with the longer
            // constructor, taking a fresh bitrate selection state and the shared device, network
            // and download service config singletons.
            val subtitleStream = mSessionContext.mStreamSelections.mSubtitleStream
            if (subtitleStream != null) {
                val subtitleComponentSet = mDownloadTaskFactory.mBitrateSelectorFactory.newComponentSet(mSessionContext, subtitleStream, true)
                val subtitleDownloader = ConcurrentFragmentDownloaderDash(mDownloadTaskFactory.mDownloadTrackerFactory, mContentUrlSelector, mDownloadTaskFactory.mConfig, subtitleComponentSet, StreamingBitrateSelectionState(), mDownloadTaskFactory.mEventBus, behavior, synchronizer, DeviceResources.Holder.INSTANCE, NetworkConnectionManager.SingletonHolder.sInstance, DownloadServiceConfig.INSTANCE, null, ConcurrentFragmentDownloaderDash.SCHEDULED_EXECUTOR_SUPPLIER, ConcurrentFragmentDownloaderDash.MIDSTREAM_SWITCHING_EXECUTOR)
                tasksBuilder.add(mDownloadTaskFactory.newDashStreamSpecificDownloadTask(mSessionContext, subtitleStream, this, subtitleDownloader, heuristics, this))
                downloadersBuilder.put(subtitleStream.getIndex(), subtitleDownloader)
            }

            val tasks = tasksBuilder.build()
            val downloaders = downloadersBuilder.build()
            // Tasks go in first, then the downloader map, then the first callbacks, which is the
            // video downloader because it was inserted first.
            callbacks.mTasks = tasks
            Preconditions.checkNotNull(downloaders, "callbacks")
            callbacks.mCompositeFragmentDownloader = downloaders
            callbacks.mFirstCallbacks = downloaders.values.iterator().next()
            // Each downloader's stream index is registered with the heuristics with a second
            // argument of 0, in map order starting with video.
            for (streamIndex in callbacks.mCompositeFragmentDownloader.keys) {
                callbacks.mHeuristics.setStreamIndex(streamIndex, 0)
            }
            downloadTask = callbacks
        } else {
            // This path covers only the primary audio stream and the video stream; other audio
            // selections and subtitles get no task here.
            val audioStream = streamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex
            val audioDownloader = SmoothStreamingConcurrentFragmentDownloader(mDownloadTaskFactory.mDownloadTrackerFactory, mContentUrlSelector!!, mDownloadTaskFactory.mConfig)
            val videoDownloader = SmoothStreamingConcurrentFragmentDownloader(mDownloadTaskFactory.mDownloadTrackerFactory, mContentUrlSelector!!, mDownloadTaskFactory.mConfig)
            val tasks = ImmutableList.of(mDownloadTaskFactory.newStreamSpecificDownloadTask(mSessionContext, audioStream, this, audioDownloader, this),
                    mDownloadTaskFactory.newStreamSpecificDownloadTask(mSessionContext, videoStream, this, videoDownloader, this))
            val compositeTask = CompositeDownloadTask()
            compositeTask.mTasks = tasks
            downloadTask = compositeTask
        }

        // Stored before start so seek, dispose and live point updates can reach the tasks; the
        // started flag is set only afterwards, so getters keep returning their defaults while the
        // tasks start.
        mDownloadTask = downloadTask
        downloadTask.start()
        mIsStarted.set(true)

        mEventDispatcher.postEvent(ContentEventStartDownloading(mSessionContext.mContent, mSessionContext.mSessionType, getTotalNeededSizeInBytes()))
    }

    /**
     * Disposes every task under the lock without cancelling them or clearing the started flag; it
     * does nothing if start never ran.
     */
    override fun dispose() {
        synchronized(mStartStopMutex) {
            val downloadTask = mDownloadTask
            if (downloadTask != null && downloadTask.mTasks != null) {
                val iter = downloadTask.mTasks.iterator()
                while (iter.hasNext()) {
                    val task = iter.next()
                    task.dispose()
                }
            }
        }
    }

    override fun onBufferFilled() {}

    /**
     * Classifies an error as fatal or retriable and posts the matching event; fatal covers disk
     * full and an invalid content length that may not fall back from HTTPS.
     */
    override fun onDownloadError(currentUrl: ContentUrl?, requestedURI: SmoothStreamingURI?, exception: ContentException, retryCount: Int, drmHeaders: Map<String, @JvmSuppressWildcards List<String>>?) {
        val urlString = currentUrl?.let { it.url }
        val requiringHttps = exception.getErrorCode() === ContentException.ContentError.INVALID_CONTENT_LENGTH && (!mSessionContext.mConfig.mIsHttpsFallbackAllowed.value || (urlString != null && (urlString.length > 7 && urlString.substring(0, 8).equals("https://", true))))
        if (requiringHttps || exception.getErrorCode() === ContentException.ContentError.DISK_FULL) {
            // The session id comes from the selector's current URL, not from currentUrl, and is
            // null only when no selector exists.
            val sessionId = if (mContentUrlSelector != null) mContentUrlSelector.getCurrentContentUrl().sessionId else null
            val contentEvent = FatalContentEventError(mSessionContext.mContent, mSessionContext.mSessionType, exception, currentUrl, requestedURI, drmHeaders, sessionId, mSessionContext.getEffectiveSessionType())
            mEventDispatcher.postEvent(contentEvent)
        } else {
            // Retriable errors carry the retry count; fatal ones carry the session id and
            // effective session type instead.
            val contentEvent = RetriableContentEventError(mSessionContext.mContent, mSessionContext.mSessionType, exception, currentUrl, requestedURI, retryCount, drmHeaders)
            mEventDispatcher.postEvent(contentEvent)
        }
    }

    /**
     * Only streaming and progressive playback sessions push buffer updates; the buffered duration
     * is measured from the session state's play position, not the playPosition argument.
     */
    override fun onBufferSizeChange(playPosition: Long, streamIndex: StreamIndex, bitrateChanged: Boolean) {
        val sessionType = mSessionContext.mSessionType

        if (ContentSessionType.isStreamingSession(sessionType) || sessionType === ContentSessionType.PROGRESSIVE_PLAYBACK) {
            // Taken as the minimum over essential streams, so it is 0 while not started.
            val bufferPosition = getDownloadedTimeAfterPositionInNanos(mSessionContext.mState.mPlayPositionInNanoseconds)
            mDownloadService.updatePrimaryContentBufferInNanos(bufferPosition)
            mDownloadAvailabilityController.onBufferSizeChange(mDownloadService, bufferPosition, bitrateChanged)
        }
    }

    /**
     * compareAndSet lets only the first stop after a start cancel the task and post the stop
     * event; repeated or early calls do nothing, and the lock keeps stop from interleaving with
     * dispose, seek or the fragment callbacks.
     */
    final override fun stop(cancelAuxiliaryRequests: Boolean) {
        synchronized(mStartStopMutex) {
            if (mIsStarted.compareAndSet(true, false)) {
                mDownloadTask!!.cancel()

                if (mSessionContext.getEffectiveSessionType() === ContentSessionType.STREAMING) {
                    // Cancel aux downloads before we reset primary
                    if (cancelAuxiliaryRequests) {
                        mDownloadService.cancelAuxiliaryDownloadRequests()
                    }
                    mDownloadAvailabilityController.onPrimaryDownloadStateChange(false)
                    // Reverses start's streaming setup by re-enabling secondary downloads.
                    mDownloadService.enableSecondaryDownloads(true, false)
                }

                mEventDispatcher.postEvent(ContentEventStopDownloading(mSessionContext.mContent, mSessionContext.mSessionType))
            }
        }
    }

    /**
     * Sum of each task's remaining bytes once started, e.g. 40 MB video plus 5 MB audio gives 45
     * MB; before start or after stop it returns DEFAULT_MAX_BYTES.
     */
    override fun getRemainingNeededSizeInBytes(): Long {
        var remainingBytes: Long = DEFAULT_MAX_BYTES

        if (mIsStarted.get()) {
            remainingBytes = 0
            for (task in mDownloadTask!!.mTasks) {
                remainingBytes += task.getRemainingNeededSizeInBytes()
            }
        }

        return remainingBytes
    }

    /**
     * Same rule as the remaining size, but summing each task's total.
     */
    override fun getTotalNeededSizeInBytes(): Long {
        var totalBytes: Long = DEFAULT_MAX_BYTES

        if (mIsStarted.get()) {
            totalBytes = 0
            for (task in mDownloadTask!!.mTasks) {
                totalBytes += task.getTotalNeededSizeInBytes()
            }
        }

        return totalBytes
    }

    /**
     * Returns the result from the first task, in task order, whose canServiceRequest accepts the
     * URI, so overlapping tasks resolve to the earliest; returns null when not started.
     */
    @Throws(ContentException::class)
    final override fun getFragmentStream(theURI: SmoothStreamingURI?): FragmentStreamRequestResult? {
        if (mIsStarted.get()) {
            for (theTask in mDownloadTask!!.mTasks) {
                if (theTask.canServiceRequest(theURI)) {
                    return theTask.requestFragment(theURI)
                }
            }

            // We should never reach this point,
            // if we do then it's because we queried a task that cannot handle
            // the request. We must be sure to querying only the tasks that can handle it
            // before using this method to submit a request.
            throw IllegalArgumentException("Unable to find task that can download: $theURI")
        }

        return null
    }

    override fun restrictToQuality(qualityLevel: QualityLevel, position: Long) { /* Not available */ }

    /**
     * Starts every task whose stream type is the same instance as the argument, and needs start to
     * have run because the task is dereferenced with !!.
     */
    override fun enableStream(streamType: StreamType?) {
        for (task in mDownloadTask!!.mTasks) {
            if (task.getStreamType() === streamType) {
                task.start()
            }
        }
    }

    /**
     * Counterpart of enableStream: cancels matching tasks but leaves the started flag set, so the
     * other queries still include them.
     */
    override fun disableStream(streamType: StreamType?) {
        for (task in mDownloadTask!!.mTasks) {
            if (task.getStreamType() === streamType) {
                task.cancel()
            }
        }
    }

    /**
     * True only when started and every task reports updates; the && stops querying tasks after the
     * first false.
     */
    override fun hasUpdatesForContentView(): Boolean {
        var hasContentViewUpdates = mIsStarted.get()

        if (hasContentViewUpdates) {
            for (task in mDownloadTask!!.mTasks) {
                hasContentViewUpdates = hasContentViewUpdates && task.hasUpdatesForContentView()
            }
        }

        return hasContentViewUpdates
    }

    /**
     * Without a type, all essential streams are considered.
     */
    override fun getLastAvailableTimeInNanos(): Long {
        return getLastAvailableTimeInNanos(null)
    }

    /**
     * Earliest of the matching essential streams' last available times, e.g. video at 30 s and
     * audio at 28 s gives 28 s. Returns 0 when not started and Long.MAX_VALUE when started but no
     * essential task matches the type.
     */
    override fun getLastAvailableTimeInNanos(streamType: StreamType?): Long {
        var lastAvailableTimeInNanos: Long = 0

        if (mIsStarted.get()) {
            val downloadTask = mDownloadTask!!
            lastAvailableTimeInNanos = Long.MAX_VALUE
            for (task in downloadTask.mTasks) {
                if (downloadTask.isEssentialStream(task) && (streamType == null || task.getStreamType().equals(streamType))) {
                    val contentSourceCoreLastAvailableTimeInNanos = task.getLastAvailableTimeInNanos()

                    if (lastAvailableTimeInNanos > contentSourceCoreLastAvailableTimeInNanos) {
                        lastAvailableTimeInNanos = contentSourceCoreLastAvailableTimeInNanos
                    }
                }
            }
        }

        return lastAvailableTimeInNanos
    }

    /**
     * Latest of the matching essential streams' first available times, e.g. video from 2 s and
     * audio from 3 s gives 3 s; 0 when not started and Long.MIN_VALUE when no essential task
     * matches.
     */
    override fun getFirstAvailableTimeInNanos(streamType: StreamType?): Long {
        var firstAvailableTimeInNanos: Long = 0

        if (mIsStarted.get()) {
            val downloadTask = mDownloadTask!!
            firstAvailableTimeInNanos = Long.MIN_VALUE
            for (task in downloadTask.mTasks) {
                if (downloadTask.isEssentialStream(task) && (streamType == null || task.getStreamType().equals(streamType))) {
                    val contentSourceCoreFirstAvailableTimeInNanos = task.getFirstAvailableTimeInNanos()
                    if (firstAvailableTimeInNanos < contentSourceCoreFirstAvailableTimeInNanos) {
                        firstAvailableTimeInNanos = contentSourceCoreFirstAvailableTimeInNanos
                    }
                }
            }
        }

        return firstAvailableTimeInNanos
    }

    /**
     * As in getFragmentStream, only the first task able to service the URI is told; when not
     * started the call is ignored.
     */
    override fun notifyFragmentStreamCorrupt(theURI: SmoothStreamingURI) {
        if (mIsStarted.get()) {
            for (theTask in mDownloadTask!!.mTasks) {
                if (theTask.canServiceRequest(theURI)) {
                    theTask.notifyFragmentCorrupt(theURI)
                    return
                }
            }

            // We should never reach this point,
            // if we do then it's because we queried a task that cannot handle
            // the request. We must be sure to querying only the tasks that can handle it
            // before using this method to submit a request.
            throw IllegalArgumentException("Unable to find task that can download: $theURI")
        }
    }

    /**
     * Hands the result back to the first task that can service its requested URI; unlike the other
     * lookups, finding no task is not an error.
     */
    override fun releaseFragment(requestResult: FragmentStreamRequestResult) {
        if (mIsStarted.get()) {
            for (task in mDownloadTask!!.mTasks) {
                if (task.canServiceRequest(requestResult.mRequestedURI)) {
                    task.releaseFragment(requestResult)
                    return
                }
            }

            // No task can service the request, so there is nothing to release.
        }
    }

    /**
     * Replaces any view stored earlier for the type.
     */
    override fun setContentView(streamType: StreamType, cachedContentView: CachedContentView) {
        Preconditions.checkNotNull(streamType, "streamType")
        Preconditions.checkNotNull(cachedContentView, "cachedContentView")
        mContentViewMap.put(streamType, cachedContentView)
    }

    override fun getContentView(streamType: StreamType): CachedContentView? {
        Preconditions.checkNotNull(streamType, "streamType")
        return mContentViewMap.get(streamType)
    }

    override fun updateInitFragmentMap(streamType: StreamType, initFragments: Set<@JvmSuppressWildcards SmoothStreamingURI>) {
        Preconditions.checkNotNull(streamType, "streamType")
        Preconditions.checkNotNull(initFragments, "initFragments")
        mInitFragmentMap.put(streamType, initFragments)
    }

    /**
     * Returns null when no init fragments were stored for the type.
     */
    override fun getInitFragments(streamType: StreamType): Set<SmoothStreamingURI>? {
        Preconditions.checkNotNull(streamType, "streamType")
        return mInitFragmentMap.get(streamType)
    }

    /**
     * Holds the lock but does not check the started flag, so a stopped accessor still forwards the
     * seek to its tasks; before start it does nothing.
     */
    override fun seek(playpositionInNanos: Long) {
        synchronized(mStartStopMutex) {
            mDownloadTask?.let {
                for (task in it.mTasks) {
                    task.seek(playpositionInNanos)
                }
            }
        }
    }

    /**
     * Forwarded to all tasks only while started; no lock is taken.
     */
    override fun onContentContextChanged() {
        if (mIsStarted.get()) {
            for (task in mDownloadTask!!.mTasks) {
                task.onContentContextChanged()
            }
        }
    }

    /**
     * Only essential streams receive live point updates; like seek, it holds the lock and ignores
     * the started flag.
     */
    override fun notifyLivePointUpdated(livePointInNanos: Long) {
        synchronized(mStartStopMutex) {
            mDownloadTask?.let {
                if (it.mTasks != null) {
                    for (task in it.mTasks) {
                        if (it.isEssentialStream(task)) {
                            task.notifyLivePointUpdated(livePointInNanos)
                        }
                    }
                }
            }
        }
    }

    /**
     * True if any task reports errors; the || stops querying after the first true, and the result
     * is false when not started.
     */
    override fun hasDownloadErrors(): Boolean {
        var hasDownloadErrors = false

        if (mIsStarted.get()) {
            for (task in mDownloadTask!!.mTasks) {
                hasDownloadErrors = hasDownloadErrors || task.hasDownloadErrors()
            }
        }

        return hasDownloadErrors
    }

    override fun getAverageVideoBandwidthBps(): Int {
        return if (mIsStarted.get()) mDownloadTask!!.getAverageVideoBandwidthBps() else 0
    }

    /**
     * Minimum across essential streams, so the buffer ahead is limited by the shortest, e.g. 20 s
     * of video and 15 s of audio after the position gives 15 s; 0 before start and Long.MAX_VALUE
     * if no task is essential.
     */
    override fun getDownloadedTimeAfterPositionInNanos(positionInNanos: Long): Long {
        var totalDownloadedTimeAfterGivenPosition: Long = 0
        if (mIsStarted.get()) {
            val downloadTask = mDownloadTask!!
            totalDownloadedTimeAfterGivenPosition = Long.MAX_VALUE

            for (task in downloadTask.mTasks) {
                if (downloadTask.isEssentialStream(task)) {
                    val timeAfterPosition = task.getDownloadedTimeAfterPositionInNanos(positionInNanos)
                    if (totalDownloadedTimeAfterGivenPosition > timeAfterPosition) {
                        totalDownloadedTimeAfterGivenPosition = timeAfterPosition
                    }
                }
            }
        }

        return totalDownloadedTimeAfterGivenPosition
    }

    /**
     * Delegates to the composite and is false while not started.
     */
    override fun isFullyDownloadedFromNanos(positionInNanos: Long): Boolean {
        return if (mIsStarted.get()) mDownloadTask!!.isFullyDownloadedFromNanos(positionInNanos) else false
    }

    override fun getContentUrlSelector(): ContentUrlSelector? {
        return mContentUrlSelector
    }

    /**
     * The return inside synchronized leaves the whole function, so no event is posted once
     * stopped; fragment data is extracted under the lock but the event is posted outside it.
     */
    fun onFragmentDownloadRequested(theURI: SmoothStreamingURI) {
        val fragmentInfo = synchronized(mStartStopMutex) {
            if (!mIsStarted.get()) {
                DLog.logf("Not propagating events since we are not started anymore.")
                return
            }

            FragmentInformationHolder.extractFragmentData(theURI, null /* contentUrl */, null /* downloadStats */)
        }

        val fragmentEvent = ContentEventFragmentRequested(mSessionContext.mContent, mSessionContext.mSessionType, fragmentInfo)
        mEventDispatcher.postEvent(fragmentEvent)
    }

    /**
     * Posts a downloaded event with statistics, heuristics and attempt count, then for video
     * fragments at the diagnostics cadence posts a heuristics snapshot.
     */
    fun onFragmentDownloadFinished(contentUrl: ContentUrl?, theURI: SmoothStreamingURI, downloadStats: DownloadStatistics, downloadAttemptCount: Int) {
        val fragmentInfo = synchronized(mStartStopMutex) {
            if (!mIsStarted.get()) {
                DLog.logf("Not propagating events since we are not started anymore.")
                return
            }
            FragmentInformationHolder.extractFragmentData(theURI, contentUrl, downloadStats)
        }
        val videoSpec = mSessionContext.mVideoSpec

        val fragment = ContentEventFragmentDownloaded(mSessionContext.mContent, mSessionContext.mSessionType, fragmentInfo, downloadStats, mSessionContext.mHeuristics, downloadAttemptCount, videoSpec.mContentType, videoSpec.isRapidRecapRequest())
        mEventDispatcher.postEvent(fragment)

        // With a cadence of 10, video chunks 0, 10 and 20 produce diagnostics and the others do
        // not; the cadence must be nonzero because it is the divisor.
        if (fragmentInfo.mIsVideo && fragmentInfo.getChunkIndex() % mReportingFrequencyForDiagnostics == 0) {
            // A fresh metrics object is filled from the session's heuristics and serialized; a
            // null JSON string skips the diagnostics event.
            HeuristicQosMetrics().apply {
                initialize(mSessionContext.mHeuristics)
                this.toJsonString()?.let { mEventDispatcher.postEvent(AloysiusDiagnosticEvent("HeuristicsState", it, AloysiusDiagnosticsState.Discrete)) }
            }
        }
    }
}
