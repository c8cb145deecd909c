/*
 * Immutable holder for a DASH protection string and its DRM scheme; construction rejects a null or
 * empty string and a null scheme.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Concrete implementation of {@link ProtectionHeader} which specifically represents the protection
 * header associated with DASH manifests.
 */
public class DashProtectionHeader implements ProtectionHeader {

    public final String mProtectionInfo;
    public final DrmScheme mDrmScheme;

    public DashProtectionHeader(final String protectionInfo, final DrmScheme drmScheme) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(protectionInfo), "protectionInfo");
        mProtectionInfo = protectionInfo;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    @Override
    public String getBase64EncodedData() {
        // Returns the string unchanged, with no encoding done here, so callers receive whatever
        // encoding it had when it was passed to the constructor.
        return mProtectionInfo;
    }

    @Override
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }
}
