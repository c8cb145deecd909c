/*
 * Checks that the AVC level the resolver reports follows the decoders in Robolectric's codec list.
 * Each step installs one AVC High-profile decoder at a given level, then asks a newly built
 * resolver and helper, which must read the list afresh.
 */
package codec.capabilities

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import app.model.codec.AvcLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The AVC level offered to the live client follows the sizes and frame rates the device decoder plays. */
@RunWith(RobolectricTestRunner::class)
class LevelResolverTest {
    @Test
    fun avcLevelFollowsDecoderSizesAndFrameRates() {
        // With no AVC decoder installed, the resolver must report level 3.1.
        assertEquals(AvcLevel.AVCLevel31, AvcLevelResolver(CapabilitiesHelper()).resolveLevel())

        addAvcDecoder(CodecProfileLevel.AVCLevel41)
        // One decoder at level 4.1 raises the result to exactly 4.1.
        assertEquals(AvcLevel.AVCLevel41, AvcLevelResolver(CapabilitiesHelper()).resolveLevel())

        addAvcDecoder(CodecProfileLevel.AVCLevel42)
        // Replacing it with a level 4.2 decoder gives 4.2, so the older entry does not linger.
        assertEquals(AvcLevel.AVCLevel42, AvcLevelResolver(CapabilitiesHelper()).resolveLevel())
    }

    /** Leaves one AVC decoder of [level] in the device's codec list (which caches its first read). */
    private fun addAvcDecoder(level: Int) {
        // Clears what was added before, so only the decoder added here stays listed.
        ShadowMediaCodecList.reset()
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        val profileLevel = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; this.level = level }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setProfileLevels(arrayOf(profileLevel))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ).build()
        )
    }
}
