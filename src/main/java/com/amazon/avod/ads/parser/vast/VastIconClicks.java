/*
 * Holds the click-tracking URIs of an icon's clicks block; the list is assigned directly, without
 * copying or a null check.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

/**
 * The Icon clicks extension
 */
public class VastIconClicks {
    public final List<URI> mIconClickTracking;

    public VastIconClicks(final List<URI> iconClickTracking, final URI iconClickThrough) {
        mIconClickTracking = iconClickTracking;
    }
}
