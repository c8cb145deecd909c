/*
 * Describes the schema of drm_table for the database layer: its name, ordered column definitions,
 * one index on asin and no constraints. The package-private name and type constants are also read
 * by the upgrade actions, so renaming one changes both the fresh schema and the migrations.
 */
package com.amazon.avod.drm.db;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The DrmContentTable holds DRM content related information.
 */
@Deprecated
public class DrmContentTable implements DBTable {

    /* package */static final String TABLE_NAME = "drm_table";

    /* package */static final String ID_COLUMN = "_id";
    /* package */static final String ID_TYPE = "INTEGER primary key autoincrement";

    /* package */static final String ASIN_COLUMN = "asin";
    /* package */static final String ASIN_TYPE = "TEXT unique not null";

    /* package */static final String DRM_ID_COLUMN = "drm_id";
    /* package */static final String DRM_ID_TYPE = "TEXT unique not null";

    /* package */static final String TYPE_COLUMN = "type";
    /* package */static final String TYPE_TYPE = "TEXT not null";
    
    /* package */static final String EXPIRY_COLUMN = "expiry";
    /* package */static final String EXPIRY_TYPE = "INTEGER";

    /* package */static final String VIEW_HOURS_COLUMN = "view_hours";
    /* package */static final String VIEW_HOURS_TYPE = "INTEGER";

    /**
     * Guava's ImmutableMap keeps insertion order, so the columns are declared as _id, asin,
     * drm_id, type, expiry, view_hours.
     */
    public static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String> builder().put(ID_COLUMN, ID_TYPE).put(ASIN_COLUMN, ASIN_TYPE)
            .put(DRM_ID_COLUMN, DRM_ID_TYPE).put(TYPE_COLUMN, TYPE_TYPE).put(EXPIRY_COLUMN, EXPIRY_TYPE).put(VIEW_HOURS_COLUMN, VIEW_HOURS_TYPE).build();

    /* package */static final String ASIN_INDEX = "asin_index";

    /**
     * Maps the index name to its parenthesized column list, here "(asin)"; Locale.US keeps the
     * formatting independent of the device locale.
     */
    public static final ImmutableMap<String, String> INDICES =
            ImmutableMap.<String, String> builder().put(ASIN_INDEX, String.format(Locale.US, "(%s)", ASIN_COLUMN)).build();

    @Override
    @Nonnull
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nonnull
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    @Nonnull
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    @Nonnull
    public ImmutableList<DBConstraint> getConstraints() {
        // The table declares no constraints, so an empty list is returned rather than null.
        return ImmutableList.of();
    }

    @Override
    @Nullable
    public String getCleanUpWhereClause() {
        // No clean-up where clause is supplied for this table.
        return null;
    }
}
