package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.smoothstream.manifest.Manifest;

/**
 * Checks a parsed manifest before playback uses it.
 */
public interface ManifestValidator {
    /**
     * @return the manifest to play
     * @throws ManifestValidationException when the manifest can not be played
     */
    Manifest validate(Manifest manifest) throws ManifestValidationException;
}
