/*
 * Holds one parsed ad break: its time offset, optional id, repeat interval and ad source, plus its
 * tracking events. A null time offset or break type makes the constructor throw
 * NullPointerException before any field is set.
 */
package com.amazon.avod.ads.parser.vmap;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;

/** Holds the components of a VmapAdBreak element */
public class VmapAdBreak {
    public final VastOffset mTimeOffset;
    public final String mBreakId;
    public final VastTimeSpan mRepeatAfter;
    public final VmapAdSource mAdSource;
    /**
     * The break keeps its own list, filled by copying the caller's events, so later changes to the
     * caller's list don't show here; a null list makes addAll throw NullPointerException.
     */
    public final List<VmapTracking> mTrackingEvents = new LinkedList<VmapTracking>();

    public VmapAdBreak(final VastOffset timeOffset, final VmapBreakType breakType, final String id,
            final VastTimeSpan repeatAfter, final VmapAdSource adSource, final List<VmapTracking> trackingEvents) {
        mTimeOffset = Preconditions.checkNotNull(timeOffset, "mTimeOffset");
        Preconditions.checkNotNull(breakType, "mBreakType");
        mBreakId = id;
        mRepeatAfter = repeatAfter;
        mAdSource = adSource;
        mTrackingEvents.addAll(trackingEvents);
    }
}
