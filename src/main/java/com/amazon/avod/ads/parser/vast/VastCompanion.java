/*
 * Holds a companion ad's size, resource, tracking events and click-tracking list, and checks only
 * that width and height are not negative.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;

public class VastCompanion {
    public final int mWidth;
    public final int mHeight;

    public final VastResource mResource;
    public final List<VastTracking> mTrackingEvents;
    public final List<VastCompanionClickTracking> mCompanionClickTracking;

    /**
     * A negative width or height throws IllegalArgumentException: a width of -1 fails and 0
     * passes. The resource and click-tracking list are stored without null checks, and
     * trackingEvents may be null.
     */
    public VastCompanion(@Nullable final String id, int width, int height, @Nullable Integer assetWidth, @Nullable Integer assetHeight,
            @Nullable Integer expandedWidth, @Nullable Integer expandedHeight, @Nullable final String apiFramework,
            @Nullable final String adType, @Nonnull final VastResource resource, @Nullable final List<VastTracking> trackingEvents,
            @Nullable final URI altText, @Nonnull final List<VastCompanionClickTracking> cct,
            @Nullable final String adSlotId, @Nullable final VastAdParameters adParametersXml) {
        checkArgument(width >= 0);
        checkArgument(height >= 0);
        mWidth = width;
        mHeight = height;
        mResource = resource;
        mTrackingEvents = trackingEvents;
        mCompanionClickTracking = cct;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }
}
