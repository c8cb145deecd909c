package com.amazon.avod.ads.parser.vast;

/**
 * Ad system that served the ad.
 */
public class VastAdSystem {
    /**
     * This may be null, because no check is applied.
     */
    public final String mAdServer;

    /**
     * @param adServer indicates the server that determined which ad(s) to include.
     */
    public VastAdSystem(final String adId, final String adServer) {
        mAdServer = adServer;
    }
}
