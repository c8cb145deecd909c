/*
 * Defines the schema of the download table, where each row records one download of a title offer
 * for one user: column names mapped to SQL type strings, constraints and one index. The column
 * list is built per schema version, each column gated on the version that introduced it, so the
 * same method can describe the table as it stood at any earlier version. COLUMNS, CONSTRAINTS and
 * INDICES fix version 25 once at class load, and the DBTable getters return those. Rows are tied
 * to other tables by a foreign key on offer_asin to title_offer and one on drm_asset_id to drm.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * The table that holds download information for title offers.
 */
public class DownloadsTable implements DBTable {

    /**
     * Declared INTEGER PRIMARY KEY, which makes it SQLite's rowid alias, so an insert that leaves
     * it out gets a value filled in automatically.
     */
    public static final String ID_COLUMN = "_id";
    public static final String ASIN_COLUMN = "offer_asin";
    public static final String USER_ID_COLUMN = "user_id";
    public static final String DOWNLOAD_TYPE_COLUMN = "download_type";
    public static final String DOWNLOAD_STATE_COLUMN = "download_state";
    public static final String DOWNLOAD_ERROR_CODE_COLUMN = "download_error_code";
    public static final String DOWNLOAD_QOS_SESSION_ID_COLUMN = "qos_session_id";
    public static final String DOWNLOAD_MEDIA_QUALITY_COLUMN = "media_quality";
    public static final String DOWNLOAD_AUDIO_FORMAT_COLUMN = "audio_format";
    public static final String DOWNLOAD_AUDIO_TRACK_IDS_COLUMN = "audio_track_ids";
    public static final String EXPIRY_TIME_COLUMN = "expiry_ms";
    public static final String QUEUE_PRIORITY_COLUMN = "queue_priority";
    public static final String QUEUE_TIME_COLUMN = "queue_time";
    public static final String STORAGE_PATH_TYPE_COLUMN = "storage_path_type";
    public static final String STORAGE_PATH_COLUMN = "storage_path";
    public static final String FILE_SIZE_KB_COLUMN = "file_size_kb";
    public static final String PERCENT_DOWNLOADED_COLUMN = "percent_downloaded";
    public static final String IS_READY_TO_WATCH = "is_ready_to_watch";
    public static final String DRM_ASSET_ID_COLUMN = "drm_asset_id";
    public static final String ACTUAL_RUNTIME_MS_COLUMN = "actual_runtime_ms";
    public static final String MANIFEST_URL_COLUMN = "manifest_url";
    public static final String LAST_RETRY_TIME_COLUMN = "last_retry_time_ms";
    /**
     * Part of the column list only for versions 2 through 8; getColumnsForVersion still uses the
     * constant for those versions, but COLUMNS at version 25 has no such column.
     */
    public static final String APP_OWNER_APP_UID_COLUMN = "owning_app_uid";
    public static final String APP_OWNER_APP_SPECIFIC_ID = "owning_app_specific_id";
    public static final String VISIBILITY_COLUMN = "visibility";
    public static final String EXECUTION_ACTIVE_DURATION_MS_COLUMN = "execution_active_duration_ms";
    public static final String EXECUTION_INACTIVE_DURATION_MS_COLUMN = "execution_inactive_duration_ms";
    public static final String EXECUTION_DISABLED_DURATION_MS_COLUMN = "execution_disabled_duration_ms";
    public static final String EXECUTION_QUEUED_DURATION_MS_COLUMN = "queued_duration_ms";
    public static final String EXECUTION_RESUME_TIMESTAMP_MS_COLUMN = "execution_timestamp_ms";
    public static final String EXECUTION_QUEUE_TIMESTAMP_MS_COLUMN = "queued_timestamp_ms";
    public static final String APP_OWNER_APP_PACKAGE_NAME = "owning_app_package_name";
    /** Boolean for whether we have notified the app that this download has completed. */
    public static final String HAS_NOTIFIED_COMPLETION_COLUMN = "has_notified_completion";

    public static final String AUDIO_TRACK_METADATA_JSON_COLUMN = "audio_track_metadata_json";

    public static final String CURRENT_CONSECUTIVE_RETRY_ATTEMPT = "current_consecutive_retry_attempt";

    /** Which download service's store this download lives in */
    public static final String DOWNLOAD_STORE_TYPE = "download_store_type";

    /* Relative storage path. */
    public static final String RELATIVE_STORAGE_PATH = "relative_storage_path";

    public static final String FURTHEST_MILESTONE = "furthest_milestone";

    public static final String UNEXPECTED_ERROR_NUM_SINCE_BASELINE = "num_unexpected_errors_since_last_baseline";
    public static final String BY_DESIGN_ERROR_NUM_SINCE_BASELINE = "num_by_design_errors_since_last_baseline";
    public static final String UNEXPECTED_ERROR_NUM_SINCE_COMPLETION = "num_unexpected_errors_since_completion";
    public static final String BY_DESIGN_ERROR_NUM_SINCE_COMPLETION = "num_by_design_errors_since_completion";
    public static final String NUM_TIMES_AVAILABLE_WITHOUT_ERRORS = "num_times_available_without_errors";
    public static final String NUM_TIMES_UNAVAILABLE_WITH_UNEXPECTED_ERRORS = "num_times_unavailable_with_unexpected_errors";
    public static final String NUM_TIMES_UNAVAILABLE_WITH_UNEXPECTED_AND_BY_DESIGN_ERRORS = "num_times_unavailable_with_unexpected_and_by_design_errors";
    public static final String NUM_TIMES_UNAVAILABLE_WITH_BY_DESIGN_ERRORS = "num_times_unavailable_with_by_design_errors";

    public static final String IS_FULLY_WATCHED = "is_fully_watched";

    public static final String IS_AUTO_DOWNLOAD = "is_auto_download";

    public static final String PROFILE_ID = "profile_id";

    public static final String SESSION_CONTEXT = "session_context";

    public static final String TABLE_NAME = "download";

    private static final String INDEX_ASIN_NAME = "downloads_asin_index";

    /**
     * Built once at class load for version 25, the version DownloadsDatabase declares; CONSTRAINTS
     * and INDICES below are fixed for the same version.
     */
    public static final ImmutableMap<String, String> COLUMNS = DownloadsTable.getColumnsForVersion(25);

    public static final ImmutableList<DBConstraint> CONSTRAINTS = DownloadsTable.getConstraintsForVersion(25);

    public static final ImmutableMap<String, String> INDICES = DownloadsTable.getIndexesForVersion(25);

    /**
     * Constraints for version 1 of the table.
     */
    public static class Constraints_V1 {
        /**
         * Allows one row per pair of offer_asin and user_id, built with the action string
         * "REPLACE".
         */
        public static final DBConstraint SECONDARY_KEY_CONSTRAINT =
                new UniquenessConstraint(ImmutableList.of(ASIN_COLUMN, USER_ID_COLUMN), "REPLACE");
        /**
         * Links offer_asin to the table named "title_offer", just as the next constraint links
         * drm_asset_id to "drm".
         */
        public static final DBConstraint OFFER_ASIN_FOREIGN_KEY =
                new ForeignKeyConstraint(ASIN_COLUMN, "title_offer");
        public static final DBConstraint DRM_FOREIGN_KEY =
                new ForeignKeyConstraint(DRM_ASSET_ID_COLUMN, "drm");
    }

    /**
     * Builds the columns additively: the 22 columns present since version 1 come first, then each
     * gated block appends what its version introduced, and ImmutableMap keeps that insertion
     * order. Versions 4, 8, 10, 11, 14, 17, 19 and 22 add nothing and give the same list as the
     * version before, while version 9 only drops owning_app_uid. For example, version 12 gives 32
     * columns and version 25 gives 49. Putting one name twice makes build throw
     * IllegalArgumentException.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version) {
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
        builder.put(ID_COLUMN, "INTEGER PRIMARY KEY");
        builder.put(ASIN_COLUMN, "TEXT not null");
        builder.put(USER_ID_COLUMN, "TEXT not null");
        builder.put(DOWNLOAD_TYPE_COLUMN, "TEXT not null");
        builder.put(DOWNLOAD_STATE_COLUMN, "TEXT not null");
        builder.put(DOWNLOAD_ERROR_CODE_COLUMN, "TEXT");
        builder.put(DOWNLOAD_QOS_SESSION_ID_COLUMN, "TEXT");
        builder.put(DOWNLOAD_MEDIA_QUALITY_COLUMN, "TEXT not null");
        builder.put(DOWNLOAD_AUDIO_FORMAT_COLUMN, "TEXT not null");
        builder.put(DOWNLOAD_AUDIO_TRACK_IDS_COLUMN, "TEXT not null");
        builder.put(EXPIRY_TIME_COLUMN, "INTEGER");
        builder.put(QUEUE_PRIORITY_COLUMN, "INTEGER not null");
        builder.put(QUEUE_TIME_COLUMN, "INTEGER not null");
        builder.put(STORAGE_PATH_TYPE_COLUMN, "TEXT not null");
        builder.put(STORAGE_PATH_COLUMN, "TEXT not null");
        builder.put(FILE_SIZE_KB_COLUMN, "INTEGER not null");
        builder.put(PERCENT_DOWNLOADED_COLUMN, "INTEGER not null");
        builder.put(IS_READY_TO_WATCH, "INTEGER not null");
        builder.put(ACTUAL_RUNTIME_MS_COLUMN, "INTEGER");
        builder.put(MANIFEST_URL_COLUMN, "TEXT");
        builder.put(LAST_RETRY_TIME_COLUMN, "INTEGER");
        builder.put(DRM_ASSET_ID_COLUMN, "TEXT");
        // The only column that is later removed: version 8 still lists owning_app_uid, and every
        // version from 9 up omits it.
        if (version >= 2 && version < 9) {
            builder.put(APP_OWNER_APP_UID_COLUMN, "INTEGER not null");
        }
        if (version >= 3) {
            builder.put(APP_OWNER_APP_SPECIFIC_ID, "TEXT");
        }
        if (version >= 5) {
            builder.put(VISIBILITY_COLUMN, "TEXT not null");
        }
        if (version >= 6) {
            builder.put(EXECUTION_ACTIVE_DURATION_MS_COLUMN, "INTEGER not null");
            builder.put(EXECUTION_INACTIVE_DURATION_MS_COLUMN, "INTEGER not null");
            builder.put(EXECUTION_DISABLED_DURATION_MS_COLUMN, "INTEGER not null");
            builder.put(EXECUTION_QUEUED_DURATION_MS_COLUMN, "INTEGER not null");
            builder.put(EXECUTION_RESUME_TIMESTAMP_MS_COLUMN, "INTEGER");
            builder.put(EXECUTION_QUEUE_TIMESTAMP_MS_COLUMN, "INTEGER");
        }
        if (version >= 7) {
            builder.put(APP_OWNER_APP_PACKAGE_NAME, "TEXT not null");
        }
        if (version >= 12) {
            builder.put(HAS_NOTIFIED_COMPLETION_COLUMN, "INTEGER not null");
        }
        if (version >= 13) {
            builder.put(AUDIO_TRACK_METADATA_JSON_COLUMN, "TEXT");
        }
        if (version >= 15) {
            // Nullable with a null default, so a row holds no retry attempt count until one is
            // written.
            builder.put(CURRENT_CONSECUTIVE_RETRY_ATTEMPT, "INTEGER DEFAULT null");
        }

        if (version >= 16) {
            // From here on, NOT NULL columns carry a default ('' or 0); SQLite only lets ALTER
            // TABLE ADD COLUMN add a NOT NULL column that has a non-null default, whereas earlier
            // NOT NULL columns such as visibility at version 5 have none.
            builder.put(DOWNLOAD_STORE_TYPE, "TEXT not null DEFAULT ''");
        }
        if (version >= 18) {
            builder.put(RELATIVE_STORAGE_PATH, "TEXT");
        }
        if (version >= 20) {
            builder.put(FURTHEST_MILESTONE, "INTEGER not null DEFAULT 0");
        }
        if (version >= 21) {
            // All eight counters added at version 21 default to 0, so rows that already exist read
            // as zero counts.
            builder.put(UNEXPECTED_ERROR_NUM_SINCE_BASELINE, "INTEGER not null DEFAULT 0");
            builder.put(BY_DESIGN_ERROR_NUM_SINCE_BASELINE, "INTEGER not null DEFAULT 0");
            builder.put(UNEXPECTED_ERROR_NUM_SINCE_COMPLETION, "INTEGER not null DEFAULT 0");
            builder.put(BY_DESIGN_ERROR_NUM_SINCE_COMPLETION, "INTEGER not null DEFAULT 0");
            builder.put(NUM_TIMES_AVAILABLE_WITHOUT_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(NUM_TIMES_UNAVAILABLE_WITH_UNEXPECTED_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(NUM_TIMES_UNAVAILABLE_WITH_UNEXPECTED_AND_BY_DESIGN_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(NUM_TIMES_UNAVAILABLE_WITH_BY_DESIGN_ERRORS, "INTEGER not null DEFAULT 0");
        }
        if (version >= 23) {
            // SQLite has no boolean type, so these two flags are INTEGER columns that default to
            // 0.
            builder.put(IS_AUTO_DOWNLOAD, "INTEGER not null DEFAULT 0");
            builder.put(IS_FULLY_WATCHED, "INTEGER not null DEFAULT 0");
        }
        if (version >= 24) {
            builder.put(PROFILE_ID, "TEXT");
        }
        if (version >= 25) {
            // The newest column; a column for a later version would go in a new block after this
            // one, so the map order keeps following the order in which columns were introduced.
            builder.put(SESSION_CONTEXT, "TEXT NOT NULL DEFAULT ''");
        }

        return builder.build();
    }

    /**
     * Returns the same three constraints whatever version is passed: the uniqueness on offer_asin
     * and user_id, then the foreign keys to title_offer and drm, in that order.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(int version) {
        ImmutableList.Builder<DBConstraint> constraints = ImmutableList.builder();
        constraints.add(Constraints_V1.SECONDARY_KEY_CONSTRAINT);
        constraints.add(Constraints_V1.OFFER_ASIN_FOREIGN_KEY);
        constraints.add(Constraints_V1.DRM_FOREIGN_KEY);
        return constraints.build();
    }

    public static ImmutableMap<String, String> getIndexesForVersion(final int version) {
        // One index for every version, keyed downloads_asin_index with the value "(offer_asin)", a
        // parenthesised column list; Locale.US keeps String.format free of locale-specific
        // formatting.
        ImmutableMap.Builder<String, String> indexes = new ImmutableMap.Builder<String, String>();
        // Index on ASIN.
        indexes.put(INDEX_ASIN_NAME, String.format(Locale.US, "(%s)", ASIN_COLUMN));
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

    /**
     * Returns null rather than a clause, as the season, series and display-message tables do.
     */
    @Override
    public String getCleanUpWhereClause() {
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
