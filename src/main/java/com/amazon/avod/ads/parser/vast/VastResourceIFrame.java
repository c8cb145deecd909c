package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This is the <code>URI</code> of the iFrame resource used to render the creative.
 * Alternatively, this can be the code used to render the creative (e.g JavaScript etc).
 */
@SuppressWarnings("unused")
public class VastResourceIFrame implements VastResource {
    public final URI mUri;

    public VastResourceIFrame(@Nonnull final URI uri) {
        // A null uri throws NullPointerException, so mUri is never null.
        checkNotNull(uri, "uri");
        mUri = uri;
    }
}
