package com.amazon.avod.media

import amazon.android.config.ConfigType

import com.amazon.avod.media.framework.config.MediaConfigBase

import java.util.Locale

/**
 * Map the external FourCC codes onto internal video stream types recognized
 * by the framework via configurable maps.
 */
object ExternalFourCCMapper {
    fun mapVideoCodecToStreamType(codecName: String): VideoStreamType? {
        val videoCodecs: Map<String, String> = mFourCCMapConfig.mVideoFourCCMap.value
        // Codec prefix before the first '.', lower-cased
        // e.g., avc1, hev1, hvc1
        val externalCodec = codecName.split(".")[0].lowercase(Locale.US)
        val internalCodec = videoCodecs[externalCodec]

        // Returns null when the prefix has no mapping; a mapped name that is not a VideoStreamType
        // constant makes valueOf throw IllegalArgumentException.
        return if (internalCodec != null) VideoStreamType.valueOf(internalCodec) else null
    }

    val mFourCCMapConfig: FourCCMapConfig = FourCCMapConfig

    object FourCCMapConfig : MediaConfigBase() {
        /**
         * Entries are split on ',' and key from value on ':', so "hvc1.1.6.L93" resolves through
         * hvc1 to H265.
         */
        val mVideoFourCCMap = newStringMapConfigValue("playback_videoFourCCMap", "avc1:H264,h264:H264,hev1:H265,hvc1:H265,dvhe:DVHE,av01:AV01", ",", ":", ConfigType.SERVER)
        val mAudioFourCCMap = newStringMapConfigValue("playback_audioFourCCMap", "mp4a.40.2:AACL,mp4a.40.5:AACH,mp4a.40.29:AACHV2,ec-3:DDP", ",", ":", ConfigType.SERVER)
    }
}
