/*
 * Runnable that passes one decoded buffer's timestamp and size to the owner's renderer. It checks
 * the owner's state and current decoder when it runs, so a task built for a stopped or replaced
 * decoder renders nothing.
 */
package decoder.pipeline

import android.media.MediaCodec
import decoder.pipeline.AsyncVideoDecoder.DecoderState

internal class FrameRenderTask(
    private val owner: AsyncVideoDecoder,
    private val codec: MediaCodec, private val timestampUs: Long,
    private val bufferSize: Long
) : Runnable {

    override fun run() {
        if (owner.state != DecoderState.EXECUTING) {
            owner.logger.debug(owner.logTag, "Received available output buffer in state: " + owner.state.name)
            return
        }
        if (codec != owner.decoder) {
            owner.logger.debug(owner.logTag, "Received available output buffer from old decoder")
            return
        }
        owner.renderer.render(timestampUs, bufferSize)
    }
}
