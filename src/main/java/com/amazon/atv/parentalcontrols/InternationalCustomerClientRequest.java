/*
 * Base for customer-level requests that also target one Client. The builder's client is required
 * at construction. Equality and hashing layer that client on top of the inherited behaviour.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Represents the base type of all international parental control requests that are being made at a Client Customer Level.
 *
 */
public abstract class InternationalCustomerClientRequest extends InternationalCustomerRequest {
    public final Client client;

    public InternationalCustomerClientRequest(final Builder builder) {
        super(builder);
        // A null client throws a NullPointerException from Guava, so a subclass must set
        // builder.client before this constructor runs.
        this.client = Preconditions.checkNotNull(builder.client, "Unexpected null field: client");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof InternationalCustomerClientRequest)) {
            return false;
        } else {
            final InternationalCustomerClientRequest other = (InternationalCustomerClientRequest) obj;
            // Both the superclass check and a null-safe client comparison must hold; because the
            // test is instanceof, instances of different subclasses compare equal when these
            // match.
            return super.equals(obj)
                    && Objects.equal(client, other.client);
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                client,
        });
    }

    @Override
    public String toString() {
        // Only client is printed; state held by the superclasses does not appear in the string.
        return MoreObjects.toStringHelper(this)
                .add("client", client)
                .toString();
    }

    public abstract static class Builder extends InternationalCustomerRequest.Builder {
        public Client client;
    }
}
