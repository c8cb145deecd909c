/*
 * Describes one database table; its constraints render through DBConstraint.toConstraintQuery.
 */
package com.amazon.avod.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public interface DBTable {
    String getTableName();
    ImmutableMap<String, String> getColumns();
    ImmutableList<DBConstraint> getConstraints();
    ImmutableMap<String, String> getIndexes();
    /**
     * Supplies the WHERE clause text used when cleaning up the table.
     */
    String getCleanUpWhereClause();
}
