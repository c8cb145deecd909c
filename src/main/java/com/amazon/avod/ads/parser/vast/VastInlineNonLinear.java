package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The NonLinear element describes a non-linear advertisement.
 * TODO: Add documentation on how it gets rendered and displayed
 */
public class VastInlineNonLinear extends VastWrapperNonLinear {
    /**
     * The resource that renders this non-linear, such as a static, iFrame or HTML resource.
     */
    public final VastResource mResource;

    /**
     *
     * @param id
     * @param width REQUIRED -- Manually check for not null
     * @param height REQUIRED -- Manually check for not null
     * @param expandedWidth
     * @param expandedHeight
     * @param scalable
     * @param maintainAspectRatio
     * @param minSuggestedDuration
     * @param apiFramework
     * @param nonLinearClickTrackingList
     * @param trackingEvents
     * @param clickThrough
     */
    public VastInlineNonLinear(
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
            @Nonnull final List<VastTracking> trackingEvents,
            @Nonnull final VastResource resource,
            @Nullable final URI clickThrough,
            @Nullable final VastAdParameters adParameters) {
        // The parent constructor checks width and height for null. resource, clickThrough and
        // adParameters are not passed to it.
        super(id, width, height, expandedWidth, expandedHeight, scalable, maintainAspectRatio, minSuggestedDuration, apiFramework, nonLinearClickTrackingList, trackingEvents);
        // resource is stored as given. clickThrough and adParameters are not kept at all.
        mResource = resource;
    }
}
