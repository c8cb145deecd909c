/*
 * Base type for ad creatives. It holds the parent holder node, the HTTP client used for beacons,
 * the tracking events and the creative id, and subclasses supply the type tag and whether the
 * creative is displayable. TIME_BASED_EVENTS is the shared set of event types that beacon
 * collection treats as time-based.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Represents an ad creative.
 */
public abstract class Creative {
    /**
     * Holds the quartile and progress event types, and is filled once by the static block below.
     */
    public static final Set<VastTrackingEventType> TIME_BASED_EVENTS;

    static {
        VastTrackingEventType[] timeBasedEvents = {
                VastTrackingEventType.firstQuartile,
                VastTrackingEventType.midpoint,
                VastTrackingEventType.thirdQuartile,
                VastTrackingEventType.progress};

        final Set<VastTrackingEventType> timeBasedEventsSet;
        timeBasedEventsSet = Sets.newHashSetWithExpectedSize(timeBasedEvents.length);
        Collections.addAll(timeBasedEventsSet, timeBasedEvents);
        TIME_BASED_EVENTS = timeBasedEventsSet;
    }

    public final AdCreativeHolderNode mParent;
    public final AdHttpClient mHttpClient;
    public final List<VastTracking> mTrackingEvents;
    public final String mCreativeId;

    public Creative(final AdCreativeHolderNode parent, final AdHttpClient httpClient,
             final List<VastTracking> trackingEvents, final String creativeId) {
        mParent = parent;
        mHttpClient = httpClient;
        // A null tracking list becomes an empty immutable list, so callers can iterate
        // mTrackingEvents without a null check.
        mTrackingEvents = MoreObjects.firstNonNull(trackingEvents, ImmutableList.<VastTracking>of());
        mCreativeId = creativeId;
    }

    public abstract CreativeType getCreativeType();

    /**
     * Gets a value indicating whether this creative is <em>currently</em> displayable, not whether it
     * <em>can be</em> displayable.
     * @return true if this creative is currently displayable; false if not.
     */
    public abstract boolean isDisplayable();
}
