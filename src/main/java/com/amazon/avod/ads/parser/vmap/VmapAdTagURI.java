/*
 * Wraps the URI of an AdTagURI element; the constructor throws NullPointerException if the
 * template type or the URI is null.
 */
package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Preconditions;

import java.net.URI;

/** Holds data from the AdTagURI element */
public class VmapAdTagURI {
    public final URI mUri;

    public VmapAdTagURI(final VmapAdTagURITemplateType templateType, final URI uri) {
        Preconditions.checkNotNull(templateType, "templateType");
        this.mUri = Preconditions.checkNotNull(uri, "uri");
    }
}
