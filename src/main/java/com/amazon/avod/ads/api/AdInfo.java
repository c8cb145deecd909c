/*
 * Describes one resolved ad as a node of the ad tree: its ids, the playable ads beneath it, the
 * skip rules it inherits, and beacon calls for interactive ads that can fail with
 * AdNetworkException.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdNode;

import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * One ad of an ad document (or a pod of them), with the beacons sent for it.
 */
public interface AdInfo extends AdNode {
    String getAdId();

    String getAdServer();

    /**
     * @return the resolved ads that can be shown, in play order.
     */
    List<AdInfo> getDisplayableAds();

    /**
     * @return the skip rules of the wrapper above this ad, or null.
     */
    AdSkipInfo getParentSkipInfo();

    void sendIVAError(String errorCode, URI uri, String atTime) throws AdNetworkException;

    void sendIVATrackers(URL url) throws AdNetworkException;
}
