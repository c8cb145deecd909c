package com.amazon.atv.cuepoint;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum representing {@link ManifestFormat}
 *
 * Holds a single String value representing the underlying enum type.
 */
public enum ManifestFormat implements NamedEnum {
        VMAP_VAST("VMAP_VAST"),
        SMARTXML("SMARTXML");

    /**
     * The wire string for the constant. Renaming a constant must leave this string unchanged.
     */
    public final String strValue;

    ManifestFormat(final String enumValue) {
        strValue = enumValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
    
}
