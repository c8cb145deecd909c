/*
 * Probes the device's AVC decoder for 1080p and 2160p support and their frame rates, and maps the
 * result to one of five levels.
 */
package codec.capabilities

import android.media.MediaFormat
import app.model.codec.AvcLevel
import decoder.pipeline.VideoDecoderUtil

/**
 * Resolves the AVC level from the sizes and frame rates supported by the device's AVC decoder.
 */
internal class AvcLevelResolver(private val helper: CapabilitiesHelper) : LevelResolver {

    override fun resolveLevel(): AvcLevel {
        // Must run first: the size and frame-rate queries below read the capabilities stored in
        // the helper here.
        helper.videoCapabilities = VideoDecoderUtil.getVideoCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC)

        // As for HEVC, the first unsupported size fixes the level and the frame rate at the
        // largest supported size picks the sub-level.
        if (!helper.isSizeSupported(width = 1920, height = 1080)) return AvcLevel.AVCLevel31

        if (!helper.isSizeSupported(width = 3840, height = 2160)) {
            // For example, with 1080p supported, 2160p not supported and a top rate of 30 at
            // 1080p, the result is 4.1; a top rate of 60 or more gives 4.2.
            return if (helper.getFrameRateRange(width = 1920, height = 1080).upper < 60) AvcLevel.AVCLevel41
            else AvcLevel.AVCLevel42
        }
        return if (helper.getFrameRateRange(width = 3840, height = 2160).upper < 60) AvcLevel.AVCLevel51
        else AvcLevel.AVCLevel52
    }
}
