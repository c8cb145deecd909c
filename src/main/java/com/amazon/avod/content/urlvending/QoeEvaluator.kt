package com.amazon.avod.content.urlvending

import com.amazon.avod.content.ContentSessionType
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.network.NetworkHistoryManager
import com.amazon.avod.media.framework.util.FloatRollingStatisticsAggregator
import com.amazon.avod.media.playback.ContentType
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker
import com.amazon.avod.util.DLog

/**
 * Abstract Qoe Evaluator.
 * The design goal of this class is to manage:
 *      1. Feed events into QoeAggregator.
 *      2. Calculate QoE value from the result of QoeAggregator.
 *      3. Trigger QoE related behavior when QoE is dropped below threshold.
 */
abstract class QoeEvaluator(
        /**
         * The configuration of QoE model.
         */
        protected val qoeConfig: QoeConfigInterface
) : QoeEvaluatorInterface {

    /**
     * Check if QoeEvaluator is started.
     * When QoeEvaluator is started, it begins to handle event and calculate QoE score.
     */
    protected var isStarted: Boolean = false
        /**
         * Only begin() and end() change this flag, so subclasses can read it but cannot start or
         * stop the evaluator themselves.
         */
        private set

    /**
     * QoE value to describe the current QoE.
     */
    var qoeValue: Float = 0f

    /**
     * The maximum front buffer size of the player.
     */
    protected var maxFrontBufferSizeMillis: Long? = null

    /**
     * The video specification of the current content.
     */
    protected lateinit var videoSpecification: VideoSpecification

    /**
     * The translator used to post QoE update events and to notify the ContentUrlSelector.
     */
    protected lateinit var qoeEventTranslator: QoeEventTranslator

    /**
     * The manager that stores the network history.
     */
    protected var networkHistoryManager: NetworkHistoryManager? = null

    /**
     * The current CDN that player is using.
     */
    protected lateinit var currentContentUrl: ContentUrl

    /**
     * The clamper for restricting video quality.
     */
    @JvmField
    protected var clamper: QualityLevelClamper? = null

    /**
     * The current network name.
     */
    protected var currentNetworkName: String = "init"

    /**
     * The collection of QoeAggregators associated with each network.
     */
    protected val qoeAggregators = HashMap<String, QoeAggregatorInterface>()

    /**
     * Storing and calculating average of the historical QoE.
     */
    private var aggregatorForAvgQoeValue: FloatRollingStatisticsAggregator =
            FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgQoe)

    /**
     * Used to calculate the smoothed QoeChange.
     */
    private var aggregatorForQoeChangeSmoothing: FloatRollingStatisticsAggregator =
            FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForQoeChangeSmoothing)

    /**
     * Track the CDN switch windows.
     */
    protected val cdnSwitchWindow: SlidingWindowEventTracker =
            SlidingWindowEventTracker(
                    qoeConfig.windowLengthForTrackingCdnSwitchesCausedByQoe,
                    qoeConfig.maxNumOfCdnSwitchesCausedByQoeWithinWindow)

    /**
     * Convenient method to get the maximum bitrate from QualityLevelClamper.
     */
    private val maxBitrateBps: Int
        get() = clamper?.let { it.mUpperVideoQuality.bitrate } ?: 0

    /**
     * Convenient method to get the minimum bitrate from QualityLevelClamper.
     */
    private val minBitrateBps: Int
        get() = clamper?.let { it.mLowerVideoQuality.bitrate } ?: 0

    /**
     * On the early return below, nothing is assigned, the lateinit fields stay uninitialized and
     * isStarted stays false.
     */
    override fun begin(_videoSpecification: VideoSpecification,
                       maxFrontBufferSizeMillis: Long,
                       _networkHistoryManager: NetworkHistoryManager,
                       _qoeEventTranslator: QoeEventTranslator,
                       contentSessionType: ContentSessionType,
                       _currentContentUrl: ContentUrl) {

        //The QoeEvaluator should be running only when:
        //1. The session type is streaming.
        //2. QoeEvaluator is enabled for VOD/live content.
        if (contentSessionType != ContentSessionType.STREAMING ||
                !(qoeConfig.isQoeEvaluatorEnabledForLive && _videoSpecification.isLiveStream
                        || qoeConfig.isQoeEvaluatorEnabledForVOD && _videoSpecification.mContentType == ContentType.Feature)) {
            // Live content needs only isLiveStream. VOD content must have ContentType.Feature, so
            // other VOD content types are skipped even with VOD enabled.
            DLog.logf("Skipped starting QoeEvaluator for SessionType " + contentSessionType + " and ContentType "
                    + _videoSpecification.mContentType)
            return
        }

        this.videoSpecification = _videoSpecification
        this.maxFrontBufferSizeMillis = maxFrontBufferSizeMillis
        this.networkHistoryManager = _networkHistoryManager
        this.qoeEventTranslator = _qoeEventTranslator
        this.currentContentUrl = _currentContentUrl

        // Set only after every field above is assigned, so a started evaluator always has them.
        isStarted = true

        DLog.logf("QoeEvaluator is started for SessionType " + contentSessionType + " and ContentType "
                + videoSpecification.mContentType)
    }

    /**
     * Check and update the current network name.
     * The network name used for resolving QoeAggregator has to be up-to-date.
     */
    fun checkNetworkName() {
        if (networkHistoryManager != null) {
            // A null network name becomes the key "null" and gets its own aggregator. Until the
            // first check, the key is "init".
            val networkName = networkHistoryManager!!.currentNetworkName ?: "null"
            if (networkName != currentNetworkName) {
                currentNetworkName = networkName
            }
        }
    }

    /**
     * Resolve the current QoeAggregator.
     * Notice that each network will be associated with a separated aggregator.
     *
     *@return The QoeAggregator that is associated with the current network.
     */
    open fun getCurrentQoeAggregator(): QoeAggregatorInterface {
        //If there is no associated aggregator, create a new one and return it.
        var qoeAggregator: QoeAggregatorInterface? = qoeAggregators[currentNetworkName]
        // One aggregator per network name, created on first use. It is not reset when the network
        // changes back, and all aggregators are dropped on a CDN switch.
        if (qoeAggregator == null) {
            qoeAggregator = QoeAggregator(currentNetworkName, qoeConfig)
            qoeAggregators[currentNetworkName] = qoeAggregator
        }
        return qoeAggregator
    }

    /**
     * Only the flag is cleared. Aggregators, qoeValue and the CDN switch window are kept.
     */
    override fun end() {
        isStarted = false
    }

    override fun getQoeDiagnosticInfo(): QoeDiagnosticInfo {
        // Checked first because getCurrentQoeAggregator() creates an aggregator when none exists
        // for the network.
        return if (isStarted) {
            QoeDiagnosticInfo(isStarted, getCurrentQoeAggregator().getBandwidthBps(),
                    getCurrentQoeAggregator().getLatencyMillis(), qoeValue)
        } else {
            QoeDiagnosticInfo(isStarted)
        }
    }

    /**
     * Handle CdnSwitchedEvent.
     * Whenever a CDN switch happens, all aggregators will be re-initiated. Otherwise, all previous stats are
     * contaminating the new CDN.
     *
     * @param newContentUrl: The URL of the new CDN.
     */
    override fun handleCdnSwitchedEvent(newContentUrl: ContentUrl) {
        //Clear stats.
        aggregatorForAvgQoeValue = FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgQoe)
        // Replaced rather than reset, so the average and the smoothed change both restart with no
        // samples after a CDN switch.
        aggregatorForQoeChangeSmoothing = FloatRollingStatisticsAggregator(qoeConfig.numOfSamplesForQoeChangeSmoothing)
        // cdnSwitchWindow is not cleared here, so the limit on QoE-driven switches spans CDN
        // changes.
        qoeAggregators.clear()
        DLog.logf("QoeEvaluator is cleared after CDN switched.")

        //Update current CDN.
        currentContentUrl = newContentUrl
        DLog.logf("QoeEvaluator receives CdnSwitchedEvent, current CDN is %s", newContentUrl.cdnName)
    }

    /**
     * Receives the buffer fullness events when the changes happens.
     *
     * @param isVideo: The stream type of the fragment whose buffer fullness level is changed.
     * @param bufferFullnessInNanoseconds: Indicating how much fragments are in the buffer.
     */
    override fun handleBufferFullnessChangedEvent(isVideo: Boolean, bufferFullnessInNanoseconds: Long) {
        // Audio buffer changes are ignored. Unlike the buffering callbacks, this does not check
        // isStarted.
        if (isVideo) {
            checkNetworkName()

            //Currently we are only using VideoBufferFullness to calculate QoE, but it might be good to also take
            // AudioBufferFullness as a input
            getCurrentQoeAggregator().handleBufferFullnessChangedEvent(bufferFullnessInNanoseconds)
        }
    }

    /**
     * Handle events that ManifestDownloaded.
     *
     * @param url: The downloaded manifest url.
     * @param latencyInNanoseconds: The downloaded latency of the manifest.
     */
    override fun handleManifestDownloadedEvent(url: String, latencyInNanoseconds: Long) {
        // Matches the manifest extension at the end or before a query string, so "a.mpd" and
        // "a.mpd?t=1" count but "a.mpd.bak" does not.
        if (url.endsWith(".mpd") || url.contains(".mpd?") || url.endsWith(".ism") || url.contains(".ism?")) {
            checkNetworkName()

            //Currently we are only using manifest latency as an input, it might be good to include other parameters in
            // the future.
            getCurrentQoeAggregator().handleManifestDownloadedEvent(latencyInNanoseconds)
        }
    }

    /**
     * Handle events that FragmentDownloaded.
     *
     * @param downloadInfo The downloaded fragment.
     */
    override fun handleFragmentDownloadedEvent(downloadInfo: FragmentDownloadInfo) {
        if (downloadInfo.isVideo) {
            checkNetworkName()

            //Notify the aggregator that a fragment is downloaded.
            getCurrentQoeAggregator().handleFragmentDownloadedEvent(
                    downloadInfo.bandwidthBitsPerSecond,
                    downloadInfo.timeToTheFirstByteInNanos,
                    downloadInfo.bitrate)

            // Captured here because it is passed along with the switch request below.
            val presentationTimeInNanos = downloadInfo.presentationTimeInNanos

            //Calculate the latest QoE value by the QoE model.
            reCalculateQoe()

            //Notify diagnosis event.
            if (this::qoeEventTranslator.isInitialized && qoeConfig.shouldReportQoeDiagnosticEvent) {
                val qoeScore = qoeValue
                val aggregator = getCurrentQoeAggregator()

                qoeEventTranslator.contentEventBus?.postEvent(QoeUpdateEvent(TimeSpan.now(), qoeScore, aggregator))
            }

            //Calculate qualityChangeQoe and averageQoe.

            //Calculate the smoothed qoeChange directly without the need to record historical qoeValue. The full
            // calculation is:
            //qoeChange = currentQoe - (N / N - 1) * averageQoe + (1 / N - 1) * qoeValue[averageQoe - N]
            //Where [averageQoe - N] is the qoe value made before (N - 1) samples.
            //This full calculation can be simplified to:
            //qoeChange = qoeValue - averageQoe

            aggregatorForQoeChangeSmoothing.addSample(qoeValue - aggregatorForAvgQoeValue.average)
            // Added after the change sample so the new value is not part of its own baseline. With
            // an average of 0.8 and a new qoeValue of 0.5, the change sample is -0.3.
            aggregatorForAvgQoeValue.addSample(qoeValue)

            //Check if we should switch the CDN:
            //0. QoeCdnSwitch is enabled.
            //1. The drop in QoE is severe enough to switch.
            //2. There are enough samples to reliably decide that we should switch the CDN.
            //3. We are not switching too often.
            if (qoeConfig.isQoeCdnSwitchingEnabled
                    && aggregatorForQoeChangeSmoothing.average < qoeConfig.thresholdForCdnSwitching
                    && getCurrentQoeAggregator().getSampleCount() > qoeConfig.numOfSamplesBeforeSwitching
                    && !cdnSwitchWindow.isEventCountGreaterThanOrEqualToThreshold) {
                // begin() sets qoeEventTranslator and currentContentUrl together, so this check
                // also covers currentContentUrl.
                if (this::qoeEventTranslator.isInitialized) {
                    qoeEventTranslator.contentUrlSelector?.notifyQoeDecrease(currentContentUrl, presentationTimeInNanos)
                }

                //Track the CDN switch.
                cdnSwitchWindow.recordEvent(TimeSpan.now())
                DLog.logf("QoeEvaluator notifies ContentUrlSelector to switch CDN")
            }
        }
    }

    /**
     * Records the start of a buffering event.
     */
    override fun onBufferingStart() {
        // Buffering is recorded only while started, unlike the download events.
        if (isStarted) {
            checkNetworkName()

            getCurrentQoeAggregator().onBufferingStart()
            DLog.logf("QoeEvaluator records buffering start")
        }
    }

    /**
     * Records the end of a buffering event.
     */
    override fun onBufferingStop() {
        if (isStarted) {
            checkNetworkName()

            getCurrentQoeAggregator().onBufferingStop()
            DLog.logf("QoeEvaluator records buffering end")
        }
    }

    /**
     * Ignored before begin(). Without a clamper, both bitrate bounds are 0 and the bitrate input
     * is always 0.
     */
    override fun setClamper(_clamper: QualityLevelClamper) {
        if (isStarted) {
            this.clamper = _clamper
            DLog.logf("QoeEvaluator sets QualityLevelClamper.")
        }
    }

    //-------------------------------
    //--Before re-calculating QoE, we should conduct below normalization.
    //Bandwidth = bandwidthBps.
    //
    //Latency = latencyMillis.
    //
    //BandwidthChange= bandwidthChangeBps / avgBandwidthBps.
    //
    //LatencyChange = latencyChangeMillis / avgLatencyMillis.
    //
    //NumOfBufferingEvent = numOfBufferingEvent / part of diagnostic window.
    //
    //TimeSpentBuffering = timeSpentBufferingMillis / part of diagnostic window.
    //
    //BitRate = (bitrateBps - minBitrateBps) / (maxBitrateBps - minBitrateBps).
    //
    //FrontBufferSize = frontBufferSizeMillis / maxBufferSizeMillis.
    //
    //ManifestLatency = manifestLatencyMillis.
    //
    //ManifestLatencyChange = manifestLatencyChangeMillis / avgManifestLatencyMillis.
    //-------------------------------

    /**
     * Re-calculate QoE after getting notification of a new downloaded fragment.
     */
    protected abstract fun reCalculateQoe()

    internal fun getBandwidthInput(): Float {
        return qoeConfig.bandwidthWeight * getCurrentQoeAggregator().getBandwidthBps()
    }

    internal fun getLatencyInput(): Float {
        return qoeConfig.latencyWeight * getCurrentQoeAggregator().getLatencyMillis()
    }

    internal fun getBandwidthChangeInput(): Float {
        // A zero average gives 0 instead of dividing by zero. The other ratio inputs below follow
        // the same rule.
        return if (getCurrentQoeAggregator().getAvgBandwidthBps() == 0) 0f else qoeConfig.bandwidthChangeWeight * (getCurrentQoeAggregator().getBandwidthChangeBps().toFloat() / getCurrentQoeAggregator().getAvgBandwidthBps())
    }

    internal fun getLatencyChangeInput(): Float {
        return if (getCurrentQoeAggregator().getAvgLatencyMillis() == 0) 0f else qoeConfig.latencyChangeWeight * (getCurrentQoeAggregator().getLatencyChangeMillis().toFloat() / getCurrentQoeAggregator().getAvgLatencyMillis())
    }

    internal fun getNumOfBufferingEventInput(): Float {
        // Normalized per millisecond of the buffering window. A zero-length window gives 0.
        return if (qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds == 0L) 0f else qoeConfig.numOfBufferingEventWeight * (getCurrentQoeAggregator().getNumOfBufferingEvent().toFloat() / qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds)
    }

    internal fun getTimeSpentBufferingInput(): Float {
        return if (qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds == 0L) 0f else qoeConfig.timeSpentBufferingWeight * (getCurrentQoeAggregator().getTimeSpentBufferingMillis().toFloat() / qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds)
    }

    internal fun getBitrateInput(): Float {
        // Example: with min 1,000,000 bps, max 5,000,000 bps and current 3,000,000 bps, this is
        // 0.5 times the weight.
        return if (maxBitrateBps - minBitrateBps == 0) 0f else qoeConfig.bitrateWeight * ((getCurrentQoeAggregator().getBitrateBps() - minBitrateBps).toFloat() / (maxBitrateBps - minBitrateBps))
    }

    internal fun getFrontBufferSizeInput(): Float {
        val maxFrontBufferSize = maxFrontBufferSizeMillis
        // maxFrontBufferSizeMillis is null until begin() succeeds, so the input is 0 before then.
        return if (maxFrontBufferSize == null || maxFrontBufferSize == 0L) 0f else qoeConfig.frontBufferSizeWeight * (getCurrentQoeAggregator().getFrontBufferSizeMillis().toFloat() / maxFrontBufferSize)
    }

    internal fun getManifestLatencyInput(): Float {
        return qoeConfig.manifestLatencyWeight * getCurrentQoeAggregator().getManifestLatencyMillis()
    }

    internal fun getManifestLatencyChangeInput(): Float {
        return if (getCurrentQoeAggregator().getAvgManifestLatencyMillis() == 0) 0f else qoeConfig.manifestLatencyChangeWeight * (getCurrentQoeAggregator().getManifestLatencyChangeMillis().toFloat() / getCurrentQoeAggregator().getAvgManifestLatencyMillis())
    }
}
