/*
 * Creates a MediaCodec decoder for a VideoFormat. It first keeps only the device's regular codecs
 * that pass VideoDecoderUtil.isFormatSupported, then tries each eligible name in list order until
 * one is created. Factory2 holds this logic and is reached through the shared companion instance,
 * which also holds the tag and logger. The codec it returns has only been created, not configured
 * or started.
 */
package codec.decoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import decoder.pipeline.VideoDecoderUtil
import app.media.format.VideoFormat
import app.exceptions.AudioException
import app.listeners.Logger2
import app.logging.LogCategory.LogCategoryType
import java.io.IOException

class VideoDecoderFactory {

    class Factory2 {

        fun createDecoder(format: VideoFormat): MediaCodec {
            logger.debug(TAG,
                "createDecoder: Attempting to create decoder for format:"
                        + '\n' + format)
            // With both flags false, getCodecList uses MediaCodecList.REGULAR_CODECS.
            val allCodecs = VideoDecoderUtil.getCodecList(false, false).codecInfos
            // List of decoders on the device that support this stream
            val supportedCodecs = ArrayList<MediaCodecInfo>()
            allCodecs
                .forEach { mci: MediaCodecInfo ->
                    if (VideoDecoderUtil.isFormatSupported(mci, format)) {
                        supportedCodecs.add(mci)
                    }
                }
            val names = ArrayList<String>(supportedCodecs.size)
            supportedCodecs
                .forEach { mci: MediaCodecInfo -> names.add(mci.name) }
            logger.debug(
                TAG,
                "Found " + names.size
                    .toString() + " eligible decoders: '" + names.joinToString() + '\''.toString()
            )
            // When no codec is eligible, this raises IllegalArgumentException. This is a separate
            // failure from the case where eligible decoders exist but none can be created.
            if (names.isEmpty()) {
                throw IllegalArgumentException("No decoder on device supports format: $format")
            }
            var mediaCodec: MediaCodec? = null
            // Each exception caught below is logged and the loop moves on to the next name. For
            // example, if the names are A and B and creating A throws IOException, B is returned.
            for (name in names) {
                try {
                    logger.debug(TAG, "createDecoder: Attempting to create decoder $name")

                    mediaCodec = MediaCodec.createByCodecName(name)

                    val codecInfo = mediaCodec.codecInfo
                    val decoderCapabilities =
                        VideoDecoderUtil.getCodecCapabilities(codecInfo, format.mimeType)
                    // Description of the created decoder; it is built but not logged
                    "createDecoder: Successfully created decoder:" + '\n' +
                            " name: '" + name + "'" + '\n' +
                            " secure: '" + mediaCodec.codecInfo.name.endsWith(".secure", true) + "'" + '\n' +
                            " supports adaptive playback: '" + decoderCapabilities?.isFeatureSupported(
                        MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback
                    ) + "'" + '\n' +
                            " max w: '" + decoderCapabilities?.videoCapabilities?.supportedWidths?.upper?.toInt() + "'" + '\n' +
                            " max h: '" + decoderCapabilities?.videoCapabilities?.supportedHeights?.upper?.toInt() + "'" + '\n' +
                            " max bitrate: " + "'" + decoderCapabilities?.videoCapabilities?.bitrateRange?.upper?.toInt() + "'" + '\n'

                    // The caller must configure and start this codec, and owns it from here on.
                    return mediaCodec

                } catch (e: IOException) {
                    logger.error(TAG,
                        "createNewDecoder: codec cannot be created: " + e.message.toString())
                } catch (e: IllegalArgumentException) {
                    logger.error(TAG,
                        "createNewDecoder: invalid codec name:" + e.message.toString())
                } catch (e: NullPointerException) {
                    logger.error(TAG,
                        "createNewDecoder: null codec name: " + e.message.toString())
                }
            }
            // Reached only after every eligible name failed with one of the three caught exception
            // types; any other exception leaves the loop instead.
            throw AudioException("Unable to create decoder")
        }
    }

    companion object {

        val factory = Factory2()

        private const val TAG = "VideoCodecFactory"

        private val logger : Logger2 = Logger2.configurer.createLogger(
            TAG,
            LogCategoryType.Video)
    }
}
