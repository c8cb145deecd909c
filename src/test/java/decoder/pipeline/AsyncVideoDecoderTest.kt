/*
 * Feeds a decoder wired to a Robolectric fake codec one oversized and one fitting sample through a
 * single input buffer, and checks that both leave the queue.
 */
package decoder.pipeline

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import app.view.display.MutableResolution
import com.valvovik.sye.syeClient.video.SyeVideoSample
import com.valvovik.sye.syeClient.view.ISyeDisplaySettings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class AsyncVideoDecoderTest {
    /** A sample too large for the codec's input buffer is dropped, and that buffer then takes the next sample. */
    @Test
    fun droppedOversizedSampleFreesItsInputBuffer() {
        // CodecConfig gives 16-byte input and output buffers, so the 32-byte sample below does not
        // fit and the 8-byte one does.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(16, 16) { _, _ -> })
        val codec = MediaCodec.createDecoderByType("video/avc").apply {
            configure(MediaFormat.createVideoFormat("video/avc", 64, 64), null, null, 0)
            start()
        }
        val decoder = AsyncVideoDecoder(1, ISyeDisplaySettings.VideoGravity.ASPECT_FIT, Surface(SurfaceTexture(0)),
            MutableResolution(64, 64), false, false, object : AsyncVideoDecoder.EventListener2 {}, false)
        // The codec and the EXECUTING state are set directly instead of through the decoder's own
        // start-up.
        decoder.decoder = codec
        decoder.setState(AsyncVideoDecoder.DecoderState.EXECUTING)
        decoder.onInputBufferAvailable(codec, codec.dequeueInputBuffer(0))
        fun sample(size: Int) = SyeVideoSample(false, 1, 64, 64, 25, 1, true, 90_000, 1_000L, "",
            ByteArray(size), ByteArray(0), ByteArray(0), ByteArray(0), false, false)
        decoder.videoFrameQueue.addAll(listOf(sample(32), sample(8)))
        // Two decode steps run on the decoder's thread, and get waits for both. The first drops
        // the 32-byte sample; the second puts the 8-byte one into the same buffer.
        decoder.decodeThread.submit { repeat(2) { decoder.maybeDecodeVideoSample(1_000L) } }.get()
        assertTrue(decoder.videoFrameQueue.isEmpty())
    }
}
