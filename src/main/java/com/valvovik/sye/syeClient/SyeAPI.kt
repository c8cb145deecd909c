/*
 * Serves as the process-wide entry point to the native player SDK. setup runs once: it loads the
 * native library, records device details, installs a cookie handler, builds or reuses the caption
 * glyph measurements, initialises the native layer, reports the video codecs the device can
 * decode, creates the player registry and registers lifecycle callbacks. Nearly every other call
 * checks assertInitialized first and throws NotInitializedException before setup has finished.
 * createPlayer builds a SyePlayer and records it under its activity, so PlayerLifecycleCallbacks
 * can pause, resume and tear it down. It also attaches a teardown listener that drops the player
 * from the registry again.
 */
package com.valvovik.sye.syeClient

import codec.capabilities.VideoCodecRegistry
import app.captions.json.MeasurementGlyphs
import app.device.DeviceInfo
import app.listeners.Logger2
import codec.capabilities.AvcLevelResolver
import codec.capabilities.CapabilitiesHelper
import codec.capabilities.HevcLevelResolver
import com.valvovik.sye.syeClient.internal.NativeSyeAPI
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.timeshift.ISyeThumbnailPreferences
import com.valvovik.sye.syeClient.upstream.DefaultHttpClient
import com.valvovik.sye.syeClient.video.ISyeVideoLimitations
import com.valvovik.sye.syeClient.video.SyeVideoCodecSupport
import decoder.pipeline.VideoDecoderUtil
import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.text.TextPaint
import androidx.annotation.Keep
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Collections
import java.util.WeakHashMap

/**
 * Top level static class used for obtaining instances of [ISyePlayer]
 */
class SyeAPI {
    @Keep
    companion object {
        /**
         * This flag becomes true only as the last step of setup, and every guarded call checks it.
         */
        private var initialized: Boolean = false
        internal val logger: Logger2 = Logger2.configurer.getInstance()
        private var TAG = "SyeAPI"

        /**
         * Obtain the SDK version.
         * @return The SDK version.
         */
        @JvmStatic
        fun getSDKVersion(): String {
            assertInitialized()
            return sdkVersion
        }

        internal fun getBazingaBuildTag(): String {
            assertInitialized()
            return NativeSyeAPI.loadBuildTag()
        }

        internal fun getGitVersion(): String {
            assertInitialized()
            return NativeSyeAPI.loadGitVersion()
        }

        /**
         * This value stays "undefined" until setup runs. getSDKVersion cannot return it, because
         * assertInitialized throws first.
         */
        private var sdkVersion: String = "undefined"
        private lateinit var audioManager: AudioManager
        private lateinit var deviceInfo: DeviceInfo

        internal fun getDeviceInfo(): DeviceInfo {
            assertInitialized()
            return deviceInfo
        }

        /**
         * The value is read through getDeviceInfo, so reading it before setup throws
         * NotInitializedException.
         */
        internal val osVersionInt: Int
            get() = getDeviceInfo().sdkVersion

        @JvmStatic
        @Synchronized
        fun setVideoLimitations(syeVideoLimitations: ISyeVideoLimitations) {
            assertInitialized()
            NativeSyeAPI.setVideoLimitations(syeVideoLimitations)
        }

        interface PlayerAssociation {
            fun getPlayers(activity: Activity): Collection<ISyePlayer>
            fun removePlayer(activity: Activity, syePlayer: ISyePlayer)
            fun addPlayer(activity: Activity, syePlayer: ISyePlayer)
        }

        /**
         * Players are keyed weakly by Activity, so an activity's entry disappears once the
         * activity is garbage-collected. Each activity's players are kept in a HashSet, so adding
         * the same player twice keeps one entry. All three methods lock this instance.
         */
        class WeakPlayerAssociation : PlayerAssociation {
            private val activityPlayers = WeakHashMap<Activity, MutableCollection<ISyePlayer>>()

            /**
             * The result is a read-only view of the stored set, not a copy, so later additions and
             * removals show through it. An unknown activity yields an empty list.
             */
            @Synchronized
            override fun getPlayers(activity: Activity) = Collections.unmodifiableCollection(activityPlayers[activity] ?: emptyList())

            @Synchronized
            override fun removePlayer(activity: Activity, syePlayer: ISyePlayer) {
                // Nothing happens for an unknown activity. Removing the last player leaves an
                // empty set in the map.
                activityPlayers[activity]?.remove(syePlayer)
            }

            @Synchronized
            override fun addPlayer(activity: Activity, syePlayer: ISyePlayer) {
                // The set for an activity is created the first time a player is added to it.
                var players = activityPlayers[activity]
                if (players == null) {
                    players = HashSet()
                    activityPlayers[activity] = players
                }
                players.add(syePlayer)
            }
        }

        /**
         * The registry is assigned in setup. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var playerAssociation: PlayerAssociation

        @JvmStatic
        @Synchronized
        fun setup(appContext: Context, syeAPIConfig: SyeAPIConfig) {
            // A repeated call only logs a warning. Its context and config are ignored.
            if (initialized) {
                logger.warn(TAG, "SyeAPI already initialized")
                return
            }
            // The native library must be loaded before any NativeSyeAPI call below.
            System.loadLibrary("syendk")
            sdkVersion = "2.1.26"
            deviceInfo = DeviceInfo(appContext)

            // This replaces the JVM-wide default cookie handler with an in-memory store. That
            // store accepts cookies only from the server that sent them.
            CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER))

            // The caption glyph measurements are computed once and then reused
            val cachedMeasurements = TextMeasurer.cachedMeasurements
            // An empty cached string is treated the same as no cache, so the measurements are
            // computed again.
            var captionMeasurementString = if (cachedMeasurements.isNullOrEmpty()) null else cachedMeasurements
            if (captionMeasurementString == null) {
                // Text is measured at 64 px with anti-aliasing and subpixel positioning. The
                // result is nine measurements joined with commas, eight separators in all, in the
                // fixed order FIRST through NINTH.
                val paint = TextPaint()
                paint.isAntiAlias = true
                paint.isSubpixelText = true
                paint.textSize = 64f
                captionMeasurementString = StringBuilder().apply {
                    append(TextMeasurer.measure(paint, MeasurementGlyphs.FIRST))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.SECOND))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.THIRD))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.FOURTH))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.FIFTH))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.SIXTH))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.SEVENTH))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.EIGHTH))
                    append(",").append(TextMeasurer.measure(paint, MeasurementGlyphs.NINTH))
                }.toString()
                // The built string is stored in TextMeasurer, so the next read of
                // cachedMeasurements finds it instead of measuring again.
                TextMeasurer.cachedMeasurements = captionMeasurementString
            }

            // The native layer receives the device identity, the SDK version, an HTTP client and
            // the caption measurements in one call.
            NativeSyeAPI.initialize(deviceInfo.deviceId, deviceInfo.manufacturer, deviceInfo.model,
                    deviceInfo.sdkVersionName, sdkVersion, DefaultHttpClient(), captionMeasurementString)

            // AVC support is always reported. HEVC is reported only when the device has an HEVC
            // decoder, so the list holds one or two entries.
            val codecSupport = ArrayList<SyeVideoCodecSupport>()
            val capabilitiesHelper = CapabilitiesHelper()
            val decoderUtil = VideoDecoderUtil
            codecSupport.add(VideoCodecRegistry.createCodecSupport("video/avc", decoderUtil.getProfileLevels("video/avc"), AvcLevelResolver(capabilitiesHelper)))
            if (decoderUtil.hasHevcDecoder()) {
                codecSupport.add(VideoCodecRegistry.createCodecSupport("video/hevc", decoderUtil.getProfileLevels("video/hevc"), HevcLevelResolver(capabilitiesHelper)))
            }
            codecSupport.forEach {
                it.codec
                it.profile
                it.level
            }

            NativeSyeAPI.setVideoCapabilities(codecSupport.toTypedArray())

            audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The registry is assigned before the lifecycle callbacks are registered, so the
            // callbacks never read it unset. The appContext cast below throws ClassCastException
            // when the context is not an Application.
            playerAssociation = WeakPlayerAssociation()


            (appContext as Application).registerActivityLifecycleCallbacks(PlayerLifecycleCallbacks())
            // The flag is set last. If any earlier step throws, it stays false, so guarded calls
            // keep throwing and a later setup call runs every step again.
            initialized = true
        }

        /**
         * Obtain current local time in microseconds.
         */
        @JvmStatic
        fun getSyncTimeMicros(): Long = NativeSyeAPI.getLocalTimeMicros()

        /**
         * Creates a [ISyePlayer] that holds an embedded transport stream player instance.
         *
         * @param syeSystem The [SyeSystem] to be used for contextualizing the stream.
         * @param config The configuration parameters to use for the player.
         * @param activity The current activity.
         * @param errorListener A callback used for reporting fatal errors.
         * @return A new player instance.
         */
        @JvmStatic
        @Synchronized
        fun createPlayer(syeSystem: SyeSystem, config: SyePlayerConfig, activity: Activity, errorListener: IErrorListener): ISyePlayer {
            assertInitialized()

            // The teardown listener is attached before the player is registered. When the listener
            // fires, it removes this same activity and player pair from the registry.
            return SyePlayer(syeSystem, config, errorListener, activity)
                    .apply { multicastListener.teardownListeners.add(PlayerTeardownListener(activity, this)) }
                    .also { playerAssociation.addPlayer(activity, it) }
        }

        private fun assertInitialized() {
            if (!initialized) {
                throw NotInitializedException("SyeAPI was not initialized!")
            }
        }

        /**
         * Reading and writing both require setup and share the companion lock. The value lives in
         * the native layer, not in a Kotlin field.
         */
        @JvmStatic
        var thumbnailPreferences: ISyeThumbnailPreferences
            @Synchronized get() {
                assertInitialized()
                return NativeSyeAPI.getThumbnailPreferences()
            }

            @Synchronized set(value) {
                assertInitialized()
                NativeSyeAPI.setThumbnailPreferences(value)
            }

    }
}
