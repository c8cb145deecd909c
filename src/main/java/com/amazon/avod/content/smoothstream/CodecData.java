package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * An interface marking classes which manage SampleCodecData for Smooth Streaming audio and video
 * QualityLevels.
 */
public interface CodecData {
    /**
     * Gets the sample codec information for the given quality level.
     *
     * @param qualityLevel The quality level for which to get the sample codec data.
     * @return The sample codec data to be injected into the sample.
     */
    SampleCodecData getSampleCodecData(@Nonnull QualityLevel qualityLevel);

    /**
     * This variant can use codec private data from the downloaded fragment in addition to the
     * quality level.
     */
    SampleCodecData getSampleCodecData(@Nonnull SmoothStreamingURI fragmentContext, @Nonnull final Fragment fragment);

    /**
     * AudioCodecData reports AUDIO_SAMPLE here.
     */
    SampleType getSampleType();

    /**
     * Validates the sample data for validity, as per this codec.
     *
     * @param sampleData The raw sample data
     * @param presentationTimeUs The presentation time surfaced by the Fragment
     * @param sampleFragmentURI The source URI for the sample in question
     *
     * @return The new presentation time stamp if it has been changed, or a value matching the input
     *         if there has been no change.
     * @throws ContentException
     */
    long validateSample(@Nonnull ByteBuffer sampleData, long presentationTimeUs, @Nonnull URL sampleFragmentURI)
            throws ContentException;
}
