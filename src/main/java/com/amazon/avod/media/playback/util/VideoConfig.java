/*
 * Immutable video codec settings built on CodecConfig: initial and maximum resolution, optional
 * codec data, HDR and dynamic flags, display aspect ratio, maximum frame rate and quality levels.
 * The shorter constructor passes defaults to the full one. That full constructor checks the FourCC
 * through CodecConfig and requires both resolutions to be non-null.
 */
package com.amazon.avod.media.playback.util;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Stores configuration for a given video codec. The part of the passed codec description that is
 * common to all video codecs is stored in this class. The FourCC is expected to identify the codec.
 * A specific codec is expected to have a subclass that enforces further restrictions if necessary.
 */
public class VideoConfig extends CodecConfig {

    public final VideoResolution mInitialVideoResolution;
    public final VideoResolution mMaxVideoResolution;
    public final SampleCodecData mSampleCodecData;
    public final boolean mIsHdrEnabled;
    public final boolean mIsDynamic;
    public final double mDisplayAspectRatio;
    public final float mMaxFrameRate;
    /**
     * Holds the array reference that was passed in, so later changes to that array show through
     * here. It may be null.
     */
    public final QualityLevel[] mVideoQualityLevels;

    public VideoConfig(final String fourCC,
            final VideoResolution initialVideoResolution,
            final VideoResolution maxVideoResolution,
            final SampleCodecData codecPrivateData,
            final boolean isHdrEnabled,
            final boolean isDynamic,
            final double displayAspectRatio) {
        // Uses a maximum frame rate of 0 and null quality levels.
        this(fourCC, initialVideoResolution, maxVideoResolution, codecPrivateData, isHdrEnabled,
            isDynamic, displayAspectRatio, 0, null);
    }

    public VideoConfig(final String fourCC,
            final VideoResolution initialVideoResolution,
            final VideoResolution maxVideoResolution,
            final SampleCodecData codecPrivateData,
            final boolean isHdrEnabled,
            final boolean isDynamic,
            final double displayAspectRatio,
            final float maxFrameRate,
            final QualityLevel[] videoQualityLevels) {
        super(fourCC);
        // The resolutions are the only required objects. The codec data and quality levels may be
        // null.
        Preconditions.checkNotNull(initialVideoResolution, "initialVideoResolution");
        this.mInitialVideoResolution = initialVideoResolution;
        Preconditions.checkNotNull(maxVideoResolution, "maxVideoResolution");
        this.mMaxVideoResolution = maxVideoResolution;
        // toString prints "Absent" when this is null.
        this.mSampleCodecData = codecPrivateData;
        this.mIsHdrEnabled = isHdrEnabled;
        this.mIsDynamic = isDynamic;
        // The aspect ratio and frame rate are not range-checked.
        this.mDisplayAspectRatio = displayAspectRatio;
        this.mMaxFrameRate = maxFrameRate;
        this.mVideoQualityLevels = videoQualityLevels;
    }

    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

    /**
     * mIsDynamic and the quality levels are left out of this text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass())
                .add("FourCC", mFourCC)
                .add("InitialVideoResolution", mInitialVideoResolution)
                .add("MaxVideoResolution", mMaxVideoResolution)
                .add("CodecPrivateData", mSampleCodecData != null ? mSampleCodecData : "Absent")
                .add("IsHdrEnabled", mIsHdrEnabled)
                .add("DisplayAspectRatio", getDisplayAspectRatio())
                .add("MaxFrameRate", getMaxFrameRate())
                .toString();
    }
}
