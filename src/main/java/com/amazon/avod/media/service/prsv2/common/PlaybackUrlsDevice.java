/*
 * Builds the device description sent with a playback urls request. It has eleven public final
 * fields, each serialized under its @JsonProperty key, and one of them nests a
 * StreamingTechnologies object. StreamingTechnologies holds mutable DASH and Smooth Streaming
 * entries. Its NON_NULL rule drops whichever entry is null, so only the technologies that were set
 * appear in the JSON. Each entry passes its eight values unchanged to StreamingTechnologyBase, so
 * the two differ only in their JSON key.
 */
package com.amazon.avod.media.service.prsv2.common;

import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.media.service.prsv2.StreamingTechnologyBase;
import com.amazon.avod.playbackresourcev2.PlayableLiveManifestTypes;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The "device" part of a playback urls request: what the device is and what it can play.
 */
public class PlaybackUrlsDevice {
    /**
     * The NON_NULL rule is on StreamingTechnologies only; no annotation in this class drops null
     * fields.
     */
    @JsonProperty("deviceCategory")
    public final String mDeviceCategory;
    @JsonProperty("firmware")
    public final String mFirmware;
    @JsonProperty("hdcpLevel")
    public final String mHdcpLevel;
    @JsonProperty("operatingSystemVersion")
    public final String mOperatingSystemVersion;
    @JsonProperty("operatingSystemName")
    public final String mOperatingSystemName;
    @JsonProperty("capabilities")
    public final List<String> mCapabilities;
    /**
     * A plain string rather than the VideoQuality enum, so no set of values is enforced here.
     */
    @JsonProperty("maxVideoResolution")
    public final String mMaxVideoResolution;
    @JsonProperty("playableLiveManifestTypes")
    public final PlayableLiveManifestTypes mPlayableLiveManifestTypes;
    @JsonProperty("streamingTechnologies")
    public final StreamingTechnologies mStreamingTechnologies;
    @JsonProperty("supportedStreamingTechnologies")
    public final List<String> mSupportedStreamingTechnologies;
    @JsonProperty("supportedTrickplayModes")
    public final List<String> mSupportedTrickplayModes;

    /**
     * Nothing is checked or copied: each list is stored as given, so later changes to it by the
     * caller show up in the serialized request, and null arguments stay null.
     */
    public PlaybackUrlsDevice(final String deviceCategory, final String firmware, final String hdcpLevel,
            final String operatingSystemVersion, final String operatingSystemName, final List<String> capabilities,
            final String maxVideoResolution, final PlayableLiveManifestTypes playableLiveManifestTypes,
            final StreamingTechnologies streamingTechnologies, final List<String> supportedStreamingTechnologies,
            final List<String> supportedTrickplayModes) {
        mDeviceCategory = deviceCategory;
        mFirmware = firmware;
        mHdcpLevel = hdcpLevel;
        mOperatingSystemVersion = operatingSystemVersion;
        mOperatingSystemName = operatingSystemName;
        mCapabilities = capabilities;
        mMaxVideoResolution = maxVideoResolution;
        mPlayableLiveManifestTypes = playableLiveManifestTypes;
        mStreamingTechnologies = streamingTechnologies;
        mSupportedStreamingTechnologies = supportedStreamingTechnologies;
        mSupportedTrickplayModes = supportedTrickplayModes;
    }

    /** The streaming technologies the device supports; an unsupported one stays null and is left out. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class StreamingTechnologies {
        /**
         * Public and non-final with only the default constructor, so callers fill in these entries
         * after creating the object; an entry left null is omitted.
         */
        @JsonProperty("DASH")
        public Dash mDash;
        @JsonProperty("SmoothStreaming")
        public SmoothStreaming mSmoothStreaming;

        /** DASH support. */
        public static class Dash extends StreamingTechnologyBase {
            public Dash(@Nonnull final List<String> bitrateAdaptations, @Nonnull final List<String> codecs,
                    @Nonnull final String drmKeyScheme, @Nonnull final String drmStrength, @Nonnull final String drmType,
                    @Nonnull final List<String> fragmentRepresentations, @Nonnull final List<String> frameRates,
                    @Nonnull final List<HdrFormat> dynamicRangeFormats) {
                super(bitrateAdaptations, codecs, drmKeyScheme, drmStrength, drmType, fragmentRepresentations,
                        frameRates, dynamicRangeFormats);
            }
        }

        /** Smooth Streaming support. */
        public static class SmoothStreaming extends StreamingTechnologyBase {
            /**
             * Matches the Dash constructor argument for argument, so the same values can build
             * either technology.
             */
            public SmoothStreaming(@Nonnull final List<String> bitrateAdaptations, @Nonnull final List<String> codecs,
                    @Nonnull final String drmKeyScheme, @Nonnull final String drmStrength, @Nonnull final String drmType,
                    @Nonnull final List<String> fragmentRepresentations, @Nonnull final List<String> frameRates,
                    @Nonnull final List<HdrFormat> dynamicRangeFormats) {
                super(bitrateAdaptations, codecs, drmKeyScheme, drmStrength, drmType, fragmentRepresentations,
                        frameRates, dynamicRangeFormats);
            }
        }
    }
}
