/*
 * Defines the series_offer table: each row is keyed by its offer ASIN, names its series through
 * series_asin, and records the offer type and format. The season table in turn points at these
 * rows through its series_offer_asin column, which gives the chain series, series_offer, season,
 * season_offer.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * A standalone, exposed, series offer table.
 */
public class SeriesOffersTable implements DBTable {
    /**
     * The table's name.
     */
    public static final String TABLE_NAME = "series_offer";

    /**
     * Database columns.
     */
    public static final String ASIN = "series_offer_asin";
    public static final String SERIES_ASIN = "series_asin";
    public static final String OFFER_TYPE = "offer_type";
    public static final String OFFER_FORMAT = "offer_format";

    public static ImmutableMap<String, String> COLUMNS;
    public static ImmutableMap<String, String> INDICES;

    /**
     * Database constraints for each table version.
     */
    public static final DBConstraint ASIN_FOREIGN_KEY =
            new ForeignKeyConstraint(SERIES_ASIN, SeriesMetadataTable.TABLE_NAME);

    /**
     * Assigned in the static block after ASIN_FOREIGN_KEY is initialised, since static
     * initialisers run in textual order; ImmutableList.of would throw NullPointerException if that
     * key were still null.
     */
    public static final ImmutableList<DBConstraint> CONSTRAINTS;

    static {
        // Asin is unique for all elements
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        builder.put(ASIN, "TEXT PRIMARY KEY");
        // Not unique, so a series can have several offers; ASIN_FOREIGN_KEY ties this column to
        // the series table, and the index named series_asin_index covers it.
        builder.put(SERIES_ASIN, "TEXT not null");
        builder.put(OFFER_TYPE, "TEXT not null");
        builder.put(OFFER_FORMAT, "TEXT not null");
        COLUMNS = builder.build();

        // Indices used for faster lookup.
        INDICES = ImmutableMap.of("series_asin_index",
                String.format(Locale.US, "(%s)", SERIES_ASIN));

        // Database constraints for each table version.
        CONSTRAINTS = ImmutableList.of(ASIN_FOREIGN_KEY);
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
