package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

/**
 * The type of an extension produced by the ad server.
 * It corresponds to the type attribute of extension tags such as <Extension type=skippable />.
 */
public enum VastExtensionType {
    SKIPPABLE("skippable"),
    CONTENT_METADATA("contentMetadata"),
    WATCHLIST("watchlist");

    public final String mStringRepresentation;

    VastExtensionType(@Nonnull final String stringForm) {
        mStringRepresentation = stringForm;
    }

    /**
     * This overloads equals with a String parameter and does not override Object.equals. The
     * comparison is case-sensitive: SKIPPABLE.equals("skippable") is true, while "Skippable" is
     * false.
     */
    public boolean equals(@Nonnull final String otherType) {
        return mStringRepresentation.equals(otherType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String toString() {
        // Returns the string form rather than the constant name, so lookups by constant name need
        // name().
        return mStringRepresentation;
    }
}
