package com.amazon.avod.content.urlvending;

import com.google.common.collect.ImmutableMap;

/**
 * Manifest format for ads data
 */
public enum CuepointManifestFormat {
    VMAP_VAST,
    SMARTXML;

    /**
     * A map from string value of ManifestFormat to its corresponding enum value.
     */
    public static final ImmutableMap<String, CuepointManifestFormat> MANIFEST_FORMAT;
    static {
        // Keys are the exact constant names and lookups are case-sensitive. A new constant must be
        // added here or it will never be matched.
        ImmutableMap.Builder<String, CuepointManifestFormat> builder = new ImmutableMap.Builder<>();
        builder.put(VMAP_VAST.name(), VMAP_VAST);
        builder.put(SMARTXML.name(), SMARTXML);
        MANIFEST_FORMAT = builder.build();
    }

    @Override
    public String toString() {
        return name();
    }
}
