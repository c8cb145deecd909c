package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This is the URI of the static resource used to render the creative.
 */
@SuppressWarnings("unused")
public class VastResourceStatic implements VastResource {

    public final String mCreativeType;

    public final URI mUri;

    /**
     * Creates a new instance of a VastResourceStatic, copying the creativeType and uri.
     * @param creativeType the creative objects creativeType attribute
     * @param uri the resource object's URI
     */
    public VastResourceStatic(
            @Nonnull final String creativeType,
            @Nonnull final URI uri) {
        // Each check runs before its assignment, so a null creativeType fails before uri is looked
        // at. Neither field can end up null.
        checkNotNull(creativeType, "creativeType");
        mCreativeType = creativeType;
        checkNotNull(uri, "uri");
        mUri = uri;
    }

}
