package com.amazon.avod.playback.smoothstream.rubymanifestparser;

/**
 * Holds the encoded protection data taken from element 1 of the protection header metadata.
 */
public class RubyProtectionHeader {

    public final String mEncodedProtectionData;

    /**
     * Constructor.
     *
     * @param systemId              The system id used for encoding protection.
     * @param encodedProtectionData Encoded protection data.
     */
    public RubyProtectionHeader(final String systemId, final String encodedProtectionData) {
        mEncodedProtectionData = encodedProtectionData;
    }

}
