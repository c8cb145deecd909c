package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Fetches url of Interactive Creative
 */
public class IVAVastInteractiveCreativeFile {
    public final String mCreativeUrl;

    /**
     * @param creativeUrl Url of the Interactive Creative
     */
    public IVAVastInteractiveCreativeFile(@Nonnull final String creativeUrl) {
        // The URL stays a plain string and is not parsed into a URI here. Only null is rejected.
        checkNotNull(creativeUrl, "creativeUrl");
        mCreativeUrl = creativeUrl;
    }
}
