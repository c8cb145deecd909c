/*
 * Holds a required geo token and bases value equality, hashing and the readable string on that
 * token alone; subclasses supply the token through an abstract Builder whose public field the
 * constructor reads once.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class GeoCustomerRequest {
    public final String geoToken;

    public GeoCustomerRequest(Builder builder) {
        // A builder left with a null geoToken fails here with a NullPointerException, so no
        // instance ever holds a null token.
        this.geoToken = (String) Preconditions.checkNotNull(builder.geoToken, "Unexpected null field: geoToken");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GeoCustomerRequest)) {
            return false;
        }
        GeoCustomerRequest thatGeoCustomerRequest = (GeoCustomerRequest) obj;
        return Objects.equal(this.geoToken, thatGeoCustomerRequest.geoToken);
    }

    @Override
    public int hashCode() {
        // With one element this evaluates to 31 + geoToken.hashCode(), which is consistent with
        // equals comparing only the token.
        return Arrays.hashCode(new Object[] {this.geoToken});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("geoToken", this.geoToken);
        return helper.toString();
    }

    public static abstract class Builder {
        public String geoToken;
    }
}
