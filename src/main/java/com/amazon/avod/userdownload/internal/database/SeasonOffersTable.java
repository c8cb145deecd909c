/*
 * Defines the season_offer table, which lists the offers for a season: each row is keyed by its
 * own offer ASIN, points at one season row through season_asin, and records the offer type and
 * format. The columns, the index and the constraints are built once in the static block and
 * returned by the getters.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * A standalone, exposed, season offer table.
 */
public class SeasonOffersTable implements DBTable {
    /**
     * The table's name.
     */
    public static final String TABLE_NAME = "season_offer";

    /**
     * Database columns.
     */
    public static final String ASIN = "season_offer_asin";
    public static final String SEASON_ASIN = "season_asin";
    public static final String OFFER_TYPE = "offer_type";
    public static final String OFFER_FORMAT = "offer_format";

    public static ImmutableMap<String, String> COLUMNS;
    public static ImmutableMap<String, String> INDICES;

    /**
     * Database constraints for each table version.
     */
    public static final DBConstraint ASIN_FOREIGN_KEY =
            new ForeignKeyConstraint(SEASON_ASIN, SeasonMetadataTable.TABLE_NAME);

    public static final ImmutableList<DBConstraint> CONSTRAINTS;

    static {
        // Asin is unique for all elements
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        builder.put(ASIN, "TEXT PRIMARY KEY");
        // Not unique, so one season can have several offers; the foreign key ties it to the season
        // table, and the index below speeds up finding a season's offers.
        builder.put(SEASON_ASIN, "TEXT not null");
        builder.put(OFFER_TYPE, "TEXT not null");
        builder.put(OFFER_FORMAT, "TEXT not null");
        COLUMNS = builder.build();

        // Indices used for faster lookup.
        ImmutableMap.Builder<String, String> indicesBuilder = new ImmutableMap.Builder<>();
        indicesBuilder.put("season_asin_index", String.format(Locale.US, "(%s)", SEASON_ASIN));
        INDICES = indicesBuilder.build();

        // Database constraints for each table version.
        ImmutableList.Builder<DBConstraint> constraintBuilder = ImmutableList.builder();
        // ASIN_FOREIGN_KEY is initialised before this block runs because its declaration comes
        // first; SeasonMetadataTable.TABLE_NAME is a compile-time constant, so reading it does not
        // load that class.
        constraintBuilder.add(ASIN_FOREIGN_KEY);
        CONSTRAINTS = constraintBuilder.build();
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
