/*
 * Turns a parsed VastDocument into AdInfoNode trees. Ads that carry a sequence are sorted by it
 * and placed as children under one pod node; ads without one go into a flat buffet list.
 * retrieveAdDocument fetches the XML text through AdHttpClient with its configured retries and
 * timeout, parses it with VastVmapParser and VastDocumentParser, and builds an AdDocument from the
 * result. AdCreativeHolderNode.resolveExternalEntities calls it to follow wrapper redirects.
 */
package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.parsers.VastDocumentParser;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;

public class AdDocument {

    /**
     * Stateless and shared by every instance to sort pod candidates.
     */
    public static final AdInfoComparator AD_INFO_COMPARATOR = new AdInfoComparator();

    public final AdHttpClient mHttpClient;
    public final VastDocument mInnerAdDocument;
    public final AdInfoNode mAdPod;
    /**
     * Never null; it is empty when no ad lacks a sequence.
     */
    public final List<AdInfoNode> mAdBuffet;

    public AdDocument(@Nonnull final AdHttpClient httpClient, @Nonnull final VastDocument adDocument) {
        mHttpClient = Objects.requireNonNull(httpClient);
        mInnerAdDocument = Objects.requireNonNull(adDocument);
        // Single pass over our ad list performing ad grouping and ad buffet creation.
        final ArrayList<AdInfoNode> adPodCandidate = new ArrayList<AdInfoNode>();
        final ArrayList<AdInfoNode> adBuffet = new ArrayList<AdInfoNode>();
        final List<VastAd> ads = mInnerAdDocument.mAds;
        // A null ad list gives a null pod and an empty buffet.
        if (ads != null) {
            for (final VastAd vastAd : ads) {
                // Whether mSequence is present is the only thing that decides between pod and
                // buffet.
                if (vastAd.mSequence != null) {
                    adPodCandidate.add(new AdInfoNode(mHttpClient, vastAd, false));
                } else {
                    adBuffet.add(new AdInfoNode(mHttpClient, vastAd, false));
                }
            }
        }
        // Trims the backing arrays; mAdBuffet keeps its list for the life of the object.
        adPodCandidate.trimToSize();
        adBuffet.trimToSize();

        // The pod node is built with no ad and the flag true, and it exists only when at least one
        // sequenced ad is present. Sequences 3, 1, 2 become children 1, 2, 3. Collections.sort is
        // stable, so equal sequences keep their document order.
        if (adPodCandidate.size() > 0) {
            // Order ads correctly.
            Collections.sort(adPodCandidate, AD_INFO_COMPARATOR);
            final AdInfoNode adPod = new AdInfoNode(mHttpClient, null, true);
            for (final AdInfoNode adPodChild : adPodCandidate) {
                adPod.addChild(adPodChild);
            }
            mAdPod = adPod;
        } else {
            mAdPod = null;
        }

        mAdBuffet = adBuffet;
    }

    /**
     * Retrieves the Ad document at the given Uri.
     *
     * @param uri URI from which to retrieve the xml document.
     * @return The interpreted ad model object.
     * @throws AdParsingException Thrown if there was an issue while parsing the VAST document from the server.
     * @throws AdNetworkException Thrown if there was a problem communicating with the server. Typically due to a network error.
     */
    public static AdDocument retrieveAdDocument(@Nonnull final AdHttpClient adHttpClient, @Nonnull final URI uri) throws AdParsingException, AdNetworkException {
        Objects.requireNonNull(adHttpClient);
        final String documentText;
        try {
            // uri.toURL throws IllegalArgumentException for a URI that is not absolute and
            // MalformedURLException for an unknown protocol. Both are wrapped as
            // AdNetworkException, the same type the fetch itself raises.
            documentText = adHttpClient.processHttpRequest(uri.toURL(), adHttpClient.mParameters.getRequestRetries(), adHttpClient.mParameters.getRequestTimeout());
        } catch (final IllegalArgumentException e) {
            throw new AdNetworkException(e);
        } catch (final MalformedURLException e) {
            throw new AdNetworkException(e);
        }
        final VastDocument adDoc;
        try {
            // A null response raises inside the try, so it surfaces as AdParsingException rather
            // than as a bare NullPointerException.
            Preconditions.checkNotNull(documentText, "documentText");
            // The text is encoded as UTF-8 bytes so the pull parser reads a byte stream.
            final ByteArrayInputStream encodedStream = new ByteArrayInputStream(documentText.getBytes(Charsets.UTF_8));
            final InputStream xmlStream = new BufferedInputStream(encodedStream);
            try {
                final XmlPullParser parser = VastVmapParser.createParser(xmlStream);
                adDoc = VastDocumentParser.parse(parser);
            } finally {
                // Closes the stream whether or not parsing succeeds.
                xmlStream.close();
            }
        } catch (final Exception e) {
            throw new AdParsingException(e);
        }

        return new AdDocument(adHttpClient, adDoc);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper objectString = MoreObjects.toStringHelper(AdDocument.class);
        objectString.add("Contains Ad Pod", mAdPod != null);
        objectString.add("Buffet Size", mAdBuffet.size());
        return objectString.toString();
    }

    public static class AdInfoComparator implements Serializable, Comparator<AdInfoNode> {

        private AdInfoComparator() { }

        @Override
        public int compare(final AdInfoNode o1, final AdInfoNode o2) {
            // Compares only the sequence values, so ads with equal sequences count as equal.
            return ComparisonChain.start().compare(o1.getSequence(), o2.getSequence()).result();
        }

    }
}
