package com.amazon.avod.drm;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;

/**
 * For clear (or other unencrypted content), no special intialization steps are needed,
 * we can just directly play the content.
 */
public class ClearContentDecryptionContext implements DecryptionContext {
    @Override
    public void initialize() {
        /// No initialization needed for clear content.
    }

    /**
     * The exception is ignored rather than rethrown, so clear content never fails here.
     */
    @Override
    public void repairDecryptionInitializationFailure(final MediaException e) {
        /// No initialization needed for clear content.
    }

    @Override
    public void shutdown() {
        /// No shutdown needed for clear content.
    }

    @Override
    public DrmScheme getDrmScheme() {
        // Always NONE, whatever the content.
        return DrmScheme.NONE;
    }
}
