/*
 * Adds required client details to the geo-token request. The constructor checks the token first
 * through the parent, then the client. Equality and hashing combine the parent's token-based
 * result with the client field. Subclasses fill both values on one Builder chain, since this
 * Builder extends the parent's.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class GeoCustomerWithClientDetailsRequest extends GeoCustomerRequest {
    public final ClientDetails client;

    public GeoCustomerWithClientDetailsRequest(Builder builder) {
        super(builder);
        this.client = (ClientDetails) Preconditions.checkNotNull(builder.client, "Unexpected null field: client");
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GeoCustomerWithClientDetailsRequest)) {
            return false;
        }
        GeoCustomerWithClientDetailsRequest thatGeoCustomerWithClientDetailsRequest = (GeoCustomerWithClientDetailsRequest) obj;
        // Both the parent's token comparison and the client comparison must succeed; client is
        // never null because the constructor rejects it.
        if (!(super.equals(obj) && Objects.equal(this.client, thatGeoCustomerWithClientDetailsRequest.client))) {
            z = false;
        }
        return z;
    }

    @Override
    public int hashCode() {
        // The parent hash goes in as the first element, giving 31*(31 + parentHash) +
        // client.hashCode().
        return Arrays.hashCode(new Object[] {Integer.valueOf(super.hashCode()), this.client});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("client", this.client);
        return helper.toString();
    }

    public static abstract class Builder extends com.amazon.atv.parentalcontrols.GeoCustomerRequest.Builder {
        public ClientDetails client;
    }
}
