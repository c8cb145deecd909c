/*
 * Describes drm_owner_table, which records an owner id per asin and is created by the version 2 to
 * 3 upgrade. Unlike drm_table, asin is not unique here, so one asin can appear with several
 * owners.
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
 * The DrmOwnerTable holds the owner of each DRM content asin.
 */
@Deprecated
public class DrmOwnerTable implements DBTable {

    /* package */static final String TABLE_NAME = "drm_owner_table";

    /* package */static final String ID_COLUMN = "_id";
    /* package */static final String ID_TYPE = "INTEGER primary key autoincrement";

    /* package */static final String ASIN_COLUMN = "asin";
    /* package */static final String ASIN_TYPE = "TEXT not null";

    /* package */static final String OWNER_ID_COLUMN = "owner_id";
    /* package */static final String OWNER_ID_TYPE = "TEXT not null";
    
    /**
     * Column order is _id, asin, owner_id; the upgrade's INSERT names only asin and owner_id and
     * leaves _id to autoincrement.
     */
    public static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String> builder().put(ID_COLUMN, ID_TYPE).put(ASIN_COLUMN, ASIN_TYPE)
            .put(OWNER_ID_COLUMN, OWNER_ID_TYPE).build();
    
    /* package */static final String ASIN_INDEX = "asin_index";

    /**
     * The index value is built as "(asin)", the same form drm_table uses.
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
        return ImmutableList.of();
    }

    @Override
    @Nullable
    public String getCleanUpWhereClause() {
        return null;
    }
}
