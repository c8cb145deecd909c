/*
 * Contract for nodes of an ad tree, covering listing creatives, resolving wrappers and sending
 * error and impression beacons.
 */
package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdException;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.Duration;

import java.net.URI;
import java.util.List;

/**
 * A node of the ad tree: its creatives, wrapper resolution and error and impression beacons.
 */
public interface AdNode {
    List<Creative> getDisplayableCreatives();

    /**
     * True while the node still has wrapper documents to fetch; resolveExternalEntities is the
     * call that fetches them.
     */
    boolean hasUnresolvedEntities();

    /**
     * Fetches the documents of unresolved wrappers.
     */
    void resolveExternalEntities() throws AdException;

    /**
     * Both beacon calls can fail on the network with AdNetworkException, which callers must
     * handle.
     */
    void sendError(AdInfoErrorCode errorCode, Duration playHead, URI assetUri) throws AdNetworkException;

    void sendImpression(Duration playHead, URI assetUri, String impressionId) throws AdNetworkException;
}
