/*
 * Sends tracking beacons while an ad node and its ancestors are walked. On each node it is called
 * on, it looks at the creatives in that node's holder that share the held creative's type. It
 * sends every tracking URI whose event type matches, filling macros from the play head, asset URI
 * and consumption id.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;

import java.net.URI;

/**
 * Sends the beacons of the specified tracking event type for the creatives of the same creative type
 * held by each node it is called on.
 */
public class CreativeTrackingCaller implements AdInfoNode.ThrowingParentCaller<AdNetworkException> {
    public final Creative creative;
    public final VastTrackingEventType type;
    public final Duration playHead;
    public final URI assetUri;
    public final String consumptionId;

    public CreativeTrackingCaller(final Creative creative, final VastTrackingEventType type,
                                  final Duration playHead, final URI assetUri, final String consumptionId) {
        this.creative = creative;
        this.type = type;
        this.playHead = playHead;
        this.assetUri = assetUri;
        this.consumptionId = consumptionId;
    }

    @Override
    public void call(final AdInfoNode node) throws AdNetworkException {
        AdCreativeHolderNode container = node.mInfoContainer;
        // Nodes without a creative holder are skipped.
        if (container != null) {
            for (Creative target : container.getCreatives(creative.getCreativeType())) {
                for (VastTracking tracker : target.mTrackingEvents) {
                    // Compares enum identity, so several trackers of the same type each get their
                    // own beacon.
                    if (tracker.mEventType == type) {
                        // The held creative's client is used, even for the creatives of ancestor
                        // nodes.
                        AdHttpClient httpClient = creative.mHttpClient;
                        // The third macro value is always null here.
                        httpClient.sendBeacon(tracker.mUri,
                                httpClient.createVastMacroMap(this.playHead,
                                        this.assetUri, null, this.consumptionId));
                    }
                }
            }
        }
    }
}
