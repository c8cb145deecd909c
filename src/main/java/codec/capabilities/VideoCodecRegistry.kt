/*
 * Builds the support record for one video MIME type from decoder reports. Only the profile numbers
 * are read from the list; the level comes solely from the resolver.
 */
package codec.capabilities

import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.valvovik.sye.syeClient.video.SyeVideoCodecSupport

/**
 * Builds the video capabilities handed to the native client.
 */
internal object VideoCodecRegistry {

    /**
     * The codec number is the client's (1 AVC, 2 HEVC), the profile the highest one any decoder
     * reports for the MIME type (0 when none), and the level the one [levelResolver] works out.
     */
    fun createCodecSupport(
        mimeType: String,
        profileLevels: List<MediaCodecInfo.CodecProfileLevel>,
        levelResolver: LevelResolver
    ): SyeVideoCodecSupport {
        val codec = if (mimeType == MediaFormat.MIMETYPE_VIDEO_HEVC) 2 else 1
        // For reported profiles 1, 2 and 8 this gives 8, and an empty list gives 0.
        val profile = profileLevels.maxOfOrNull { it.profile } ?: 0
        return SyeVideoCodecSupport(codec, profile, levelResolver.resolveLevel().value)
    }
}
