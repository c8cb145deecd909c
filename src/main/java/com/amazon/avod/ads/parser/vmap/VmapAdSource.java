/*
 * Keeps the inline VAST data and the ad tag URI read from an AdSource element; neither is checked,
 * so either may be null.
 */
package com.amazon.avod.ads.parser.vmap;

/** Holds data from the AdSource element */
public class VmapAdSource {
    public final VmapAdTagURI mAdTagURI;
    public final VmapVastAdData mVastData;

    public VmapAdSource(final String id, final Boolean allowMultipleAds, final Boolean followRedirects,
            final VmapVastAdData vastData, final VmapAdTagURI adTagURI, final VmapCustomAdData customAdData) {
        mVastData = vastData;
        mAdTagURI = adTagURI;
    }
}
