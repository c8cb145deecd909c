/*
 * Builds device fulfillment events from session state cached by the report methods and queues them
 * for Aloysius reporting. Each report method first overwrites some or all of the cached session
 * fields and then calls produce. produce reads those fields, fills any that are missing with empty
 * strings, and passes them through DeviceFulfillmentMediaEvent.Builder. The finished event goes
 * onto the shared MediaEventQueue. The two synchronized report methods share one lock with
 * produce, so a cache update and the event it triggers happen together.
 */
package com.amazon.avod.media.playback.reporting.aloysius

import com.amazon.atvplaybackdevice.types.VideoMaterialType
import com.amazon.avod.content.urlvending.ReturnedTitleRendition
import com.amazon.avod.http.PlaybackAuthProvider
import com.amazon.avod.media.MediaSystem
import com.amazon.avod.media.events.AloysiusReportingExtensions
import com.amazon.avod.media.events.MediaEventProducer
import com.amazon.avod.media.events.MediaEventQueue
import com.amazon.avod.media.events.model.MediaEvent
import com.amazon.avod.media.framework.MediaSystemSharedDependencies
import com.amazon.avod.media.playback.ContentType
import com.amazon.avod.media.playback.UserWatchSessionIdManager
import com.amazon.avod.playback.session.ConsumptionIdProvider
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils
import com.google.common.collect.ImmutableMap

/** Reporter for sending Aloysius PV Device Fulfillment events. */
object AloysiusDeviceFulfillmentReporter : MediaEventProducer {
    // An empty value is sent as the fulfillment ID.
    private const val PV_FULFILLMENT_ID = ""

    /**
     * Sent as the tenant only when the player is not the SDK player.
     */
    private const val PV_TENANT_ID = "TENANT_ID_PLACEHOLDER"

    // Static constants for metadata fields
    private const val USER_WATCH_SESSION_ID_KEY = "userWatchSessionId"
    private const val STREAMING_SESSION_ID_KEY = "streamingSessionId"

    /**
     * Each dependency is resolved on first use, so the singletons it reads must be set up before
     * the first event is reported.
     */
    private val mediaEventQueue: MediaEventQueue by lazy { AloysiusReportingExtensions.SingletonHolder.INSTANCE.mMediaEventQueue }
    private val mediaSystem: MediaSystem by lazy { MediaSystem.getInstance() }
    private val isSDKPlayer: Boolean by lazy { MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer }
    private val authProvider: PlaybackAuthProvider by lazy { MediaSystemSharedDependencies.SingletonHolder.sInstance.playbackAuthProvider }
    private val userWatchSessionIdManager: UserWatchSessionIdManager by lazy { UserWatchSessionIdManager.SingletonHolder.sInstance }

    /** Global reporting information for all DeviceFulfillment use cases **/
    private var consumptionIdProvider: ConsumptionIdProvider? = null
    /**
     * Cached state is kept from one report to the next, so each event reflects the most recent
     * values supplied.
     */
    private var streamingSessionId: String? = null
    private var contentId: String? = null
    private var titleId: String? = null
    /**
     * Null means the content type is unknown, and the stream type is then sent as an empty string.
     */
    private var isLive: Boolean? = null

    @Synchronized
    override fun produce() {
        // SDK players send an empty tenant ID.
        val tenantId = if (isSDKPlayer) "" else PV_TENANT_ID
        val deviceId = mediaSystem.deviceIdentity.deviceId
        // After reportEnterVDSM the provider is null, so the consumption ID goes out as "".
        val consumptionId = consumptionIdProvider?._consumptionId ?: ""
        val pvContentId = contentId ?: ""
        val streamType = getStreamType() ?: ""
        val userWatchSessionId = getUserWatchSessionId() ?: ""
        val streamingSessionId = streamingSessionId ?: ""

        // Guava's ImmutableMap.of rejects null values, which is why both values are defaulted to
        // "" above.
        val metadata = ImmutableMap.of(
                USER_WATCH_SESSION_ID_KEY, userWatchSessionId,
                STREAMING_SESSION_ID_KEY, streamingSessionId)

        val builder = DeviceFulfillmentMediaEvent.Builder()
        builder.setTenantId(tenantId)
        builder.setDeviceId(deviceId)
        // The account falls back to "", but the profile ID may stay null.
        builder.setCustomer(authProvider.tokenKeyForCurrentUser?.mAccountDirectedId ?: "", authProvider.tokenKeyForCurrentUser?.mProfileDirectedId)
        builder.setContent(PV_FULFILLMENT_ID, consumptionId, pvContentId, streamType)
        builder.setMetadata(metadata)

        mediaEventQueue.add(builder.build())
    }

    /**
     * No ConsumptionIdProvider is given here, so any previous one is cleared.
     */
    @Synchronized
    fun reportEnterVDSM(streamingSessionId: String, titleId: String, contentId: String?, type: VideoMaterialType?) {
        this.streamingSessionId = streamingSessionId
        this.titleId = titleId
        this.contentId = contentId
        // A null type leaves isLive null rather than false, so the stream type is sent empty
        // instead of as "VOD".
        this.isLive = type?.let { VideoMaterialTypeUtils.isLive(it) }
        this.consumptionIdProvider = null
        produce()
    }

    @Synchronized
    fun reportVideoPresentationPrepareAsync(streamingSessionId: String, titleId: String,
                                            contentId: String?, contentType: ContentType, consumptionIdProvider: ConsumptionIdProvider) {
        this.streamingSessionId = streamingSessionId
        this.titleId = titleId
        this.contentId = contentId
        this.isLive = ContentType.isLive(contentType)
        this.consumptionIdProvider = consumptionIdProvider
        produce()
    }

    /**
     * Only contentId is replaced, and the other cached fields stay as they are; a null rendition
     * clears contentId, so the event carries "".
     */
    fun reportTitleRendition(rendition: ReturnedTitleRendition?) {
        this.contentId = rendition?.contentId
        produce()
    }


    private fun getStreamType(): String? {
        // For example, true gives "Live", false gives "VOD", and null gives null.
        return isLive?.let { if (isLive == true) "Live" else "VOD" }
    }

    private fun getUserWatchSessionId(): String? {
        // When titleId is null, no ID is looked up and produce sends "".
        return titleId?.let { userWatchSessionIdManager.getOrCreate(it) }
    }

    override fun initialize() {
    }

    override fun terminate() {
    }

    /**
     * The event copies the builder's fields once, at construction, so later builder changes do not
     * affect an event that has already been built.
     */
    class DeviceFulfillmentMediaEvent(builder: Builder) : MediaEvent {
        val tenantId: String?
        val deviceId: String?
        val customer: DeviceFulfillmentCustomer?
        val content: DeviceFulfillmentContent?
        val metadata: Map<String, String>?

        init {
            tenantId = builder.mTenantId
            deviceId = builder.mDeviceId
            customer = builder.mCustomer
            content = builder.mContent
            metadata = builder.mMetadata
        }

        override fun getMediaEventType(): MediaEvent.MediaEventType {
            return MediaEvent.MediaEventType.DeviceFulfillment
        }

        /**
         * A field that is never set stays null in the built event.
         */
        class Builder {
            var mTenantId: String? = null
            var mDeviceId: String? = null
            var mCustomer: DeviceFulfillmentCustomer? = null
            var mContent: DeviceFulfillmentContent? = null
            var mMetadata: Map<String, String>? = null

            fun setTenantId(tenantId: String?) {
                mTenantId = tenantId
            }

            fun setDeviceId(deviceId: String?) {
                mDeviceId = deviceId
            }

            fun setCustomer(accountId: String, profileId: String?) {
                mCustomer = DeviceFulfillmentCustomer(accountId, profileId)
            }

            fun setContent(fulfillmentId: String, consumptionId: String, contentId: String, streamType: String) {
                mContent = DeviceFulfillmentContent(fulfillmentId, consumptionId, contentId, streamType)
            }

            fun setMetadata(metadata: Map<String, String>?) {
                mMetadata = metadata
            }

            fun build(): MediaEvent {
                return DeviceFulfillmentMediaEvent(this)
            }
        }

        class DeviceFulfillmentCustomer(val customerId: String, val profileId: String?)

        class DeviceFulfillmentContent(val fulfillmentId: String, val consumptionId: String, val contentId: String, val streamType: String)
    }
}
