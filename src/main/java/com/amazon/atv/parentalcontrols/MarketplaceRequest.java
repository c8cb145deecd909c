/*
 * Base class for requests that carry a required marketplace id. Subclasses supply a concrete
 * Builder, and the constructor refuses to build without the id. Equality, hashing and the text
 * form defined here all rest on marketplaceId.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Base request for a wrapper requiring a marketplace id in the request
 *
 */
public abstract class MarketplaceRequest {

    public MarketplaceRequest(final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with the given message when
        // marketplaceId was never set on the builder.
        this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
    }

    /**
     * This contains the internal representation for the customer's marketplace.
     */
    public final String marketplaceId;

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MarketplaceRequest)) {
            return false;
        }
        final MarketplaceRequest other = (MarketplaceRequest) o;
        // Compares only marketplaceId; a subclass with more fields must override this method to
        // compare those fields too.
        return Objects.equal(marketplaceId, other.marketplaceId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { marketplaceId });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("marketplaceId", marketplaceId);
        return stringHelper.toString();
    }

    /**
     * Abstract, so only subclass builders can be created; they add their own fields next to
     * marketplaceId.
     */
    public abstract static class Builder {
        public String marketplaceId;
    }
}
