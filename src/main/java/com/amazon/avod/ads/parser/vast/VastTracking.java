/*
 * Pairs a tracking event type and an optional offset with the URI to report to and an optional ad
 * id; only the URI is null-checked.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A tracking event of an ad and the URI to report it to.
 */
public class VastTracking {
    public final VastTrackingEventType mEventType;
    @Nullable
    public final VastOffset mOffset;
    public final URI mUri;
    public final String mAdId;

    public VastTracking(
            final VastTrackingEventType eventType,
            @Nullable final VastOffset offset,
            @Nonnull final URI uri,
            @Nullable String adId) {
        mEventType = eventType;
        mOffset = offset;
        // A null URI makes construction fail with NullPointerException naming "uri"; eventType is
        // stored without any check.
        checkNotNull(uri, "uri");
        mUri = uri;
        mAdId = adId;
    }
}
