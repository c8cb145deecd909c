/*
 * Immutable base quality level holding index, bitrate, FourCC, codec data and NAL unit length
 * field, returned through the QualityLevel getters. The audio and video subclasses add their own
 * fields. RubyStreamIndex fills these values from native int elements 0 to 2 and string elements 0
 * and 1.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.QualityLevel;

public class RubyQualityLevel implements QualityLevel {

    public final int mIndex;

    public final int mBitrate;

    public final String mFourCC;

    public final String mCodecData;

    public final int mNalUnitLengthField;

    /**
     * Values are stored as given, with no null or range checks.
     */
    public RubyQualityLevel(final int index, final int bitrate, final String fourCC, final String codecData, final int nalUnitlengthField) {
        mIndex = index;
        mBitrate = bitrate;
        mFourCC = fourCC;
        mCodecData = codecData;
        mNalUnitLengthField = nalUnitlengthField;
    }

    @Override
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public String getCodecData() {
        return mCodecData;
    }

    @Override
    public String getFourCC() {
        return mFourCC;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public int getNalUnitlengthField() {
        return mNalUnitLengthField;
    }
}
