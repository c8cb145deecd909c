/*
 * Exposes an Adroit protection header as a PlayReady ProtectionHeader whose data is the header's
 * base64 string. The constructor rejects a null header and null or empty encoded data, so
 * getBase64EncodedData always has content to return.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyProtectionHeader;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

public class SmoothStreamProtectionHeader implements ProtectionHeader {

    public final RubyProtectionHeader mHeader;

    public SmoothStreamProtectionHeader(@Nonnull final RubyProtectionHeader header) {
        mHeader = Preconditions.checkNotNull(header, "header");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(header.mEncodedProtectionData),
                "encodedProtectionData");
    }

    @Override
    public DrmScheme getDrmScheme() {
        // Always PlayReady; the header's contents are not inspected.
        return DrmScheme.PLAYREADY;
    }

    @Override
    public String getBase64EncodedData() {
        return mHeader.mEncodedProtectionData;
    }
}
