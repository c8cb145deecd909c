/*
 * Holds one video sample's payload, parameter-set bytes, dimensions and timing. It turns the
 * integer codec code into a VideoCodec, and from that into an Android MIME type. The MIME type,
 * size and frame rate are then combined with caller-given maximum dimensions to build a
 * VideoFormat.
 */
package com.valvovik.sye.syeClient.video

import android.media.MediaFormat
import app.codec.type.VideoCodec
import app.media.format.VideoFormat

class SyeVideoSample(
    val isDiscontinuity: Boolean,
    val codec: Int,
    val width: Int,
    val height: Int,
    val framerateNum: Int,
    val framerateDen: Int,
    val isIDRFrame: Boolean,
    val timeScale: Int,
    val localTimeMicros: Long,
    val origin: String,
    val data: ByteArray,
    val vps: ByteArray,
    val sps: ByteArray,
    val pps: ByteArray,
    val decodeOnly: Boolean,
    val displayImmediately: Boolean
) {

    /**
     * Resolved once at construction: 0, 1 and 2 map to Undefined, AVC and HEVC, and any other code
     * makes the constructor throw.
     */
    val videoCodec: VideoCodec = when (codec) {
        0 -> VideoCodec.Undefined
        1 -> VideoCodec.AVC
        2 -> VideoCodec.HEVC
        else -> throw IllegalArgumentException("No VideoCodec with value $codec")
    }

    /**
     * Null only for Undefined, which makes requireNotNull in
     * createMediaFormatWithExpectedMaxResolution throw IllegalArgumentException for such samples.
     */
    internal val androidMimeType: String?
        get() {
            return when (videoCodec) {
                VideoCodec.Undefined -> null
                VideoCodec.AVC -> ANDROID_MIME_TYPE_H264
                VideoCodec.HEVC -> ANDROID_MIME_TYPE_HEVC
            }
        }

    // Frame rate falls back to 25 fps when the sample carries no usable rate
    internal fun createMediaFormatWithExpectedMaxResolution(maxWidth: Int, maxHeight: Int) = VideoFormat(
        requireNotNull(androidMimeType),
        width,
        height,
        if (framerateDen < 1) 25f else (1f * framerateNum / framerateDen).let { if (it < 1) 25f else it },
        maxWidth,
        maxHeight
    )

    internal companion object {
        const val ANDROID_MIME_TYPE_H264 = MediaFormat.MIMETYPE_VIDEO_AVC
        const val ANDROID_MIME_TYPE_HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC
    }
}
