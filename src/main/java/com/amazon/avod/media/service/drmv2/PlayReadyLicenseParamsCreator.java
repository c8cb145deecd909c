/*
 * Holds a PlayReady request parameter object inside a class that is never instantiated. The object
 * checks its five strings for null when it is built. It exposes them both as public final fields
 * and through getters. The @JsonProperty annotations on those getters fix the JSON keys, and the
 * object is typed as ResourceParams.
 */
package com.amazon.avod.media.service.drmv2;

import com.amazon.avod.prs.ResourceParams;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Holds the request parameters of a licence request to the playback resource service.
 */
public final class PlayReadyLicenseParamsCreator {
    /**
     * Private and empty; only the nested type is meant to be used.
     */
    private PlayReadyLicenseParamsCreator() {
    }

    /**
     * Request parameters for a PlayReady license. All five values are required; a null argument throws
     * NullPointerException naming that parameter, so every field is non-null after construction.
     */
    public static class PlayReadyParams implements ResourceParams {
        /**
         * Public and final, so the values cannot change after the constructor's checks and can be
         * read without the getters.
         */
        public final String mLicenseChallenge;
        public final String mPlaybackEnvelope;
        public final String mKeyId;
        public final String mPackagingFormat;
        public final String mDeviceCapabilityFamily;

        public PlayReadyParams(
                final String licenseChallenge,
                final String playbackEnvelope,
                final String keyId,
                final String packagingFormat,
                final String deviceCapabilityFamily) {
            // The checks run in argument order, so with several nulls the exception names the
            // first; for example, licenseChallenge is reported before keyId. Only null is
            // rejected, so an empty string passes.
            mLicenseChallenge = Preconditions.checkNotNull(licenseChallenge, "licenseChallenge");
            mPlaybackEnvelope = Preconditions.checkNotNull(playbackEnvelope, "playbackEnvelope");
            mKeyId = Preconditions.checkNotNull(keyId, "keyId");
            mPackagingFormat = Preconditions.checkNotNull(packagingFormat, "packagingFormat");
            mDeviceCapabilityFamily = Preconditions.checkNotNull(deviceCapabilityFamily, "deviceCapabilityFamily");
        }

        /**
         * The JSON key comes from this annotation, not from the getter name, so renaming a getter
         * leaves the serialized key unchanged.
         */
        @JsonProperty("licenseChallenge")
        public String getLicenseChallenge() {
            return mLicenseChallenge;
        }

        /**
         * Like the getter above, this returns its field under the key named in its annotation.
         */
        @JsonProperty("playbackEnvelope")
        public String getPlaybackEnvelope() {
            return mPlaybackEnvelope;
        }

        @JsonProperty("keyId")
        public String getKeyId() {
            return mKeyId;
        }

        @JsonProperty("packagingFormat")
        public String getPackagingFormat() {
            return mPackagingFormat;
        }

        @JsonProperty("deviceCapabilityFamily")
        public String getDeviceCapabilityFamily() {
            return mDeviceCapabilityFamily;
        }
    }
}
