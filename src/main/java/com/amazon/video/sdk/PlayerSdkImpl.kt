/*
 * Builds the Player SDK's features from one PlayerSdkConfig. Each getter goes through getFeature,
 * which finds a factory lambda in featureCallableFunctionMap and calls it with an untyped config
 * that the lambda type-checks first. The local content manager is created once, under the instance
 * lock, and then reused. Player getters build a new PlayerImpl on every call. getVersion reads the
 * SDK version from an APK asset and caches it.
 */
package com.amazon.video.sdk

import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent
import com.amazon.avod.media.MediaSystem
import com.amazon.avod.util.DLog
import com.amazon.avod.util.DataUnit
import com.amazon.video.sdk.content.LocalContentManager
import com.amazon.video.sdk.content.LocalContentManagerConfig
import com.amazon.video.sdk.content.LocalContentManagerImpl
import com.amazon.video.sdk.download.DownloadFeatureConfig
import com.amazon.video.sdk.download.DownloadFeatureImpl
import com.amazon.video.sdk.player.Player
import com.amazon.video.sdk.player.PlayerConfig
import com.amazon.video.sdk.player.PlayerImpl
import com.amazon.video.sdk.sonar.SonarFeatureConfig
import com.amazon.video.sdk.sonar.SonarFeatureImpl
import com.google.common.io.CharStreams
import com.google.common.io.Closeables
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlin.NotImplementedError

/**
 * An implementation of the [PlayerSdk] which is a manager of all features under Player sdk.
 * @param sdkConfig The config of the Player Sdk.
 */
internal class PlayerSdkImpl(private val sdkConfig: PlayerSdkConfig) : PlayerSdk {

    /**
     * Null until the first getLocalContentManagerFeature call, then holds the one instance that
     * call created, guarded by this object's lock.
     */
    private var currentLocalContentManagerFeature: LocalContentManager? = null

    private val RELEASE_NUMBER_FILE = "release_number"
    private val UTF_8_CHARSET = Charset.forName("UTF8")
    /**
     * Sentinel meaning the version has not been read successfully; getVersion retries the asset
     * read while the cached value still equals it.
     */
    private val UNKNOWN_PLAYER_SDK_VERSION_ID = "unknown"

    // Pull from the release_number file in the assets of the APK
    private var playerSdkVersionId = UNKNOWN_PLAYER_SDK_VERSION_ID

    /**
     * A config of any other type, including null, is rejected with IllegalArgumentException before
     * anything is constructed.
     */
    private val playerFeatureFunction = { configObj: Any? ->
        if (configObj !is PlayerConfig) {
            throw IllegalArgumentException("$configObj is wrong type for Player feature")
        }
        PlayerImpl(sdkConfig, configObj, localContentManagerFeature)
    }

    /**
     * Blocks uninterruptibly until MediaSystem has finished initializing, because the playback
     * client config comes from its component. It then sets the max cache size from
     * allocationBytes, converted to kilobytes and truncated to a Long, before building the manager
     * on that MediaSystem's video cache manager.
     */
    private val localContentFeatureFunction = { configObj: Any? ->
        if (configObj !is LocalContentManagerConfig) {
            throw IllegalArgumentException(
                "$configObj is wrong type for LocalContentManager feature"
            )
        }
        val mediaSystem = MediaSystem.Holder.sInstance
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
        val playbackClientConfig =
            (mediaSystem.mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent)
                .providePlaybackClientsConfigProvider
                .get()
        playbackClientConfig.mMaxCacheSizeInKb =
            DataUnit.BYTES.toKiloBytes(configObj.allocationBytes.toFloat()).toLong()
        LocalContentManagerImpl(sdkConfig, configObj, MediaSystem.Holder.sInstance.videoCacheManager)
    }

    private val downloadFeatureFunction = { configObj: Any? ->
        if (configObj !is DownloadFeatureConfig) {
            throw IllegalArgumentException("$configObj is wrong type for Download feature")
        }
        DownloadFeatureImpl(configObj, sdkConfig.context)
    }

    private val sonarFeatureFunction = { configObj: Any? ->
        if (configObj !is SonarFeatureConfig) {
            throw IllegalArgumentException("$configObj is wrong type for Sonar feature")
        }
        SonarFeatureImpl(configObj)
    }

    /**
     * Its keys are exactly the four features getFeature routes here, so getValue cannot miss for
     * them.
     */
    private val featureCallableFunctionMap = mapOf(
        PlayerSdkFeature.Player to playerFeatureFunction,
        PlayerSdkFeature.LocalContentManager to localContentFeatureFunction,
        PlayerSdkFeature.Download to downloadFeatureFunction,
        PlayerSdkFeature.Sonar to sonarFeatureFunction,
    )

    /**
     * @param feature    The desired feature object for which caller wants to initialize with.
     * @param configObj  Feature specific config, which will be used during instantiation.
     *
     * @return           An instance of the desired version of [Feature]
     */
    fun getFeature(feature: PlayerSdkFeature, configObj: Any?): Feature {
        // Features outside the four listed branches fail with NotImplementedError and never reach
        // the map lookup.
        when (feature) {
            PlayerSdkFeature.Player,
            PlayerSdkFeature.LocalContentManager,
            PlayerSdkFeature.Download,
            PlayerSdkFeature.Sonar -> {
                return featureCallableFunctionMap.getValue(feature)(configObj)
            }
            else -> {
                throw NotImplementedError("$feature is not implemented")
            }
        }
    }

    /**
     * Shares the instance lock with getLocalContentManagerFeature; the cast holds because the
     * Player factory returns PlayerImpl.
     */
    @Synchronized
    override fun getPlayerFeature(config: PlayerConfig): Player {
        DLog.logf("PlayerSDK.getPlayerFeature(%s)", config)
        return getFeature(PlayerSdkFeature.Player, config) as PlayerImpl
    }

    override fun getLocalContentManagerFeature(): LocalContentManager {
        synchronized(this) {
            DLog.logf("PlayerSDK.getLocalContentManagerFeature()")
            // Because creation happens under the lock, concurrent first callers get the same
            // instance. The config always comes from sdkConfig, so a mistyped value there surfaces
            // as IllegalArgumentException on first use.
            if (currentLocalContentManagerFeature == null) {
                currentLocalContentManagerFeature = getFeature(
                    PlayerSdkFeature.LocalContentManager,
                    sdkConfig.localContentManagerConfig
                ) as LocalContentManager
            }
            return currentLocalContentManagerFeature!!
        }
    }

    override fun getSdkConfig(): PlayerSdkConfig {
        return sdkConfig
    }

    fun getVersion(): String {
        // After a failed read the value stays unknown, so the next call tries the asset again.
        if (playerSdkVersionId == UNKNOWN_PLAYER_SDK_VERSION_ID) {
            val asset = sdkConfig.context.assets
            var inputStreamReader: InputStreamReader? = null
            try {
                inputStreamReader = InputStreamReader(
                    asset.open(RELEASE_NUMBER_FILE),
                    UTF_8_CHARSET
                )
                playerSdkVersionId = CharStreams.toString(inputStreamReader)
            } catch (ioe: IOException) {
                DLog.errorf("Failed to read the version id from assets: %s", ioe)
            } finally {
                // Also runs when opening the asset threw, in which case the reader is still null.
                Closeables.closeQuietly(inputStreamReader)
            }
        }

        return playerSdkVersionId
    }
}
