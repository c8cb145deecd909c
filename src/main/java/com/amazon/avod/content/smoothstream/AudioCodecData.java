package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.util.BitUtils;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Strings;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A concrete implementation of CodecData for managing SampleCodecData for audio QualityLevels.
 */
public class AudioCodecData implements CodecData {

    /**
     * The position of each rate in this table is the AAC sampling frequency index written into the
     * codec specific data, so the order must not change; 48000 is index 3 and 44100 is index 4.
     */
    public static final int[] AAC_SAMPLING_FREQUENCY = new int[] {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    /**
    * Gets the sample codec information for the given quality level.
    *
    * @param qualityLevel The quality level for which to get the sample codec data.
    * @return The sample codec data to be injected into the sample.
    */
    @Override
    public SampleCodecData getSampleCodecData(@Nonnull final QualityLevel qualityLevel) {
        // No fragment is passed, so DDP and Atmos also fall through to the quality level's own
        // codec data.
        return getSampleCodecData(qualityLevel, null, qualityLevel.getCodecData());
    }

    @Override
    public SampleType getSampleType() {
        return SampleType.AUDIO_SAMPLE;
    }

    public final SampleCodecData getSampleCodecData(@Nonnull final QualityLevel qualityLevel, @Nullable final Fragment fragment,
            @Nullable final String codecData) {
        final byte[] codecSpecificData;
        // A quality level that is not an AudioQualityLevel fails here with a ClassCastException.
        final AudioQualityLevel audioQualityLevel = (AudioQualityLevel) qualityLevel;

        // Only AAC builds its codec specific data from the quality level; other formats use
        // the codec private data as a hex string.
        if (audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.AACL.fourCC)
                || audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.AACH.fourCC)
                || audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.AACHV2.fourCC)) {
            int samplingFrequencyIndex = 0;
            // A rate not found in the table leaves the index equal to the table length.
            while (samplingFrequencyIndex < AAC_SAMPLING_FREQUENCY.length
                    && AAC_SAMPLING_FREQUENCY[samplingFrequencyIndex] != audioQualityLevel.getSampleRate()) {
                samplingFrequencyIndex++;
            }

            // An unsupported sample rate gives null codec data instead of an out-of-range index.
            if (samplingFrequencyIndex == AAC_SAMPLING_FREQUENCY.length) {
                codecSpecificData = null;
            } else {
                // AAC Object Type is always set to AAC-LC (Low Complexity).
                final int objectType = 2;
                // The channel count is used unchanged as the 4-bit channel configuration.
                final int channelConfiguration = audioQualityLevel.getNumChannels();
                // The two bytes follow the AAC AudioSpecificConfig layout: 5 bits object type, 4
                // bits frequency index, 4 bits channel configuration, then 3 zero bits. For
                // example, 48000 Hz stereo gives 0x11 0x90.
                codecSpecificData = new byte[] { 0x0, 0x0 };

                /* Object Type: 5 bits */
                codecSpecificData[0] |= BitUtils.createMaskedByte(objectType, 0, 3, 5);
                // The frequency index crosses the byte boundary: its upper three bits end byte 0
                // and its lowest bit starts byte 1.
                codecSpecificData[0] |= BitUtils.createMaskedByte(samplingFrequencyIndex, 1, 0, 3);
                /* Sampling Frequency Index: 4 bits */
                codecSpecificData[1] |= BitUtils.createMaskedByte(samplingFrequencyIndex, 0, 7, 1);
                /* Channel Configuration: 4 bits */
                codecSpecificData[1] |= BitUtils.createMaskedByte(channelConfiguration, 0, 3, 4);
            }
        } else {
            // With a fragment, DDP and Atmos take only the fragment's private data and never fall
            // back to the codecData argument.
            if (fragment != null && (audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.DDP.fourCC)
                    || audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.ATMOS.fourCC))) {
                final String privateData = fragment.getCodecPrivateData();

                if (!Strings.isNullOrEmpty(privateData)) {
                    return SampleCodecData.fromHexString(privateData);
                }
                return null;
            }

            // Null or empty hex data gives null rather than empty codec data.
            if (!Strings.isNullOrEmpty(codecData)) {
                return SampleCodecData.fromHexString(codecData);
            }
            return null;
        }

        if (codecSpecificData != null) {
            return new SampleCodecData(codecSpecificData, new byte[0], new byte[0]);
        } else {
            return null;
        }
    }

    @Override
    public SampleCodecData getSampleCodecData(@Nonnull final SmoothStreamingURI uriContext,
            @Nonnull final Fragment fragment) {
        // The fragment's private data is also passed as codecData, so other non-AAC formats read
        // it as well.
        return getSampleCodecData(uriContext.mQuality, fragment, fragment.getCodecPrivateData());
    }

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
    @Override
    public long validateSample(@Nonnull final ByteBuffer sampleData, final long presentationTimeUs,
            @Nonnull final URL sampleFragmentURI) throws ContentException {
        // Audio samples are not inspected; the presentation time is always returned unchanged.
        return presentationTimeUs;
    }
}
