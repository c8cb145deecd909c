/*
 * Holds the fields shared by every streaming technology entry in a PRSv2 device description, such
 * as the DASH and SmoothStreaming objects that getDevice fills in. The constructor requires all
 * eight values to be non-null and stores each reference as given. Each getter carries the JSON key
 * under which its value is serialized, so renaming a key changes the request format.
 */
package com.amazon.avod.media.service.prsv2;

import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base class containing information common to supported streaming technologies.
 */
public abstract class StreamingTechnologyBase {

    public final List<String> mBitrateAdaptations;
    public final List<String> mCodecs;
    public final String mDrmKeyScheme;
    public final String mDrmStrength;
    public final String mDrmType;
    public final List<String> mFragmentRepresentations;
    public final List<String> mFrameRates;
    /**
     * Filled either with the evaluator's supported HDR formats or with a single None entry, never
     * empty in the values getDevice passes.
     */
    public final List<PlaybackResourceServiceConstants.HdrFormat> mDynamicRangeFormats;

    /**
     * Throws NullPointerException naming the first null argument, so a built instance never holds
     * a null field.
     */
    public StreamingTechnologyBase(@Nonnull final List<String> bitrateAdaptations,
                                      @Nonnull final List<String> codecs,
                                      @Nonnull final String drmKeyScheme,
                                      @Nonnull final String drmStrength,
                                      @Nonnull final String drmType,
                                      @Nonnull final List<String> fragmentRepresentations,
                                      @Nonnull final List<String> frameRates,
                                      @Nonnull final List<PlaybackResourceServiceConstants.HdrFormat> dynamicRangeFormats) {
        mBitrateAdaptations = Preconditions.checkNotNull(bitrateAdaptations, "bitrateAdaptations");
        mCodecs = Preconditions.checkNotNull(codecs, "codecs");
        mDrmKeyScheme = Preconditions.checkNotNull(drmKeyScheme, "drmKeyScheme");
        mDrmStrength = Preconditions.checkNotNull(drmStrength, "drmStrength");
        mDrmType = Preconditions.checkNotNull(drmType, "drmType");
        mFragmentRepresentations = Preconditions.checkNotNull(fragmentRepresentations, "fragmentRepresentations");
        mFrameRates = Preconditions.checkNotNull(frameRates, "frameRates");
        mDynamicRangeFormats = Preconditions.checkNotNull(dynamicRangeFormats, "dynamicRangeFormats");
    }

    /**
     * The annotated key name, not the Java method name, sets the field name in the serialized
     * request.
     */
    @JsonProperty("bitrateAdaptations")
    public List<String> getBitrateAdaptations() {
        return mBitrateAdaptations;
    }

    @JsonProperty("codecs")
    public List<String> getCodecs() {
        return mCodecs;
    }

    @JsonProperty("drmKeyScheme")
    public String getDrmKeyScheme() {
        return mDrmKeyScheme;
    }

    @JsonProperty("drmStrength")
    public String getDrmStrength() {
        return mDrmStrength;
    }

    @JsonProperty("drmType")
    public String getDrmType() {
        return mDrmType;
    }

    @JsonProperty("fragmentRepresentations")
    public List<String> getFragmentRepresentations() {
        return mFragmentRepresentations;
    }

    @JsonProperty("frameRates")
    public List<String> getFrameRates() {
        return mFrameRates;
    }

    @JsonProperty("dynamicRangeFormats")
    public List<PlaybackResourceServiceConstants.HdrFormat> getDynamicRangeFormats() {
        return mDynamicRangeFormats;
    }
}
