/*
 * Immutable audio quality level. It adds the audio tag, channel count, sample rate, bits per
 * sample, package size and Atmos flag to the base quality level, and returns them through the
 * AudioQualityLevel getters. RubyStreamIndex builds it for audio streams from the native int and
 * boolean metadata arrays.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.AudioQualityLevel;

public class RubyAudioQualityLevel extends RubyQualityLevel implements AudioQualityLevel  {

    public final int mAudioTag;
    public final int mNumChannels;
    public final int mSampleRate;
    public final int mBitsPerSample;
    public final int mPackageSize;
    public final boolean mIsAtmos;

    /**
     * Values are stored with no range checks, so a zero channel count or sample rate passes
     * through unchanged.
     */
    public RubyAudioQualityLevel(final int index, final int bitrate, final String fourCC, final String codecData, final int nalUnitlengthField,
                          final int audioTag, final int numChannels, final int sampleRate, final int bitsPerSample, final int packageSize, final boolean isAtmos) {
        super(index, bitrate, fourCC, codecData, nalUnitlengthField);
        mAudioTag = audioTag;
        mNumChannels = numChannels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
        mPackageSize = packageSize;
        mIsAtmos = isAtmos;
    }

    @Override
    public int getAudioTag() {
        return mAudioTag;
    }

    @Override
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public int getNumChannels() {
        return mNumChannels;
    }

    @Override
    public int getPackageSize() {
        return mPackageSize;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public boolean isAtmos() {
        return mIsAtmos;
    }
}
