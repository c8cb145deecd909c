package com.amazon.avod.media.playback.util;

import java.nio.ByteBuffer;

/**
 * This is the generic interface for defining a Track Adapter for a given codec on which conversion logic will be performed when feeding it  data.
 *
 * A given codec may require some adaption steps when feeding it A/V samples  as a pre-requisite before being able to decode them successfully.
 * One such example are the NAL units formatted/encoded data for H264. The latter standard defines 2 "official" stream encoding formats :
 * the Annex-B style or the AVCC style stream.
 *
 * When extracting samples from the media container (e.g mp4), they will be formatted following the AVCC style stream and will need to be converted in the Annex-B style stream
 * before being fed to the codec.
 *
 * This conversion will happen between the extractor and the corresponding track adapter and the resulting sample will be submitted to the corresponding source.
 *
 */
public interface TrackAdapter {
    /**
     * Performs the necessary conversion (if needed) and adaption of the read samples into properly formatted data/buffer that can be successfully fed to the decoder.
     * @param result Contains information on what action has been performed/should be performed next
     */
    void writeAdaptedSample(final ByteBuffer sample, final ByteBuffer buffer, final long originalSampleSize, final TrackAdaptionStatus result);

    /**
     * Writes the adapted sample from the sample data passed as a parameter, to the CircularByteBuffer passed as a parameter and returns the original sample size
     * in bytes from the original sample data.
     * @param output   the output CircularByteBuffer in which the adapted sample should be written to
     * @param input    the input sample to adapt, in a generic ByteBuffer that represents the original sample data
     * @param inputSampleTimeUs the presentation time of the sample in microseconds
     * @return the size of the original sample in bytes (before adaption)
     */
    long writeAdaptedSample(final ByteBuffer input, final CircularByteBuffer output, final long inputSampleTimeUs);
}
