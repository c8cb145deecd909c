/*
 * Keeps the value of an MPD essential-property element; the scheme URI is checked to be non-null
 * but is not stored.
 */
package com.amazon.avod.smoothstream.dash;

import com.google.common.base.Preconditions;

/**
 * Holder for the ESSENTIAL_PROPERTY element within the MPD.
 */
public class EssentialProperty {
    public final String mValue;

    public EssentialProperty(final String schemeIdUri,
                             final String value) {
        Preconditions.checkNotNull(schemeIdUri, "schemeIdUri");
        mValue = Preconditions.checkNotNull(value, "value");
    }
}
