/*
 * Fans out Sye player callbacks to any number of registered listeners. Each override forwards its
 * arguments unchanged to every entry of one public list chosen by callback kind, and callers
 * register by adding to those lists directly. Each dispatch holds that list's own monitor, the
 * same one Collections.synchronizedList uses for add and remove, so a registration from another
 * thread waits until the dispatch ends. Listeners run in insertion order on the calling thread. An
 * exception from one listener propagates out and skips the rest of that list.
 */
package app.listeners

import com.valvovik.sye.syeClient.audio.ISyeAudioStreamInfo
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDTVClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.INotificationListener
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener
import com.valvovik.sye.syeClient.playerListeners.IStatusListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.status.SyeFrontendInfo
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo
import com.valvovik.sye.syeClient.video.ISyeVideoStreamInfo
import java.util.Collections

class MulticastListener: IStatusListener, IErrorListener, IStateChangeListener, IEgressInfoListener, IAudioTrackListener, IVideoTrackListener,
    IClosedCaptionListener, IDTVClosedCaptionListener, INotificationListener, ITeardownListener, ITimelineListener {


    // Player status change, contains info about various states for the player
    val statusListeners: MutableList<IStatusListener> = Collections.synchronizedList(ArrayList())

    // Whenever an error occurs
    val errorListeners: MutableList<IErrorListener> = Collections.synchronizedList(ArrayList())

    // When the player state changes
    val stateChangeListeners: MutableList<IStateChangeListener> = Collections.synchronizedList(ArrayList())

    // Media information produced by the player
    val egressInfoListeners: MutableList<IEgressInfoListener> = Collections.synchronizedList(ArrayList())

    // Whenever the audio track changes
    val audioTrackListeners: MutableList<IAudioTrackListener> = Collections.synchronizedList(ArrayList())

    // Whenever the video track changes
    val videoTrackListeners: MutableList<IVideoTrackListener> = Collections.synchronizedList(ArrayList())

    // Whenever captions are available, ANALOG
    val closedCaptionListeners: MutableList<IClosedCaptionListener> = Collections.synchronizedList(ArrayList())

    // Whenever captions are available, DTV (708)
    val dtvClosedCaptionListeners: MutableList<IDTVClosedCaptionListener> = Collections.synchronizedList(ArrayList())

    // Notifications that occur for an active player
    val notificationListeners: MutableList<INotificationListener> = Collections.synchronizedList(ArrayList())

    // Timeline updates
    val timelineListeners: MutableList<ITimelineListener> = Collections.synchronizedList(ArrayList())

    // Called on teardown, then cleared
    val teardownListeners: MutableList<ITeardownListener> = Collections.synchronizedList(ArrayList())


    /**
     * Stream changes and track availability both go to audioTrackListeners.
     */
    override fun onAudioStreamChange(syeAudioStreamInfo: ISyeAudioStreamInfo) {
        // Iterating a synchronizedList needs this explicit lock. A listener that adds to or
        // removes from this same list during its callback holds the lock already, since monitors
        // are reentrant, so the ArrayList iterator throws ConcurrentModificationException.
        synchronized(audioTrackListeners) { audioTrackListeners.forEach { l -> l.onAudioStreamChange(syeAudioStreamInfo) } }
    }

    override fun onAvailableAudioTracks(audioTracks: List<ISyeAudioTrack>) {
        synchronized(audioTrackListeners) {audioTrackListeners.forEach{l->l.onAvailableAudioTracks(audioTracks)}}
    }

    /**
     * 608 channel lists go to closedCaptionListeners; 708 service lists go to
     * dtvClosedCaptionListeners below.
     */
    override fun onAvailableClosedCaptionChannels(closedCaptionChannels: List<ChannelIndex>) {
        synchronized(closedCaptionListeners){closedCaptionListeners.forEach{l->l.onAvailableClosedCaptionChannels(closedCaptionChannels)}}
    }

    override fun onAvailableDTVClosedCaptionServices(closedCaptionServices: List<ServiceIndex>) {
        synchronized(dtvClosedCaptionListeners){dtvClosedCaptionListeners.forEach{l-> l.onAvailableDTVClosedCaptionServices(closedCaptionServices)} }
    }

    /**
     * Allocation, contact and time to first frame all share egressInfoListeners, keyed by the
     * egress id passed in.
     */
    override fun onEgressAllocated(egressId: Int) {
        synchronized(egressInfoListeners) { egressInfoListeners.forEach { l -> l.onEgressAllocated(egressId) } }
    }

    override fun onEgressContact(egressId: Int) {
        synchronized(egressInfoListeners) {egressInfoListeners.forEach {l -> l.onEgressContact(egressId)} }
    }

    /**
     * Plain errors and retries go to errorListeners, while frontend and streaming errors go to
     * statusListeners.
     */
    override fun onError(error: SyePlayerError, message: String) {
        synchronized(errorListeners) { errorListeners.forEach { l -> l.onError(error, message) } }
    }

    /**
     * retryCount is passed through as received; no counting happens here.
     */
    override fun onErrorRetry(error: SyePlayerError, message: String, retryCount: Int) {
        synchronized(errorListeners) { errorListeners.forEach { l -> l.onErrorRetry(error, message, retryCount) } }
    }

    /**
     * Routed to statusListeners, so a listener registered only in errorListeners does not see
     * frontend failures.
     */
    override fun onFrontendError(
        error: SyePlayerError,
        frontendInfo: SyeFrontendInfo,
        message: String
    ) {
        synchronized(statusListeners) { statusListeners.forEach { l -> l.onFrontendError(error, frontendInfo, message) } }
    }

    override fun onFrontendSuccess(frontendInfo: SyeFrontendInfo) {
        synchronized(statusListeners) { statusListeners.forEach { l -> l.onFrontendSuccess(frontendInfo) } }
    }

    override fun onNotificationMessage(notificationMessage: ISyeNotificationMessage) {
        synchronized(notificationListeners) { notificationListeners.forEach { l -> l.onNotificationMessage(notificationMessage) } }
    }

    /**
     * from and to are forwarded as given, with no check that they differ.
     */
    override fun onStateChange(
        from: SyePlayerState,
        to: SyePlayerState
    ) {
        synchronized(stateChangeListeners) { stateChangeListeners.forEach { l -> l.onStateChange(from, to) } }
    }

    /**
     * Streaming errors also go to statusListeners, not errorListeners.
     */
    override fun onStreamingError(error: SyePlayerError, message: String) {
        synchronized(statusListeners) { statusListeners.forEach { l -> l.onStreamingError(error, message) } }
    }

    /**
     * Notifies first and then empties the list, so each registration hears at most one teardown; a
     * listener must be added again to hear a later one. If a listener throws, the clear below is
     * not reached.
     */
    override fun onTeardown() {
        synchronized(teardownListeners) { teardownListeners.forEach { l -> l.onTeardown() } }
        // The lock is released between notifying and clearing and then taken again.
        synchronized(teardownListeners) { teardownListeners.clear() }
    }

    /**
     * Forwards frameTime together with its egress id to the egress listeners.
     */
    override fun onTimeToFirstFrame(egressId: Int, frameTime: Int) {
        synchronized(egressInfoListeners) { egressInfoListeners.forEach { l -> l.onTimeToFirstFrame(egressId, frameTime) } }
    }

    /**
     * Timeline updates have their own list, separate from status and state listeners.
     */
    override fun onTimelineUpdate(timelineInfo: ISyeTimelineInfo) {
        synchronized(timelineListeners) { timelineListeners.forEach { l -> l.onTimelineUpdate(timelineInfo) } }
    }

    override fun onVideoStreamChange(syeVideoStreamInfo: ISyeVideoStreamInfo) {
        synchronized(videoTrackListeners) { videoTrackListeners.forEach { l -> l.onVideoStreamChange(syeVideoStreamInfo) } }
    }

}
