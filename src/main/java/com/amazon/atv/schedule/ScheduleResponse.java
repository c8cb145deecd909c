/*
 * Immutable holder for a schedule reply's expiry and now dates, built from a mutable Builder whose
 * null fields become absent Optionals.
 */
package com.amazon.atv.schedule;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.Date;

public class ScheduleResponse {
    public final Optional<Date> expiry;
    public final Optional<Date> now;

    /**
     * Reads both builder fields once; either may be null, and a null becomes Optional.absent.
     */
    public ScheduleResponse(Builder builder) {
        this.expiry = Optional.fromNullable(builder.expiry);
        this.now = Optional.fromNullable(builder.now);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ScheduleResponse)) {
            return false;
        }
        ScheduleResponse that = (ScheduleResponse) o;
        // Equal only when both dates match, with absent matching absent.
        return Objects.equal(this.expiry, that.expiry) && Objects.equal(this.now, that.now);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, in the same order.
        return Arrays.hashCode(new Object[]{this.expiry, this.now});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("expiry", this.expiry);
        toStringHelper.add("now", this.now);
        return toStringHelper.toString();
    }

    /**
     * Public mutable fields; leaving a date unset yields an absent value in the response.
     */
    public static class Builder {
        public Date expiry;
        public Date now;
    }
}
