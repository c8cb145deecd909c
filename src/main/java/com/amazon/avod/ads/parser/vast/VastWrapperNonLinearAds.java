/*
 * Container for a wrapper ad's non-linear block, implementing VastNonLinearAds like the inline
 * variant; it keeps the tracking events list as passed in.
 */
package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Container class for VASTNonLinear objects.
 */
public class VastWrapperNonLinearAds implements VastNonLinearAds {
	public final List<VastTracking> mTrackingEvents;
	public final List<VastWrapperNonLinear> mNonLinear;

	public VastWrapperNonLinearAds(
			@Nonnull final List<VastTracking> trackingEvents,
			@Nonnull final List<VastWrapperNonLinear> nonLinears) {
		mTrackingEvents = trackingEvents;
		mNonLinear = null;
	}
}
