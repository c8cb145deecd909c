/*
 * A nested Builder checks timing values as they are set, each method returning the builder so that
 * calls chain, as in new Builder().withBifFileLoadTime(0).withCreateManifestTime(12).
 */
package com.amazon.video.sdk.avod.playbackclient.trickplay.download;

import com.google.common.base.Preconditions;

/**
 * Log of one trickplay plugin load: the BIF file load and manifest creation times and the number of
 * images parsed.
 */
public class TrickplayPluginLog {
    public static class Builder {
        /**
         * Public field written directly, not through a method; it starts at -1.
         */
        public int mNumParsedImages = -1;

        /**
         * Checks that the BIF file load time is not negative
         */
        public Builder withBifFileLoadTime(long loadTimeMs) {
            // Zero is accepted; a negative value throws IllegalArgumentException.
            Preconditions.checkArgument(loadTimeMs >= 0, "bif file time cannot be negative");
            // Reached only after the check passes, so a negative time ends the chain with the
            // exception.
            return this;
        }

        /**
         * Checks that the manifest creation time is not negative
         */
        public Builder withCreateManifestTime(long timeMs) {
            // Zero is accepted; a negative value throws IllegalArgumentException.
            Preconditions.checkArgument(timeMs >= 0, "Create manifest time cannot be negative");
            return this;
        }
    }
}
