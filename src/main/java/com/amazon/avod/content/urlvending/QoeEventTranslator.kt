package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.CdnSwitchedEvent
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.google.common.eventbus.Subscribe

/**
 * Translator to convert MediaEvents to QoeEvents and dispatch them to QoeEvaluator.
 */
class QoeEventTranslator(val qoeEvaluator: QoeEvaluatorInterface) {
    /**
     * EventBus for reporting events.
     */
    var contentEventBus: ContentManagementEventBus? = null

    /**
     * ContentUrlSelector for switching CDN.
     */
    var contentUrlSelector: ContentUrlSelector? = null

    /**
     * Receives the buffer fullness events when the changes happens.
     *
     * @param bufferFullness: The object contains the size of the media buffer and the stream type.
     */
    @Subscribe
    fun handleBufferFullnessChangedEvent(bufferFullness: ContentEventBufferFullnessChanged) {
        // Passes every stream type through. The evaluator drops non-video events.
        qoeEvaluator.handleBufferFullnessChangedEvent(bufferFullness.mStream.isVideo,
                                                        bufferFullness.mBufferFullnessInNanoseconds)
    }

    /**
     * Handle events that FragmentDownloaded.
     *
     * @param fragment: The downloaded fragment.
     */
    @Subscribe
    fun handleFragmentDownloadedEvent(fragment: ContentEventFragmentDownloaded) {
        // Converts the event positionally. The download latency is passed as the time to first
        // byte, so the argument order must match FragmentDownloadInfo.
        val fragmentInfoHolder = fragment.mFragmentInformationHolder
        val fragmentDownloadStatistics = fragment.mDownloadStatistics

        //Convert MediaEvents to QoeEvents.
        val qoeEvent = FragmentDownloadInfo(fragmentInfoHolder.mIsVideo,
                                            fragmentDownloadStatistics.mBandwidthBps,
                                            fragmentDownloadStatistics.mLatencyInNanoseconds,
                                            fragmentInfoHolder.bitrate,
                                            fragmentInfoHolder.mPresentationTimeInNanos)
        //Handle the event.
        qoeEvaluator.handleFragmentDownloadedEvent(qoeEvent)
    }

    /**
     * Handle events that ManifestDownloaded.
     *
     * @param manifestDownloadInfo: The downloaded manifest.
     */
    @Subscribe
    fun handleManifestDownloadedEvent(manifestDownloadInfo: NewContentDownloadedEvent) {
        // The full URL is passed as is. The evaluator keeps only manifest URLs by extension.
        val url = manifestDownloadInfo.mContentUrl.url
        qoeEvaluator.handleManifestDownloadedEvent(url, manifestDownloadInfo.mDownloadStatistics.mLatencyInNanoseconds)
    }

    /**
     * Handle CdnSwitchedEvent.
     *
     * @param cdnSwitchedEvent Information about the CDN switch that occurred.
     */
    @Subscribe
    fun handleCdnSwitchedEvent(cdnSwitchedEvent: CdnSwitchedEvent) {
        val newContentUrl = cdnSwitchedEvent.mNewContentUrl
        // Guava calls these @Subscribe methods only for events posted on a bus this translator is
        // registered with.
        qoeEvaluator.handleCdnSwitchedEvent(newContentUrl)
    }
}
