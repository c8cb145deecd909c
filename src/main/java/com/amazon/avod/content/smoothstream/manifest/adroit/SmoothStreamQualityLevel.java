/*
 * Wraps one Adroit quality level together with its position and the stream timescale. FourCC,
 * codec data, bitrate and NAL length are read from the wrapped level, while frame rate and
 * dimensions report zero. equals and hashCode compare the same three fields.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import java.util.Locale;

public class SmoothStreamQualityLevel implements QualityLevel {
    public final int mIndex;
    public final com.amazon.avod.playback.smoothstream.QualityLevel mLevel;
    public final String mStringRepresentation;
    public final long mTimescale;

    public SmoothStreamQualityLevel(final com.amazon.avod.playback.smoothstream.QualityLevel qualityLevel,
            final int index, final long timescale) {
        mLevel = qualityLevel;
        mIndex = index;
        mTimescale = timescale;
        // Built once, for example "avc1@1500000" for FourCC avc1 at 1500000 bps, and returned by
        // toString.
        mStringRepresentation = String.format(Locale.US, "%s@%d", qualityLevel.getFourCC(),
                qualityLevel.getBitrate());
    }

    @Override
    public String getFourCC() {
        return mLevel.getFourCC();
    }

    @Override
    public String getCodecData() {
        return mLevel.getCodecData();
    }

    @Override
    public int getBitrate() {
        return mLevel.getBitrate();
    }

    @Override
    public int getNalUnitlengthField() {
        return mLevel.getNalUnitlengthField();
    }

    @Override
    public float getFrameRate() {
        return 0;
    }

    /**
     * Zero, because only video levels have dimensions; SmoothStreamVideoQualityLevel reads them.
     */
    @Override
    public int getMaxWidth() {
        return 0;
    }

    @Override
    public int getMaxHeight() {
        return 0;
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public long getTimeScale() {
        return mTimescale;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // SmoothStreamQualityLevel.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SmoothStreamQualityLevel that = (SmoothStreamQualityLevel) o;

        if (getIndex() != that.getIndex()) {
            return false;
        }
        if (mTimescale != that.mTimescale) {
            return false;
        }
        return mLevel.equals(that.mLevel);

    }

    @Override
    public int hashCode() {
        int result = mLevel.hashCode();
        result = 31 * result + getIndex();
        // Folds the 64-bit timescale into 32 bits, as Long.hashCode does; a timescale of 10000000
        // has zero high bits and hashes to itself.
        result = 31 * result + (int) (mTimescale ^ (mTimescale >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return mStringRepresentation;
    }
}
