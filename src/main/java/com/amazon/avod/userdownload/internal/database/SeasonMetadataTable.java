/*
 * Defines the season table: one row per season keyed by its ASIN, with title, number, synopsis,
 * image URLs and a reference to a series_offer row. The columns, the index and the constraints are
 * each built once in the static block and returned by the getters. Unlike DownloadsTable, there is
 * a single column list with no version gates.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * A standalone, exposed, season metadata table.
 */
public class SeasonMetadataTable implements DBTable {
    /**
     * The table's name.
     */
    public static final String TABLE_NAME = "season";

    /**
     * Database columns.
     */
    public static final String ASIN = "season_asin";
    public static final String TITLE = "season_title";
    public static final String NUMBER = "season_number";
    public static final String SYNOPSIS = "season_synopsis";
    public static final String IMAGE_URL = "season_image_url";
    public static final String HERO_IMAGE_URL = "season_hero_image_url";
    public static final String SERIES_ASIN = "series_offer_asin";
    public static final String IMAGE_URL_16x9 = "season_image_url_16x9";

    public static final ImmutableMap<String, String> COLUMNS;
    public static final ImmutableMap<String, String> INDICES;

    /**
     * Database constraints for each table version.
     */
    public static final DBConstraint SERIES_ASIN_FOREIGN_KEY =
            new ForeignKeyConstraint(SERIES_ASIN, SeriesOffersTable.TABLE_NAME);

    public static final ImmutableList<DBConstraint> CONSTRAINTS;

    static {
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        // season_asin is the primary key, so two rows cannot share a season ASIN.
        builder.put(ASIN, "TEXT PRIMARY KEY");
        builder.put(TITLE, "TEXT not null");
        builder.put(NUMBER, "INTEGER not null");
        builder.put(SYNOPSIS, "TEXT not null");
        builder.put(IMAGE_URL, "TEXT");
        builder.put(HERO_IMAGE_URL, "TEXT");
        // Named SERIES_ASIN but stored as series_offer_asin, and the foreign key ties it to the
        // series_offer table rather than to series.
        builder.put(SERIES_ASIN, "TEXT not null");
        builder.put(IMAGE_URL_16x9, "TEXT");
        COLUMNS = builder.build();

        // Index on series asin.
        ImmutableMap.Builder<String, String> indicesBuilder = new ImmutableMap.Builder<>();
        // The index is keyed series_asin_index while the column it covers is series_offer_asin; it
        // speeds up finding the seasons that belong to one series offer.
        indicesBuilder.put("series_asin_index", String.format(Locale.US, "(%s)", SERIES_ASIN));
        INDICES = indicesBuilder.build();

        // Database constraints for each table version.
        ImmutableList.Builder<DBConstraint> constraintBuilder = ImmutableList.builder();
        // SERIES_ASIN_FOREIGN_KEY is declared above this block, and Java runs static initialisers
        // in textual order, so it is already set here; if this block came first, add would receive
        // null and throw NullPointerException.
        constraintBuilder.add(SERIES_ASIN_FOREIGN_KEY);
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
