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
     * The playback download table's foreign key uses this constant, so its drm_asset_id column
     * shares this name.
     */
    protected static final String DRM_ASSET_ID = "drm_asset_id";

    /**
     * last_refresh_sec cannot be null and defaults to 0, so rows never refreshed read as 0.
     */
    public static final ImmutableMap<String, String> COLUMNS = new ImmutableMap.Builder<String, String>()
            .put(DRM_ASSET_ID, "TEXT PRIMARY KEY")
            .put("type", "TEXT")
            .put("expiry", "INTEGER")
            .put("view_hours", "INTEGER")
            .put("offline_keyid", "TEXT")
            .put("drm_scheme", "TEXT")
            .put("renderer_scheme", "TEXT")
            .put("error_code", "TEXT")
            .put("last_refresh_sec", "INTEGER NOT NULL DEFAULT 0")
            .build();

    public static final ImmutableMap<String, String> INDICES =
            new ImmutableMap.Builder<String, String>()
                    .build();

    public static final ImmutableList<DBConstraint> CONSTRAINTS =
            new ImmutableList.Builder<DBConstraint>()
                    .build();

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
        // The playback download table's foreign key names this table as "drm", so both must change
        // together.
        return "drm";
    }
}
