/*
 * Wraps an optional VideoCapabilities set by the caller; until it is set, no size is supported and
 * every frame-rate range is 0 to 0.
 */
package codec.capabilities

import android.media.MediaCodecInfo
import android.util.Range

internal class CapabilitiesHelper {

    var videoCapabilities: MediaCodecInfo.VideoCapabilities? = null

    fun getFrameRateRange(width: Int, height: Int): Range<Double> {
        return videoCapabilities?.getSupportedFrameRatesFor(width, height)
            ?: Range.create(0.0, 0.0)
    }

    fun isSizeSupported(width: Int, height: Int): Boolean {
        return videoCapabilities?.isSizeSupported(width, height) ?: false
    }
}
