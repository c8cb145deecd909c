/*
 * Pairs a tracking event type with the URI to call for it; both are required, and a null for
 * either throws NullPointerException at construction.
 */
package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Preconditions;

import java.net.URI;

/** Holds data from the Tracking event items */
public class VmapTracking {
    public final VmapTrackingEventType mEventType;
    public final URI mUri;

    public VmapTracking(final VmapTrackingEventType eventType, final URI uri) {
        this.mEventType = Preconditions.checkNotNull(eventType, "eventType");
        this.mUri = Preconditions.checkNotNull(uri, "uri");
    }
}
