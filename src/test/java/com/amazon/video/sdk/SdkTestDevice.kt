/*
 * Helpers that prepare a Robolectric device for the player SDK and pump its main looper.
 * prepareDevice registers decoders and disk space, and prepareSdkDevice adds a saved start-up
 * config on top of that. startSdk runs both, then loads the SDK and waits on its future with
 * idleMainLooperUntil. The tests here call prepareSdkDevice or startSdk before touching SDK
 * singletons.
 */
package com.amazon.video.sdk

import amazon.android.config.ConfigRegistry
import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import com.amazon.avod.config.internal.PlayerAppStartupConfigPersistence
import com.amazon.avod.config.internal.PlayerAppStartupConfigResponse
import com.fasterxml.jackson.core.JsonFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs

/**
 * The device's hardware as the app finds it: an AAC and an AVC decoder are listed (Robolectric lists
 * none, and the SDK then finds no renderer scheme), and its disk has free space (Robolectric reports
 * none, and the event stores then drop every event).
 */
fun prepareDevice(context: Context) {
    listOf(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).forEach { format ->
        val video = format.getString(MediaFormat.KEY_MIME)!!.startsWith("video")
        // Each decoder is named after its MIME type, for example decoder.video/avc for the AVC
        // format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder." + format.getString(MediaFormat.KEY_MIME))
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setColorFormats(if (video) intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible) else null).build()).build())
    }
    // Registers stats for the app's data directory: 1,000,000 blocks in total, 500,000 free and
    // 500,000 available.
    ShadowStatFs.registerStats(context.dataDir, 1_000_000, 500_000, 500_000)
}

/**
 * The device as the SDK finds it on a start after an earlier one: its hardware as [prepareDevice]
 * readies it, and the start-up config fetched before is saved (the media system waits for one; the
 * SDK's service host does not resolve here).
 */
fun prepareSdkDevice(context: Context) {
    prepareDevice(context)
    ConfigRegistry.SingletonHolder.sInstance.mAppContext = context
    // An empty customer config and device config, read by the same Parser a fetched response goes
    // through; nextToken first positions the parser on the opening object.
    val config = JsonFactory().createParser("{\"customerConfig\":{},\"deviceConfig\":{}}").apply { nextToken() }
    PlayerAppStartupConfigPersistence().saveConfig(PlayerAppStartupConfigResponse.Parser().parse(config))
}

/** Runs the main looper, which parts of the SDK's start-up and playback post to, until [done] holds or a minute passes. */
fun idleMainLooperUntil(done: () -> Boolean) {
    // The limit is wall-clock time rather than a loop count; on timeout the loop simply returns
    // without throwing, and the caller's next step decides what happens.
    val deadline = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives background threads time to make progress and post more work
        // between idles.
        Thread.sleep(20)
    }
}

/** The SDK as the player loader starts it, on the device [prepareSdkDevice] readies. */
fun startSdk(context: Context): PlayerSdk {
    prepareSdkDevice(context)
    val future = PlayerLoader.getSDK(PlayerSdkConfigData(context, AuthContext { emptyMap() }, "route", "device-id"))
    idleMainLooperUntil { future.isDone }
    // Once isDone holds, get() returns at once; if the wait timed out instead, get() blocks until
    // the future completes.
    return future.get() as PlayerSdk
}
