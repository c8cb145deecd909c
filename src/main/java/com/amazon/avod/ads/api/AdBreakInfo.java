/*
 * Wraps a parsed VMAP ad break. Construction derives the break's offset, and a later
 * retrieveAdInfo call fills the ad document, either from inline VAST data or over HTTP with the
 * held client.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdDocument;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapAdSource;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * One VMAP ad break: where it goes and, once retrieved, its VAST ad document.
 */
public class AdBreakInfo {
    public final VmapAdBreak mInnerAdBreak;
    public final AdHttpClient mHttpClient;
    public final Offset mOffset;
    /** Null until {@link #retrieveAdInfo()} succeeds. */
    public AdDocument mDocument;

    public AdBreakInfo(@Nonnull final VmapAdBreak innerAdBreak, @Nonnull final AdHttpClient httpClient) {
        mInnerAdBreak = Preconditions.checkNotNull(innerAdBreak, "innerAdBreak");
        mHttpClient = Preconditions.checkNotNull(httpClient, "httpClient");
        mOffset = new Offset(innerAdBreak.mTimeOffset);
    }

    /**
     * Takes the VAST document inlined in the break's ad source, or fetches it from the ad
     * source's ad tag URI.
     */
    public void retrieveAdInfo() throws AdNetworkException, AdParsingException {
        final VmapAdSource adSource = mInnerAdBreak.mAdSource;
        // Inline VAST data wins when both it and an ad tag URI are present, which avoids a network
        // call.
        if (adSource != null && adSource.mVastData != null) {
            mDocument = new AdDocument(mHttpClient, adSource.mVastData.mVastDocument);
        } else if (adSource != null && adSource.mAdTagURI != null) {
            // If the fetch throws, the assignment never happens, so mDocument keeps its earlier
            // value.
            mDocument = AdDocument.retrieveAdDocument(mHttpClient, adSource.mAdTagURI.mUri);
        } else {
            // When there is no ad source, or the source has neither inline data nor a URI, the
            // break is reported as a parse failure that wraps an IllegalStateException.
            throw new AdParsingException(new IllegalStateException(
                    "Ad break " + mInnerAdBreak.mBreakId + " has no ad source"));
        }
    }
}
