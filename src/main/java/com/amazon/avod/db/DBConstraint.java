/*
 * Describes a table constraint that renders itself as query text.
 */
package com.amazon.avod.db;

public interface DBConstraint {
    String toConstraintQuery();
}
