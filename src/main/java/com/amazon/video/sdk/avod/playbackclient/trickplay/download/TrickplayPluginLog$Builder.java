package com.amazon.video.sdk.avod.playbackclient.trickplay.download;

import com.google.common.base.Preconditions;

public class TrickplayPluginLog$Builder {
    public int mNumParsedImages = -1;

    /**
     * Checks that the BIF file load time is not negative
     */
    public TrickplayPluginLog$Builder withBifFileLoadTime(long loadTimeMs) {
        // Zero is accepted; a negative value throws IllegalArgumentException.
        Preconditions.checkArgument(loadTimeMs >= 0, "bif file time cannot be negative");
        return this;
    }

    /**
     * Checks that the manifest creation time is not negative
     */
    public TrickplayPluginLog$Builder withCreateManifestTime(long timeMs) {
        // Zero is accepted; a negative value throws IllegalArgumentException.
        Preconditions.checkArgument(timeMs >= 0, "Create manifest time cannot be negative");
        return this;
    }
}
