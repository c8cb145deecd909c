/*
 * Abstract base for request objects that adds an optional identity context and customer identifier
 * to what MarketplaceRequest carries. Subclass builders extend the Builder here to fill both.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

/**
 * This is a base class for the request parameter objects.
 */
public abstract class CustomerRequest extends MarketplaceRequest {
    /** Optional identity context. */
    public final Optional<String> identityContext;

    /** Customer identifier. */
    public final Optional<String> customerId;

    /**
     * Runs the MarketplaceRequest constructor first, then wraps the two nullable builder strings
     * so that an unset value becomes Optional.absent().
     */
    public CustomerRequest(final Builder builder) {
        super(builder);
        identityContext = Optional.fromNullable(builder.identityContext);
        customerId = Optional.fromNullable(builder.customerId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof CustomerRequest)) { return false; }

        CustomerRequest other = (CustomerRequest)obj;

        // Delegates to MarketplaceRequest.equals for the inherited state, then compares the two
        // Optional fields.
        return super.equals(obj) &&
               Objects.equal(identityContext, other.identityContext) &&
               Objects.equal(customerId, other.customerId);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in with the two fields, matching what equals compares.
        return Arrays.hashCode(new Object[]{super.hashCode(), identityContext, customerId});
    }

    @Override
    public String toString() {
        // Lists only the two fields declared in this class.
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("identityContext", identityContext);
        tsh.add("customerId", customerId);
        return tsh.toString();
    }

    /**
     * Subclasses extend this builder and set the two strings directly; leaving one null makes that
     * field absent.
     */
    public abstract static class Builder extends MarketplaceRequest.Builder {
          public String identityContext;
          public String customerId;
    }
}
