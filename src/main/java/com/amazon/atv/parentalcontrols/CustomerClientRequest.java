/*
 * Adds a required Client to the fields of CustomerRequest for requests made from a particular
 * client. Concrete subclasses supply their own Builder subclass. Construction fails with
 * NullPointerException whenever the builder's client is null.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Base class for a customer request made from a specific client.
 */
public abstract class CustomerClientRequest extends  CustomerRequest {

    public abstract static class Builder extends CustomerRequest.Builder {
        public Client client; 
    
    };

    /** The client making the request */
    public final Client client;

    public CustomerClientRequest(Builder builder) {
        super(builder);
        this.client = Preconditions.checkNotNull(builder.client, "Unexpected null field: client");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof CustomerClientRequest)) { return false; }

        CustomerClientRequest other = (CustomerClientRequest)obj;
        // Both equality and hashing combine the parent's result with client, so requests equal
        // under equals hash alike.
        return super.equals(obj)
            && Objects.equal(client, other.client)
        ;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(), client});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("client", client);
        return builder.toString();
    }
}
