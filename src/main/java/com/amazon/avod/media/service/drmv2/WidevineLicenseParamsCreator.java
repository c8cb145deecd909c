/*
 * Holds the Widevine counterpart of the PlayReady parameters. It takes three required strings and
 * has no key id or packaging format. The values are checked for null when the object is built and
 * are exposed as public final fields and as annotated getters.
 */
package com.amazon.avod.media.service.drmv2;

import com.amazon.avod.prs.ResourceParams;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Holds the request parameters of a licence request to the playback resource service.
 */
public final class WidevineLicenseParamsCreator {
    /**
     * Private and empty; only the nested type is meant to be used.
     */
    private WidevineLicenseParamsCreator() {
    }

    /**
     * Request parameters for a Widevine license. All three values are required; a null argument throws
     * NullPointerException naming that parameter.
     */
    public static class WidevineLicenseParams implements ResourceParams {
        /**
         * Public and final, so the values are fixed once the constructor's checks pass.
         */
        public final String mLicenseChallenge;
        public final String mPlaybackEnvelope;
        public final String mDeviceCapabilityFamily;

        public WidevineLicenseParams(
                final String licenseChallenge,
                final String playbackEnvelope,
                final String deviceCapabilityFamily) {
            // The checks run in argument order, so the first null argument is the one named; empty
            // strings are accepted.
            mLicenseChallenge = Preconditions.checkNotNull(licenseChallenge, "licenseChallenge");
            mPlaybackEnvelope = Preconditions.checkNotNull(playbackEnvelope, "playbackEnvelope");
            mDeviceCapabilityFamily = Preconditions.checkNotNull(
                    deviceCapabilityFamily, "deviceCapabilityFamily");
        }

        /**
         * The serialized JSON keys come from these annotations, not from the getter names.
         */
        @JsonProperty("licenseChallenge")
        public String getLicenseChallenge() {
            return mLicenseChallenge;
        }

        /**
         * Annotated the same way as licenseChallenge; this key must stay the same in any other
         * parameter type that sends it.
         */
        @JsonProperty("playbackEnvelope")
        public String getPlaybackEnvelope() {
            return mPlaybackEnvelope;
        }

        @JsonProperty("deviceCapabilityFamily")
        public String getDeviceCapabilityFamily() {
            return mDeviceCapabilityFamily;
        }
    }
}
