/*
 * Describes a video stream's codec type, size, frame rate and maximum dimensions, and turns them
 * into an Android MediaFormat for configuring a decoder. The maximum input buffer size is derived
 * once at construction from the maximum dimensions and MIME type. toMediaFormat then writes it,
 * and the optional maxima, only when they are positive. toString renders the same values for
 * logging.
 */
package app.media.format

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import java.nio.ByteBuffer

class VideoFormat(
    val mimeType: String,
    val width: Int,
    val height: Int,
    val frameRate: Float,
    val maxWidth: Int,
    val maxHeight: Int
) {

    /**
     * Computed once when the object is built, and 0 means no buffer size will be set. For HEVC,
     * 1920x1080 gives 1920*1080*3/8 = 777600 bytes. Any MIME type other than HEVC or AVC stays 0.
     */
    val maxInputSize: Int =
        if (0 >= maxWidth || 0 >= maxHeight) {
            // unknown stream resolution
            0
        } else {
            when (mimeType) {
                MediaFormat.MIMETYPE_VIDEO_HEVC -> {
                    maxWidth * maxHeight * 3 / (2 * 4)
                }
                MediaFormat.MIMETYPE_VIDEO_AVC -> {
                    // The check reads Build.MODEL and Build.MANUFACTURER case-insensitively, so
                    // the result depends on the device the code runs on, not on the stream.
                    val model = Build.MODEL
                    // devices on which max-input-size is left unset
                    val skipMaxInputSize = "BRAVIA 4K 2015".equals(model, ignoreCase = true) ||
                        ("Amazon".equals(Build.MANUFACTURER, ignoreCase = true) &&
                            ("KFSOWI".equals(model, ignoreCase = true) ||
                                // the AFTS match has no effect here
                                ("AFTS".equals(model, ignoreCase = true) && false)))
                    if (skipMaxInputSize) {
                        0
                    } else {
                        // Dimensions are rounded up to whole 16-pixel blocks before sizing. For
                        // 1920x1080 that gives 120 by 68 blocks, 120*68*256 = 2088960 pixels, and
                        // times 3/4 that is 1566720 bytes.
                        val width16 = (maxWidth + 16 - 1) / 16
                        val height16 = (maxHeight + 16 - 1) / 16
                        val macroblocks16 = width16 * height16 * 16 * 16
                        macroblocks16 * 3 / (2 * 2)
                    }
                }
                else -> 0
            }
        }

    val csd0: ByteBuffer
    val csd1: ByteBuffer

    /**
     * Both codec-specific-data buffers start with zero capacity, and nothing in this class fills
     * them.
     */
    init {
        csd0 = ByteBuffer.allocate(0) // allocate empty ByteBuffer
        csd1 = ByteBuffer.allocate(0) // allocate empty ByteBuffer
    }

    fun toMediaFormat(): MediaFormat {
        val mediaFormat = MediaFormat.createVideoFormat(
            mimeType,
            width,
            height
        )

        // Zero covers an unknown resolution, a skipped device or an unhandled MIME type. In each
        // case KEY_MAX_INPUT_SIZE is left unset, so the codec chooses its own.
        if (0 < maxInputSize) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize)
        }


        // Operating rate and frame rate both take frameRate. Adaptive playback is enabled so the
        // decoder can take resolution changes up to the max width and height written below.
        mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */)
        mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, frameRate) //video fps
        mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate) //video fps
        mediaFormat.setFeatureEnabled(
            MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback,
            false
        )
        mediaFormat.setFeatureEnabled(
            MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback,
            true
        )

        // Non-positive maxima are left out of the format rather than written as zero.
        if (0 < maxWidth) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, maxWidth)
        }
        if (0 < maxHeight) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, maxHeight)
        }

        return mediaFormat
    }

    override fun toString(): String {
        return buildString {
            append(" codec: ")
                .append("'${mimeType}'")
                .append("\n")
            append(" profile: ")
                .append("'null'")
                .append("\n")
            append(" level: ")
                .append("'null'")
                .append("\n")
            append(" w: ")
                .append("'$width'")
                .append("\n")
            append(" h: ")
                .append("'$height'")
                .append("\n")
            append(" fps: ")
                .append("'$frameRate'")
                .append("\n")
            append(" max w: ")
                .append("'$maxWidth'")
                .append("\n")
            append(" max h: ")
                .append("'$maxHeight'")
                .append("\n")
            append(" max input size: ")
                .append("'$maxInputSize'")
        }
    }

}
