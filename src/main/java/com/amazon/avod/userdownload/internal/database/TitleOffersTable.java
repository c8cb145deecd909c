/*
 * Describes the SQLite table named "title_offer" through DBTable: four columns keyed by
 * offer_asin, one index on asin and one constraint. The static initializers build the index and
 * constraint collections once, when the class loads. The instance getters return those shared
 * values, so every instance reports the same schema.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

public class TitleOffersTable implements DBTable {
    public static class Constraints_V1 {
        public static final DBConstraint ASIN_FOREIGN_KEY = new ForeignKeyConstraint("asin", "title");
    }

    /**
     * Holds the same four columns for any version, since getColumnsForVersion does not read its
     * argument.
     */
    public static ImmutableMap<String, String>  COLUMNS = getColumnsForVersion(25);

    public static final ImmutableMap<String, String> INDICES;
    static {
        ImmutableMap.Builder<String, String> indices = new ImmutableMap.Builder<String, String>();
        // Produces title_asin_index mapped to "(asin)". Locale.US keeps the formatting independent
        // of the device locale.
        indices.put("title_asin_index", String.format(Locale.US, "(%s)", "asin"));

        INDICES = indices.build();
    }

    public static final ImmutableList<DBConstraint> CONSTRAINTS;
    static {
        ImmutableList.Builder<DBConstraint> constraints = ImmutableList.builder();
        constraints.add(Constraints_V1.ASIN_FOREIGN_KEY);

        CONSTRAINTS = constraints.build();
    }

    /**
     * Returns offer_asin as the primary key plus three non-null TEXT columns, in insertion order.
     * Version 14 and version 25 give identical maps.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version) {
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
        builder.put("offer_asin", "TEXT PRIMARY KEY");
        builder.put("asin", "TEXT not null");
        builder.put("offer_type", "TEXT not null");
        builder.put("offer_format", "TEXT not null");

        return builder.build();
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return CONSTRAINTS;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }

    @Override
    public String getTableName() {
        return "title_offer";
    }
}
