/*
 * Middle layer of the request hierarchy that adds no state of its own: equality, hashing and the
 * builder type defer to InternationalRequest, giving customer-level requests a shared type.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * Represents the base type of all international parental control requests that are being made at a Customer Level.
 *
 */
public abstract class InternationalCustomerRequest extends InternationalRequest {

    public InternationalCustomerRequest(final Builder builder) {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof InternationalCustomerRequest)) {
            return false;
        } else {
            final InternationalCustomerRequest other = (InternationalCustomerRequest) obj;
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Wrapping super.hashCode() in a one-element array changes the value but keeps it tied to
        // it, so it stays consistent with equals, which also defers to super; a super hash of 5
        // becomes 31 * 1 + 5 = 36.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    public abstract static class Builder extends InternationalRequest.Builder {
    }
}
