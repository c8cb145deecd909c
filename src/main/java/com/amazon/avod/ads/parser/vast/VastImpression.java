/*
 * Impression URI of an ad; a null URI throws NullPointerException from the Guava check.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public class VastImpression {
    public final URI mUri;

    public VastImpression(final String id, @Nonnull final URI uri) {
        checkNotNull(uri, "uri");
        mUri = uri;
    }
}
