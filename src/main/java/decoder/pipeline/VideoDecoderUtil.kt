/*
 * Gives codec-selection helpers over a freshly built MediaCodecList for each lookup.
 * getCodecCapabilities turns any lookup exception into null, so an unsupported MIME type reads as
 * absence.
 */
package decoder.pipeline

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import app.view.display.MutableResolution
import app.view.display.Resolution2
import app.media.format.VideoFormat
import app.listeners.Logger2
import app.logging.LogCategory.LogCategoryType

internal object VideoDecoderUtil {

    val logger = Logger2.configurer.createLogger(
        "VideoDecoderUtil",
        LogCategoryType.Video)

    enum class KeepCodecResult {
        KEEP_CODEC_RESULT_YES_WITHOUT_RECONFIGURATION,
        KEEP_CODEC_RESULT_YES_WITH_RECONFIGURATION,
        KEEP_CODEC_RESULT_NO
    }


    /**
     * A codec passes only if it is a decoder, lists the MIME type in any case, and supports the
     * width, height and frame rate together. Its name must also not end in ".secure" in any case,
     * so secure decoders are never chosen.
     */
    fun isFormatSupported(codecInfo: MediaCodecInfo, format: VideoFormat): Boolean {

        if (codecInfo.isEncoder)  return false

        val cc = getCodecCapabilities(codecInfo, format.mimeType) ?: return false

        val supportedMimeType = codecInfo.supportedTypes.any { it.equals(format.mimeType, ignoreCase = true) }
        if (!supportedMimeType) {
            return false
        }

        val supportedDimensions = cc.videoCapabilities.areSizeAndRateSupported(
                format.width, format.height, format.frameRate.toDouble())
        if (!supportedDimensions) {
            return false
        }

        return !codecInfo.name.endsWith(".secure", true)
    }

    fun hasHevcDecoder(): Boolean {
        // Only the listed MIME type is checked here; sizes and profiles are not.
        val allDecoders = getCodecList(false, false).codecInfos.filter { !it.isEncoder }

        for (mci in allDecoders) {

            // Check whether this decoder handles HEVC
            val supported = mci.supportedTypes.any{
                    mimeType ->  mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) }

            if (supported) return true
        }

        return false

    }

    /**
     * For each profile, keeps the entry with the highest level across all codecs. For example,
     * levels 256 then 1024 for one profile leave only the 1024 entry.
     */
    fun getProfileLevels(mimeType: String): List<MediaCodecInfo.CodecProfileLevel> {

        val mediaCodecInfoList = getCodecList(false, false).codecInfos

        val profileLevelMap = mutableMapOf<Int, MediaCodecInfo.CodecProfileLevel>()

        for ( mci in mediaCodecInfoList) {
            val profileLevels: List<MediaCodecInfo.CodecProfileLevel> =
                getCodecCapabilities(mci, mimeType)?.profileLevels?.toList() ?: listOf()

            profileLevels.forEach {
                if ( !profileLevelMap.containsKey(it.profile)) profileLevelMap[it.profile] = it
                if ( it.level > profileLevelMap[it.profile]!!.level ) profileLevelMap[it.profile] = it
            }
        }

        return profileLevelMap.values.toList()
    }

    /**
     * Takes the largest supported width, then the largest height at that width. The fallback
     * dimensions apply only when mimeType is null.
     */
    fun resolveFrameSize(mimeType: String?, fallbackWidth: Int, fallbackHeight:Int): Resolution2 {
        val size = MutableResolution()
        when {
            mimeType != null -> {
                val videoCapabilities = getVideoCapabilities(mimeType)
                if (videoCapabilities != null) {
                    val width = videoCapabilities.supportedWidths.upper
                    val height = videoCapabilities.getSupportedHeightsFor(width).upper
                    synchronized(size) {
                        size.width = width
                        size.height = height
                    }
                }
            }
            else -> {
                synchronized(size) {
                    size.width = fallbackWidth
                    size.height = fallbackHeight
                }
            }
        }
        return size
    }

    /**
     * getCapabilitiesForType throws for an unsupported type; that exception, like any other,
     * yields null.
     */
    fun getCodecCapabilities(codecInfo: MediaCodecInfo, mimeType: String): MediaCodecInfo.CodecCapabilities? {
        var cc: MediaCodecInfo.CodecCapabilities? = null
        try {
            cc = codecInfo.getCapabilitiesForType(mimeType)
        } catch (ignored: Exception) {
        }
        return cc
    }

    /**
     * Either flag being true selects ALL_CODECS. Every caller shown passes false for both.
     */
    fun getCodecList (includes: Boolean, excludes: Boolean) : MediaCodecList {

        val kind = if (!includes && !excludes) MediaCodecList.REGULAR_CODECS else MediaCodecList.ALL_CODECS

        return MediaCodecList(kind)
    }

    /**
     * Returns the capabilities of the first codec in list order, encoder or decoder, that has
     * video capabilities for the type.
     */
    fun getVideoCapabilities(mimeType: String): MediaCodecInfo.VideoCapabilities? =
        getCodecList(false, false).codecInfos.firstNotNullOfOrNull {
                getCodecCapabilities(it, mimeType)?.takeIf { it.videoCapabilities != null }?.videoCapabilities
        }

}
