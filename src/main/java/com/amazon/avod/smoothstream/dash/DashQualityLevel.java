/*
 * Copies one DASH representation from a native handle into immutable Java fields, reading every
 * value once in the constructor through the DashManifestJni wrapper. Between groups of reads it
 * re-validates the handle while holding the wrapper's sync object. After construction the getters
 * only return stored values, and buildUri expands $Number templates into segment URLs. equals and
 * hashCode compare the copied values rather than the handle, so two levels read from different
 * handles with identical data are equal.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Quality level backed by a native DASH representation handle.
 */
public class DashQualityLevel implements QualityLevel
{
    /**
     * The native handle the constructor reads from; it is stored but excluded from equals and
     * hashCode.
     */
    public final long mQualityLevelHandle;
    public final boolean mIsSegmentTemplateBased;

    public final String mFragmentInitialization;
    public final String mFragmentMedia;
    public final String mBaseUrl;
    /**
     * Stored but not part of equals or hashCode.
     */
    public final String mInitializationSegmentSourceUrl;
    public final long mTimeScale;
    public final String mInitRange;

    public final int mBitrate;
    public final String mFourCC;
    public final boolean mIsHdr;

    public final String mCodecData;

    // Video quality level
    public final int mMaxWidth;
    public final int mMaxHeight;

    // Audio quality level
    public final int mNumChannels;
    public final String mAudioChannelConfiguration;
    public final int mSampleRate;

    public final int mInitSize;

    /**
     * Boxed type; getFrameRate maps null to 0, and equals and hashCode ignore this field.
     */
    public final Float mFrameRate;

    public DashQualityLevel(final DashManifestJni manifestJni, final long qualityLevelHandle, final boolean isSegmentTemplateBased)
    {
        Preconditions.checkNotNull(manifestJni, "manifestJni");
        mIsSegmentTemplateBased = isSegmentTemplateBased;
        mQualityLevelHandle = qualityLevelHandle;

        mFragmentInitialization = manifestJni.getInitializationFromSegmentTemplate(mQualityLevelHandle);
        mFragmentMedia = manifestJni.getMediaFromSegmentTemplate(mQualityLevelHandle);
        mBaseUrl = manifestJni.getBaseUrlFromRepresentation(mQualityLevelHandle);
        mInitializationSegmentSourceUrl = manifestJni.getInitializationSegmentSourceUrl(mQualityLevelHandle);

        // Segment-template representations take their timescale from the template; all others use
        // getQualityLevelTimeScale. This is the only read whose source depends on
        // isSegmentTemplateBased.
        mTimeScale = isSegmentTemplateBased ? manifestJni.getQualityLevelTimeScaleFromSegmentTemplate(mQualityLevelHandle):
                manifestJni.getQualityLevelTimeScale(mQualityLevelHandle);
        mInitRange = manifestJni.getQualityLevelInitRange(mQualityLevelHandle);
        mBitrate = manifestJni.getQualityLevelBitrate(mQualityLevelHandle);

        mFourCC = manifestJni.getQualityLevelFourCC(mQualityLevelHandle);
        mIsHdr = manifestJni.isHdr(mQualityLevelHandle);
        mCodecData = manifestJni.getQualityLevelCodecData(mQualityLevelHandle);

        // Validate the native handle before reading the next group of values
        synchronized (manifestJni.mSyncObject) {
            manifestJni.checkQualityLevelHandle(mQualityLevelHandle);
        }

        // Video quality level data
        mMaxWidth = manifestJni.getQualityLevelMaxWidth(mQualityLevelHandle);
        mMaxHeight = manifestJni.getQualityLevelMaxHeight(mQualityLevelHandle);

        synchronized (manifestJni.mSyncObject) {
            manifestJni.checkQualityLevelHandle(mQualityLevelHandle);
        }

        final String audioChannelConfiguration = manifestJni.getAudioChannelConfiguration(mQualityLevelHandle);
        // Parses the channel configuration as a decimal integer, so "2" gives 2. A null or
        // non-numeric value leaves the count at 0, while the raw string is still kept in
        // mAudioChannelConfiguration.
        int numChannels = 0;
        if (audioChannelConfiguration != null) {
            try {
                numChannels = Integer.parseInt(audioChannelConfiguration);
            } catch (final NumberFormatException e) {
                // Ignore, should already be 0.
            }
        }

        mNumChannels = numChannels;
        mAudioChannelConfiguration = manifestJni.getAudioChannelConfiguration(mQualityLevelHandle);
        mSampleRate = manifestJni.getQualityLevelSampleRate(mQualityLevelHandle);

        synchronized (manifestJni.mSyncObject) {
            manifestJni.checkQualityLevelHandle(mQualityLevelHandle);
        }

        mInitSize = manifestJni.getQualityLevelInitFragmentSize(mQualityLevelHandle);

        mFrameRate = manifestJni.getQualityLevelFrameRate(mQualityLevelHandle);
    }

    /**
     * Replaces the span from the first '$' to the last '$' with the index, formatted by any printf
     * spec found inside that span. For "seg-$Number%05d$.mp4" with index 42 the span is
     * "$Number%05d$", the format is "%05d", and the result is "seg-00042.mp4". "seg-$Number$.mp4"
     * falls back to "%d" and gives "seg-42.mp4". Formatting uses Locale.US, so the digits do not
     * depend on the device locale.
     */
    public String buildUri(final String pattern, int index) {
        if ( pattern != null && pattern.contains("$Number" ) ) {
            final String parsedPattern = pattern.substring(pattern.indexOf("$"), pattern.lastIndexOf("$") + 1);
            final int formatter = parsedPattern.indexOf('%');
            // Takes exactly four characters starting at '%', which fits forms such as %05d. The
            // test is > 0 because index 0 of parsedPattern is always the '$'.
            final String format = formatter > 0
                    ? parsedPattern.substring(formatter, formatter + 4)
                    : "%d";
            return pattern.replace(parsedPattern, String.format(Locale.US, format, index));
        }

        // A null pattern, or one without a $Number token, yields null rather than the pattern
        // itself, so callers must handle null.
        return null;
    }

    @Override
    public int getBitrate()
    {
        return mBitrate;
    }

    @Override
    public String getCodecData() {
        return mCodecData;
    }

    @Override
    public String getFourCC()
    {
        return mFourCC;
    }

    public int getInitSize() {
        return mInitSize;
    }

    @Override
    public int getMaxHeight()
    {
        return mMaxHeight;
    }

    @Override
    public int getMaxWidth()
    {
        return mMaxWidth;
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public float getFrameRate() {
        return mFrameRate != null ? mFrameRate : 0;
    }

    @Override
    public long getTimeScale()
    {
        return mTimeScale;
    }

    @Override
    public int hashCode()
    {
        // Mixes exactly the fields that equals compares, using the usual multiplier of 31, and
        // each null string contributes 0. The long timescale is folded by XOR of its high and low
        // halves, the same way Long.hashCode does it.
        int result = mIsSegmentTemplateBased ? 1 : 0;

        result = 31 * result + (int)(mTimeScale ^ (mTimeScale >>> 32));
        result = 31 * result + (mFragmentInitialization != null ? mFragmentInitialization.hashCode() : 0);
        result = 31 * result + (mFragmentMedia != null ? mFragmentMedia.hashCode() : 0);
        result = 31 * result + (mBaseUrl != null ? mBaseUrl.hashCode() : 0);

        result = 31 * result + getBitrate();
        result = 31 * result + (mFourCC != null ? mFourCC.hashCode() : 0);
        result = 31 * result + (mAudioChannelConfiguration != null ? mAudioChannelConfiguration.hashCode() : 0);
        result = 31 * result + (mCodecData != null ? mCodecData.hashCode() : 0);

        result = 31 * result + getNalUnitlengthField();
        result = 31 * result + getInitSize();
        result = 31 * result + getMaxWidth();
        result = 31 * result + getMaxHeight();
        result = 31 * result + getAudioTag();
        result = 31 * result + getNumChannels();
        result = 31 * result + getSampleRate();
        result = 31 * result + getBitsPerSample();

        result = 31 * result + (mInitRange != null ? mInitRange.hashCode() : 0);
        result = 31 * result + (mIsHdr ? 1 : 0);

        return result;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // The exact class match means a DashVideoQualityLevel never equals a plain
        // DashQualityLevel, even when every value is identical.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final DashQualityLevel that = (DashQualityLevel)o;

        // Primitive values are compared first, then strings with null-safe checks in which two
        // nulls count as equal. The handle, the initialization segment source URL and the frame
        // rate are never compared.
        if (mIsSegmentTemplateBased != that.mIsSegmentTemplateBased)
        {
            return false;
        }
        if (mTimeScale != that.mTimeScale)
        {
            return false;
        }
        if (getBitrate() != that.getBitrate())
        {
            return false;
        }
        if (getNalUnitlengthField() != that.getNalUnitlengthField())
        {
            return false;
        }
        if (getInitSize() != that.getInitSize())
        {
            return false;
        }
        if (getMaxWidth() != that.getMaxWidth())
        {
            return false;
        }
        if (getMaxHeight() != that.getMaxHeight())
        {
            return false;
        }
        if (getAudioTag() != that.getAudioTag()) {
            return false;
        }
        if (getNumChannels() != that.getNumChannels()) {
            return false;
        }
        if (getSampleRate() != that.getSampleRate()) {
            return false;
        }
        if (getBitsPerSample() != that.getBitsPerSample()) {
            return false;
        }
        if (mIsHdr != that.mIsHdr) {
            return false;
        }
        if (mFragmentInitialization != null ? !mFragmentInitialization.equals(that.mFragmentInitialization) :
                that.mFragmentInitialization != null)
        {
            return false;
        }
        if (mFragmentMedia != null ? !mFragmentMedia.equals(that.mFragmentMedia) : that.mFragmentMedia != null)
        {
            return false;
        }
        if (mBaseUrl != null ? !mBaseUrl.equals(that.mBaseUrl) : that.mBaseUrl != null)
        {
            return false;
        }
        if (mFourCC != null ? !mFourCC.equals(that.mFourCC) : that.mFourCC != null)
        {
            return false;
        }
        if (mAudioChannelConfiguration != null ? !mAudioChannelConfiguration
                .equals(that.mAudioChannelConfiguration) : that.mAudioChannelConfiguration != null)
        {
            return false;
        }
        if (mCodecData != null ? !mCodecData.equals(that.mCodecData) : that.mCodecData != null) {
            return false;
        }
        return mInitRange != null ? mInitRange.equals(that.mInitRange) : that.mInitRange == null;
    }

    @Override
    public String toString()
    {
        // Renders the fourCC and bitrate, so avc1 at 3000000 gives avc1@3000000; a null fourCC
        // prints as null.
        return String.format(Locale.US, "%s@%d", mFourCC, getBitrate());
    }

    /**
     * Always 0 here, as are getBitsPerSample and getNalUnitlengthField. They therefore add fixed
     * terms to hashCode and can only make two instances unequal if a subclass overrides them.
     */
    public int getAudioTag() {
        return 0;
    }

    public int getBitsPerSample() {
        return 0;
    }

    @Override
    public int getNalUnitlengthField() {
        return 0;
    }
}
