package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyProtectionHeader;

/**
 * Defines an abstracted version of the smooth streams manifest.
 */
@Deprecated
public interface Manifest {

    /**
     * Provides an array of the available {@link StreamIndex} within the manifest.
     */
    StreamIndex[] getAvailableStreams();

    /**
     * Gets the content duration.
     */
    long getDuration();

    /**
     * Gets the manifest major version.
     */
    int getMajorVersion();

    /**
     * Gets the manifest minor version.
     */
    int getMinorVersion();

    /**
     * Gets the protection header for the manifest.
     */
    RubyProtectionHeader getProtectionHeader();

    /**
     * Gets the time scale of the manifest.
     */
    long getTimeScale();
}
