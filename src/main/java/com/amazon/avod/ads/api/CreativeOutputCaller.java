package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.parser.vast.VastTracking;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A parent caller holding a creative and the list to collect the time-based beacons of its
 * creative type into.
 */
public class CreativeOutputCaller implements AdInfoNode.ParentCaller {
    public final Creative creative;
    public final List outputList;

    /**
     * Holds only the creative and the list that node visits collect their results into.
     */
    public CreativeOutputCaller(final Creative creative, final List outputList) {
        this.creative = creative;
        this.outputList = outputList;
    }

    /**
     * Collects a beacon for each time-based tracking event, with an offset, of the node's
     * creatives of the held creative's type.
     */
    @Override
    public void call(@Nonnull final AdInfoNode infoNode) {
        final AdCreativeHolderNode container = infoNode.mInfoContainer;
        if (container != null) {
            for (final Creative target : container.getCreatives(creative.getCreativeType())) {
                for (final VastTracking tracking : target.mTrackingEvents) {
                    final Beacon beacon = new Beacon(tracking, creative.mHttpClient);
                    if (Creative.TIME_BASED_EVENTS.contains(tracking.mEventType) && beacon.getOffset() != null) {
                        outputList.add(beacon);
                    }
                }
            }
        }
    }

}
