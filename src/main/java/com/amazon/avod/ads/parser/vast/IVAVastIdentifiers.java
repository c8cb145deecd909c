package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

/**
 * VAST IVA Identifiers. Its fetched from the <Identifiers> tag
 */
public class IVAVastIdentifiers {
    public final String mBidId;
    public final String mCreativeId;

    public static class IVAVastIdentifiersBuilder {
        public String mAdId;
        public String mImpressionId;
        public String mBidId;
        public String mCreativeId;
    }

    /**
     * Constructed using the builder
     * @param identifiersBuilder builder holding the identifier values
     */
    public IVAVastIdentifiers(@Nonnull IVAVastIdentifiersBuilder identifiersBuilder) {
        // The values are copied without checks, so either may be null.
        mBidId = identifiersBuilder.mBidId;
        mCreativeId = identifiersBuilder.mCreativeId;
    }
}
