package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A parent caller holding a creative and the list to collect output into.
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
     * Collects the tracking events of the node's creatives of the held creative's type.
     */
    @Override
    public void call(@Nonnull final AdInfoNode infoNode) {
        final AdCreativeHolderNode container = infoNode.mInfoContainer;
        if (container != null) {
            for (final Creative target : container.getCreatives(creative.getCreativeType())) {
                outputList.addAll(target.mTrackingEvents);
            }
        }
    }

}
