/*
 * Defines the series table, the top of the chain of season and offer tables: one row per series,
 * with its ASIN as primary key and a title. It has no indexes or constraints of its own, and
 * series_offer rows point at it through series_asin.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * A standalone, exposed, series metadata table.
 */
public class SeriesMetadataTable implements DBTable {
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "series";

    /**
     * Database columns.
     */
    public static final String ASIN = "series_asin";
    public static final String TITLE = "series_title";

    public static ImmutableMap<String, String> COLUMNS;
    public static ImmutableMap<String, String> INDICES;

    /**
     * Database constraints for each table version.
     */
    public static final ImmutableList<DBConstraint> CONSTRAINTS;

    static {
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        builder.put(ASIN, "TEXT PRIMARY KEY");
        builder.put(TITLE, "TEXT not null");
        COLUMNS = builder.build();

        // These are an empty map and an empty list rather than null, so getIndexes and
        // getConstraints hand callers empty collections for this table.
        INDICES = ImmutableMap.of();

        CONSTRAINTS = ImmutableList.of();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return CONSTRAINTS;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }
}
