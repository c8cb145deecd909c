/*
 * Common view of AVC and HEVC levels through their numeric value.
 */
package app.model.codec

/**
 * A codec level with its [android.media.MediaCodecInfo.CodecProfileLevel] number.
 */
interface CodecLevel {
    val value: Int
}
