/*
 * Base for non-linear creative elements: it requires width and height to be present and keeps only
 * the click-tracking URIs and tracking events. The other attributes are accepted but not stored.
 * VastInlineNonLinear extends it and adds a resource.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class VastWrapperNonLinear {
	public final List<URI> mNonLinearClickTracking;
	public final List<VastTracking> mTrackingEvents;

	public VastWrapperNonLinear(
			// OPTIONAL
			@Nullable final String id,
			// REQUIRED
			@Nonnull final Integer width,
			// REQUIRED
			@Nonnull final Integer height,
			@Nullable final Integer expandedWidth,
			@Nullable final Integer expandedHeight,
			// JAVA, Boolean
			@Nullable final Boolean scalable,
			// JAVA, Boolean
			@Nullable final Boolean maintainAspectRatio,
			@Nullable final VastTimeSpan minSuggestedDuration,
			@Nullable final String apiFramework,
			@Nonnull final List<URI> nonLinearClickTrackingList,
			@Nonnull final List<VastTracking> trackingEvents) {
		// Width and height are boxed Integers, so this null check is what enforces them; their
		// values are not range-checked.
		checkNotNull(width, "width");
		checkNotNull(height, "height");
		mNonLinearClickTracking = nonLinearClickTrackingList;
		mTrackingEvents = trackingEvents;
	}
}
