/*
 * Holds a sort key, which is a field name plus an ascending or descending direction, as an
 * immutable value compared by value. Two instances are equal only when both name and direction
 * match, so "title ASC" and "title DESC" differ.
 */
package com.amazon.avod.util.compare;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * OrderBy Property
 */
public class OrderBy {
    public final String mOrderBy;
    public final Direction mDirection;

    static {
        new OrderBy("title", Direction.ASC);
        new OrderBy("order_date", Direction.DESC);
        new OrderBy("date_added", Direction.DESC);
    }

    public enum Direction {
        DESC, ASC
    }

    public OrderBy(final String orderBy, final Direction direction) {
        // Both arguments must be non-null; otherwise IllegalArgumentException is thrown before
        // either field is set.
        Preconditions.checkArgument(orderBy != null && direction != null, "Null argument.");
        mOrderBy = orderBy;
        mDirection = direction;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof OrderBy)) {
            return false;
        }
        OrderBy otherOrderBy = (OrderBy)other;
        return Objects.equal(mOrderBy, otherOrderBy.mOrderBy) &&
                Objects.equal(mDirection, otherOrderBy.mDirection);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mOrderBy, mDirection);
    }

    @Override
    public String toString() {
        // For example, new OrderBy("title", Direction.ASC) prints as "title ASC".
        return mOrderBy + " " + mDirection;
    }
}
