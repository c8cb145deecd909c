package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

/**
 * This is raw <code>HTML</code> code to render the creative.
 */
public class VastResourceHTML implements VastResource {
    public final String mHTML;

    // TODO: Need to unpack this, pretty confused on this one
    public VastResourceHTML(
            // TODO: Need to figure out what the true default here is
            final boolean cdata,
            @Nonnull final String html) {
        // The cdata flag is not kept. html is stored as given, without a null check.
        mHTML = html;
    }
}
