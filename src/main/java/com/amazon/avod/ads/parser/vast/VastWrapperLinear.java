package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * wrapper object for the data we can load and hold from a linear element in the wrapper hierarchy
 */
public class VastWrapperLinear implements VastCreativeContent {

    /**
     * The icons to display.
     */
    public final List<VastIcon> mIcons;

    /**
     * The tracking events from this wrapper.
     */
    public final List<VastTracking> mTrackingEvents;

    /**
     * The videoClicks elements extracted from the ad chain.
     */
    public final VastVideoClicks mVideoClicks;

    /**
     * Keeps the given lists and clicks object by reference, without copying, so later changes to
     * them show through these public fields.
     */
    public VastWrapperLinear(@Nonnull final List<VastIcon> icons,
            @Nonnull final List<VastTracking> trackingEvents,
            @Nonnull final VastVideoClicks videoClicks) {
        mIcons = icons;
        mTrackingEvents = trackingEvents;
        mVideoClicks = videoClicks;
    }
}
