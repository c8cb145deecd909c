/*
 * Holds two converters, one for tracking events and one for ad extensions, in public final fields
 * that are set once by the constructor.
 */
package com.amazon.avod.ads.api.livetracking.timelinetask;

import com.google.common.base.Preconditions;

public class AdTimelineTasksConverter {

    public final TrackingEventTimelineTasksConverter mTrackingEventTimelineTasksConverter;
    public final AdExtensionTimelineTasksConverter mAdExtensionTimelineTasksConverter;

    public AdTimelineTasksConverter(
            final TrackingEventTimelineTasksConverter trackingEventTimelineTaskConverter,
            final AdExtensionTimelineTasksConverter adExtensionTimelineTaskConverter) {
        // Preconditions.checkNotNull returns its argument, so each check and assignment happen in
        // one step, and a null argument fails construction with a NullPointerException carrying
        // the given message.
        this.mTrackingEventTimelineTasksConverter =
                Preconditions.checkNotNull(trackingEventTimelineTaskConverter, "trackingEventTimelineTaskConverter can't be null");
        this.mAdExtensionTimelineTasksConverter =
                Preconditions.checkNotNull(adExtensionTimelineTaskConverter, "adExtensionTimelineTaskConverter can't be null");
    }
}
