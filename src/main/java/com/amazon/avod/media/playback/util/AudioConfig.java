package com.amazon.avod.media.playback.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Stores configuration for a given audio codec. The part of the passed codec description that is
 * common to all audio codecs is stored in this class. The FourCC is expected to identify the codec.
 * A specific codec is expected to have a subclass that enforces further restrictions if necessary.
 */
public class AudioConfig extends CodecConfig {

    public final int mSampleRate;
    public final int mChannels;
    public final int mBitRate;

    /**
     * Bounds are exclusive, so valid values are 1 to 9,999,999 Hz, 1 to 255 channels and 1 to
     * 99,999,999 bits per second. Anything outside them throws IllegalArgumentException.
     */
    public AudioConfig(final String fourCC, final int sampleRate, final int channels,
            final int bitRate) {

        // The FourCC is checked by the superclass before any of the numeric bounds below.
        super(fourCC);
        Preconditions.checkArgument(sampleRate > 0 && sampleRate < 10_000_000);
        Preconditions.checkArgument(channels > 0 && channels < 256);
        Preconditions.checkArgument(bitRate > 0 && bitRate < 100_000_000);
        this.mSampleRate = sampleRate;
        this.mChannels = channels;
        this.mBitRate = bitRate;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass())
                .add("FourCC", mFourCC)
                .add("SampleRate", getSampleRate())
                .add("Channels", getChannels())
                .add("BitRate", getBitRate())
                .toString();
    }
}
