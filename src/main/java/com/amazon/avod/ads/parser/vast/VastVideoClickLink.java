package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The VastVideoClickLink class represents an Element that contains a link
 */
public class VastVideoClickLink {
    /**
     * The ClickThrough URI. MAY NOT be <code>null</code>.
     */
    public final URI mUri;

    /**
     * Creates a new instance of a VastVideClickLink, copying the id and uri.
     *
     * @param id the object's id attribute
     * @param uri the object's URI
     */
    public VastVideoClickLink(@Nullable final String id, @Nonnull final URI uri) {
        final String itemName = "uri";
        // A null uri throws NullPointerException with the message "uri". id is accepted but not
        // kept.
        checkNotNull(uri, itemName);
        mUri = uri;
    }

}
