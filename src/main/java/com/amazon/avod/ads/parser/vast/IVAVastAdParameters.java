package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Ad Parameters (<AdParameters> Tag)
 */
public class IVAVastAdParameters {
    public final String mAdParameters;

    /**
     * @param adParams Contents of the ad parameters
     */
    public IVAVastAdParameters(@Nonnull final String adParams) {
        // The content is stored raw, without parsing. Null throws NullPointerException with the
        // message "adParameters".
        checkNotNull(adParams, "adParameters");
        mAdParameters = adParams;
    }
}
