/*
 * Describes the SQLite table named "title" through DBTable: an ordered map of column name to
 * column definition, one index and one constraint. getColumnsForVersion and getIndexesForVersion
 * build the schema for a given version. The static fields fix that schema at version 25, and the
 * instance getters only return those shared immutable values, so every instance reports the same
 * schema.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

public class TitleMetadataTable implements DBTable {
    public static class Constraints_V1 {
        /**
         * Built from the column name season_offer_asin and the name season_offer, and shared with
         * the schema upgrade steps through this nested class.
         */
        public static final DBConstraint SEASON_ASIN_FOREIGN_KEY =
                new ForeignKeyConstraint("season_offer_asin", "season_offer");
    }

    /**
     * Version 25 is past both thresholds in getColumnsForVersion, so this map holds all 19
     * columns.
     */
    public static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(25);
    public static final ImmutableMap<String, String> INDICES = getIndexesForVersion(25);
    public static final ImmutableList<DBConstraint>  CONSTRAINTS = ImmutableList.of(
            Constraints_V1.SEASON_ASIN_FOREIGN_KEY
    );

    /**
     * Builds the columns cumulatively and returns early at each threshold. Below version 4 it
     * gives the 14 base columns; versions 4 to 16 add mpaa_rating and directors, giving 16;
     * version 17 or above adds three more, giving 19. For example, version 14 yields 16 columns.
     * Insertion order is kept, and a repeated column name would make build() throw.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(int version) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("asin", "TEXT PRIMARY KEY");
        builder.put("season_offer_asin", "TEXT");
        builder.put("contenttype", "TEXT not null");
        builder.put("title", "TEXT not null");
        builder.put("image_url", "TEXT");
        builder.put("hero_image_url", "TEXT");
        builder.put("amazon_rating", "INTEGER not null");
        builder.put("amazon_rating_count", "INTEGER not null");
        builder.put("is_adult_content", "INTEGER not null");
        builder.put("release_date", "INTEGER not null");
        builder.put("runtime", "INTEGER not null");
        builder.put("credits_start_time", "INTEGER  not null");
        builder.put("synopsis", "TEXT not null");
        builder.put("episode_number", "INTEGER");
        if (version < 4) {
            return builder.build();
        }
        builder.put("mpaa_rating", "TEXT not null");
        builder.put("directors", "TEXT not null");

        if (version < 17) {
            return builder.build();
        }
        builder.put("image_url_16x9", "TEXT");
        builder.put("has_captions", "INTEGER not null DEFAULT '0'");
        builder.put("amr_rating", "TEXT");

        return builder.build();
    }

    public static ImmutableMap<String, String> getIndexesForVersion(final int version) {
        ImmutableMap.Builder<String, String> indexes = ImmutableMap.builder();
        // Yields season_asin_index mapped to "(season_offer_asin)". The version argument is not
        // read, so every version gets this one index, and Locale.US keeps the formatting
        // independent of the device locale.
        indexes.put("season_asin_index", String.format(Locale.US, "(%s)", "season_offer_asin"));

        return indexes.build();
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
        return "title";
    }
}
