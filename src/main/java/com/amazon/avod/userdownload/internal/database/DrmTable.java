/*
 * Describes the schema of the drm table: its columns, no indexes, no constraints and no clean-up
 * clause. The columns are built for a given schema version. The live set is fixed at version 25,
 * which is above every version step the builder checks.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * DRM data
 */
public class DrmTable implements DBTable  {
    /**
     * This is the table's primary key. It is protected so that the foreign key in the playback
     * download table can use the same column name.
     */
    protected static final String DRM_ASSET_ID = "drm_asset_id";

    /**
     * This is pinned to 25 rather than to the database version. Since 25 is at or above every
     * step, all nine columns are present.
     */
    public static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(25);

    public static final ImmutableMap<String, String> INDICES =
            new ImmutableMap.Builder<String, String>()
                    .build();

    public static final ImmutableList<DBConstraint> CONSTRAINTS =
            new ImmutableList.Builder<DBConstraint>()
                    .build();

    /**
     * Builds the column map of the given version: offline_keyid came at 8, drm_scheme at 10,
     * renderer_scheme at 11, error_code at 19 and last_refresh_sec at 22.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version) {
        // Four base columns exist at every version and later versions add more. For example,
        // version 10 adds offline_keyid and drm_scheme, for six columns in total, and version 7
        // gives only the base four.
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put(DRM_ASSET_ID, "TEXT PRIMARY KEY")
                .put("type", "TEXT")
                .put("expiry", "INTEGER")
                .put("view_hours", "INTEGER");
        if (version >= 8) {
            builder.put("offline_keyid", "TEXT");
        }
        if (version >= 10) {
            builder.put("drm_scheme", "TEXT");
        }
        if (version >= 11) {
            builder.put("renderer_scheme", "TEXT");
        }
        if (version >= 19) {
            builder.put("error_code", "TEXT");
        }
        if (version >= 22) {
            // The only NOT NULL column added by version. A row that gets no value for it gets 0.
            builder.put("last_refresh_sec", "INTEGER NOT NULL DEFAULT 0");
        }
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
        return "drm";
    }
}
