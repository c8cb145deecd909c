/*
 * Holds one supplemental property as an immutable pair of scheme id URI and value.
 */
package com.amazon.avod.smoothstream.dash;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Represents the SupplementalProperty element from a Representation in MPD.
 */
public class SupplementalProperty {

    @Nonnull public final String mSchemeIdUri;
    @Nonnull public final String mValue;

    /**
     * Throws NullPointerException naming the parameter when either argument is null.
     */
    public SupplementalProperty(@Nonnull final String schemeIdUri, @Nonnull final String value) {
        mSchemeIdUri = checkNotNull(schemeIdUri, "schemeIdUri");
        mValue = checkNotNull(value, "value");
    }
}
