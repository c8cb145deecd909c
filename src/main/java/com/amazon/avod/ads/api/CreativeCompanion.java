/*
 * Wraps a parsed VAST companion as a creative of type companion. It reuses the companion's
 * tracking events, turns its resource into a Resource when one is present, and passes size queries
 * to the wrapped companion.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastResource;

import java.util.Objects;

/**
 * Represents a Companion ad creative.
 */
public class CreativeCompanion extends Creative {
    public final VastCompanion mInnerCompanion;
    public final Resource mResource;

    public CreativeCompanion(final AdCreativeHolderNode parent, final AdHttpClient httpClient,
                      final VastCompanion companion, final String creativeId) {
        // Parent and client must be non-null. The companion must also be non-null, because its
        // tracking events are read here.
        super(Objects.requireNonNull(parent), Objects.requireNonNull(httpClient),
                companion.mTrackingEvents, creativeId);
        this.mInnerCompanion = companion;
        VastResource resource = companion.mResource;
        // A companion without a resource is still kept, but isDisplayable reports false for it.
        if (resource != null) {
            this.mResource = new Resource(resource);
        } else {
            this.mResource = null;
        }
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.companion;
    }

    public int getHeight() {
        return mInnerCompanion.getHeight();
    }

    public int getWidth() {
        return mInnerCompanion.getWidth();
    }

    @Override
    public boolean isDisplayable() {
        return mResource != null;
    }
}
