/*
 * An implementation exposes the header only as encoded text plus its scheme, as two separate
 * getters; nothing here decodes the data.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.playback.drm.DrmScheme;

/**
 * The DRM protection header of a manifest: its data, Base64 encoded, and the scheme it is for.
 */
public interface ProtectionHeader {

    String getBase64EncodedData();

    DrmScheme getDrmScheme();
}
