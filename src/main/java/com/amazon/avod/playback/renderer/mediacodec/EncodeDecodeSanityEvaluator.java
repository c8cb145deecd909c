/*
 * Runs a buffer-to-buffer round trip through the device's encoder and decoder for a mime type. One
 * loop feeds grey frames and then an end-of-stream buffer to the encoder, moves each encoded
 * buffer into the decoder, and counts the non-empty buffers the decoder returns. The decoder is
 * configured only when the encoder emits its codec config buffer, so it can't run before that.
 * Both codecs are released on every path, and every failure surfaces as a PlaybackException.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Checks that the device's codecs for a mime type really work: a few plain frames are encoded
 * from buffers, the stream is decoded again into buffers, and every frame must come back.
 */
public class EncodeDecodeSanityEvaluator {
    private static final int NUM_FRAMES = 10;
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 2_000_000;
    private static final long TIMEOUT_US = 10_000;
    /**
     * Bounds the feed and drain loop, so a codec that stops answering fails the check.
     */
    private static final int MAX_LOOPS = 1000;

    /**
     * @return whether the check can run for the mime type (AVC and HEVC).
     */
    public static boolean isMimeTypeSupported(@Nonnull final String mimeType) {
        return MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType) || MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType);
    }

    /**
     * Encodes {@link #NUM_FRAMES} frames (1280x720 when HD support is required, else 320x240) and
     * decodes them again.
     *
     * @throws PlaybackException when a codec can't be made, fails, or fewer frames come back
     */
    public void testEncodeDecodeVideoFromBufferToBuffer(@Nonnull final String mimeType,
            final boolean requiresHdSupport) throws PlaybackException {
        Preconditions.checkNotNull(mimeType, "mimeType");
        final int width = requiresHdSupport ? 1280 : 320;
        final int height = requiresHdSupport ? 720 : 240;
        MediaCodec encoder = null;
        MediaCodec decoder = null;
        try {
            final MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(mimeType);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            decoder = MediaCodec.createDecoderByType(mimeType);

            // YUV420 semi-planar: a full-size luma plane then interleaved chroma at a quarter
            // size, so 1.5 bytes per pixel; 320x240 gives 76800 + 38400 = 115200 bytes.
            final byte[] frame = new byte[width * height * 3 / 2];
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int framesIn = 0;
            int framesOut = 0;
            boolean isDecoderStarted = false;
            // Stops once all frames are decoded or after MAX_LOOPS passes, whichever comes first;
            // a stalled codec thus ends the loop rather than hanging it.
            for (int loop = 0; loop < MAX_LOOPS && framesOut < NUM_FRAMES; loop++) {
                // Uses <= so one more pass after the tenth frame queues the empty end-of-stream
                // buffer; framesIn then reaches 11 and feeding stops.
                if (framesIn <= NUM_FRAMES) {
                    final int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        // Timestamps step by 1/30 s: frame 3 gets 3 * 1_000_000 / 30 = 100000 µs.
                        final long timeUs = framesIn * 1_000_000L / FRAME_RATE;
                        if (framesIn == NUM_FRAMES) {
                            encoder.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            // Each frame is one shade of grey, a little lighter than the last.
                            Arrays.fill(frame, 0, width * height, (byte) (16 + framesIn * 20));
                            // Chroma at 128 is neutral, so frames carry no colour; luma runs 16,
                            // 36, and so on up to 196 for frame 9.
                            Arrays.fill(frame, width * height, frame.length, (byte) 128);
                            final ByteBuffer input = encoder.getInputBuffer(inIndex);
                            input.clear();
                            input.put(frame);
                            encoder.queueInputBuffer(inIndex, 0, frame.length, timeUs, 0);
                        }
                        framesIn++;
                    }
                }
                // Drains the encoder every pass, even when no input buffer was free, so output
                // keeps flowing; negative indexes such as a format change are passed over.
                final int encodedIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (encodedIndex >= 0) {
                    final ByteBuffer encoded = encoder.getOutputBuffer(encodedIndex);
                    // The codec config buffer holds the parameter sets; its bytes become csd-0 and
                    // the decoder is configured and started from them. Encoded frames that come
                    // before it are released undecoded.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        final MediaFormat decodeFormat = MediaFormat.createVideoFormat(mimeType, width, height);
                        final ByteBuffer csd = ByteBuffer.allocate(info.size);
                        // Limits the view to the valid bytes, offset to offset + size, before
                        // copying.
                        encoded.position(info.offset).limit(info.offset + info.size);
                        csd.put(encoded).flip();
                        decodeFormat.setByteBuffer("csd-0", csd);
                        decoder.configure(decodeFormat, null, null, 0);
                        decoder.start();
                        isDecoderStarted = true;
                    } else if (isDecoderStarted) {
                        int decodeIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                        // Waiting for decoder input advances the outer loop counter too, so it
                        // uses up the same MAX_LOOPS budget.
                        while (decodeIndex < 0 && ++loop < MAX_LOOPS) {
                            decodeIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                        }
                        if (decodeIndex < 0) {
                            throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                                    String.format("Decoder input not available for %s", mimeType));
                        }
                        final ByteBuffer decodeInput = decoder.getInputBuffer(decodeIndex);
                        encoded.position(info.offset).limit(info.offset + info.size);
                        decodeInput.clear();
                        decodeInput.put(encoded);
                        // The encoder's flags go along, so its end-of-stream flag reaches the
                        // decoder.
                        decoder.queueInputBuffer(decodeIndex, 0, info.size, info.presentationTimeUs, info.flags);
                    }
                    // Released after copying, with false since there is no output surface to
                    // render to.
                    encoder.releaseOutputBuffer(encodedIndex, false);
                }
                if (isDecoderStarted) {
                    final int decodedIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (decodedIndex >= 0) {
                        // Empty buffers, such as a bare end-of-stream buffer, are not counted as
                        // frames.
                        if (info.size > 0) {
                            framesOut++;
                        }
                        decoder.releaseOutputBuffer(decodedIndex, false);
                    }
                }
            }
            DLog.logf("Encode/decode sanity for %s: %d of %d frames decoded", mimeType, framesOut, NUM_FRAMES);
            // Reached when the loop budget ran out first; for example, 7 of 10 frames decoded
            // fails the check.
            if (framesOut < NUM_FRAMES) {
                throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                        String.format("Only %d of %d frames decoded for %s", framesOut, NUM_FRAMES, mimeType));
            }
        } catch (final PlaybackException e) {
            throw e;
        } catch (final Exception e) {
            // Any other failure from creating, configuring or driving the codecs is wrapped as a
            // fatal playback error.
            throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR, e);
        } finally {
            // Released on every path, including when the decoder was created but never configured.
            if (encoder != null) {
                encoder.release();
            }
            if (decoder != null) {
                decoder.release();
            }
        }
    }
}
