/*
 * Picks an HEVC level by checking sizes from smallest to largest: 1280x720, 1920x1080, 3840x2160,
 * 7680x4320. The first size the device cannot decode decides the level, and the top frame rate at
 * the largest supported size picks the sub-level.
 */
package codec.capabilities

import android.media.MediaFormat
import decoder.pipeline.VideoDecoderUtil
import app.model.codec.HevcLevel

/**
 * Resolves the HEVC main tier level from the sizes and frame rates
 * supported by the device's HEVC decoder.
 * */
internal class HevcLevelResolver (private val helper: CapabilitiesHelper): LevelResolver {

    override fun resolveLevel(): HevcLevel {

        // This must be set before any query. If no codec has HEVC video capabilities, the helper
        // rejects every size, so the result is Level3.
        this.helper.videoCapabilities = VideoDecoderUtil.getVideoCapabilities(MediaFormat.MIMETYPE_VIDEO_HEVC)

        if (!helper.isSizeSupported(  width = 1280,  height = 720) ) return HevcLevel.HEVCMainTierLevel3

        if (!helper.isSizeSupported(  width = 1920,  height = 1080)) return HevcLevel.HEVCMainTierLevel31

        // For example, if 1080p is supported but 2160p is not, a top 1080p rate of 60 gives
        // Level41 and 30 gives Level4.
        if (!helper.isSizeSupported(  width = 3840,  height = 2160)) {
            val maxFR = helper.getFrameRateRange(  width = 1920,  height = 1080).upper
            return if (maxFR < 60) HevcLevel.HEVCMainTierLevel4
            else HevcLevel.HEVCMainTierLevel41
        }

        if (!helper.isSizeSupported(  width = 7680,  height = 4320)) {
            val maxFR = helper.getFrameRateRange(  width = 3840,  height = 2160).upper
            return if (maxFR < 60) HevcLevel.HEVCMainTierLevel5
            else if (maxFR < 120) HevcLevel.HEVCMainTierLevel51
            else HevcLevel.HEVCMainTierLevel52
        }

        // Reached only when 8K is supported; for example, a top 8K rate of 120 gives Level62.
        val maxFR = helper.getFrameRateRange(  width = 7680, height = 4320).upper
        return if (maxFR < 60) HevcLevel.HEVCMainTierLevel6
        else if (maxFR < 120) HevcLevel.HEVCMainTierLevel61
        else HevcLevel.HEVCMainTierLevel62
    }
}
