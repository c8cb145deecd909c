/*
 * Reads the shared playback config at construction and supplies a validator that returns any
 * manifest, null included, unchanged.
 */
package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;

import javax.annotation.Nullable;

/**
 * Holds the playback configuration used for manifest validation and provides a no-op validator.
 */
public class ManifestValidatorFactory {

    public final SmoothStreamingPlaybackConfig mConfig;

    public ManifestValidatorFactory() {
        // Every factory takes the same singleton, so all instances share one config object.
        mConfig = SmoothStreamingPlaybackConfig.INSTANCE;
    }

    public static class NoopManifestValidator implements ManifestValidator {
        @Nullable
        @Override
        public Manifest validate(@Nullable Manifest manifest) throws ManifestValidationException {
            return manifest;
        }
    }
}
