/*
 * Groups the tracking events of an inline non-linear ad block with the list of its non-linear
 * creatives; the constructor stores both lists as given.
 */
package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Container class for NonLinears in a VAST response.
 */
public class VastInlineNonLinearAds implements VastNonLinearAds {
    public final List<VastTracking> mTrackingEvents;
    public final List<VastInlineNonLinear> mNonLinear;

    public VastInlineNonLinearAds(
            @Nonnull final List<VastTracking> trackingEvents,
            @Nonnull final List<VastInlineNonLinear> nonLinears) {
        mTrackingEvents = trackingEvents;
        // checkNotNull returns its argument, so a null list throws NullPointerException naming
        // "nonLinear".
        this.mNonLinear = checkNotNull(nonLinears, "nonLinear");
    }
}
