/*
 * Declares the access_point_table schema: columns, one index and no constraints. Its column name
 * and type constants are shared by the history manager's queries, the persistence helper and the
 * upgrade actions, so a rename here changes all of them.
 */
package com.amazon.avod.media.framework.network;

import android.provider.BaseColumns;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * Schema for a table which maps access point ID's to bandwidth information.
 */
public class NetworkHistoryTable implements DBTable {
    public static final String BANDWIDTH_COL = "bandwidth";
    /**
     * Declared unique and not null, so each network name has at most one row; the
     * update-then-insert save relies on this.
     */
    public static final String AP_ID_COL = "access_point_id";
    public static final String HEURISTIC_STATE_COL = "heuristics_state";
    public static final String HEURISTIC_BANDWIDTH_COL = "heuristic_bandwidth";
    public static final String HEURISTIC_BANDWIDTH_STDEV_COL = "heuristic_bandwidth_stdev";

    /**
     * These type strings are reused by the upgrade actions, keeping added columns identical to
     * freshly created ones.
     */
    public static final String HEURISTIC_STATE_TYPE = "BLOB";
    public static final String HEURISTIC_BANDWIDTH_TYPE = "INTEGER";
    public static final String HEURISTIC_BANDWIDTH_STDEV_TYPE = "INTEGER";

    /**
     * Holds seconds since 1970, written on each save and compared against the age cutoff when
     * trimming.
     */
    public static final String LAST_USED_COL = "last_used";


    /**
     * Guava's ImmutableMap keeps insertion order, so the columns appear in this order whenever the
     * map is iterated.
     */
    public static final ImmutableMap<String, String> COLUMNS = new ImmutableMap.Builder<String, String>()
            .put(BaseColumns._ID, "INTEGER primary key autoincrement")
            .put(AP_ID_COL, "TEXT unique not null")
            .put(BANDWIDTH_COL, "INTEGER")
            .put(HEURISTIC_BANDWIDTH_COL, HEURISTIC_BANDWIDTH_TYPE)
            .put(HEURISTIC_BANDWIDTH_STDEV_COL, HEURISTIC_BANDWIDTH_STDEV_TYPE)
            .put(HEURISTIC_STATE_COL, HEURISTIC_STATE_TYPE)
            .put(LAST_USED_COL, "LONG")
            .build();

    /**
     * The index is named AccessPointId and the format yields "(access_point_id)", the column list
     * for that index.
     */
    public static final ImmutableMap<String, String> INDICES = new ImmutableMap.Builder<String, String>()
            .put("AccessPointId", String.format(Locale.US,
                                                "(%s)",
                                                AP_ID_COL))
            .build();

    @Override
    public String getTableName() {
        return "access_point_table";
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return ImmutableList.of();
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public String getCleanUpWhereClause() {
        // No clean-up clause is given here; age-based trimming is done by setNetworkInfo.
        return null;
    }
}
