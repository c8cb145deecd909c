/*
 * Describes the schema of the playback_download table. It has columns for the current database
 * version, one index on offer_asin, and one foreign key that ties drm_asset_id to the drm table.
 * Passing a lower number to the column builder gives the column set of an older schema.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * Playback download rows. 
 */
public class PlaybackDownloadsTable implements DBTable {

    /**
     * Tied to the database version, 31, so all three version-gated columns are included, for 23 in
     * total.
     */
    public static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(PlaybackDownloadsDatabase.VERSION);
    /**
     * Maps the index name to its column list. Formatting with Locale.US gives "(offer_asin)"
     * whatever the device locale is.
     */
    public static final ImmutableMap<String, String> INDICES =
            new ImmutableMap.Builder<String, String>()
                    .put("playback_downloads_asin_index", String.format(Locale.US,"(%s)", "offer_asin"))
                    .build();

    public static final ImmutableList<DBConstraint> CONSTRAINTS =
            new ImmutableList.Builder<DBConstraint>()
                    .add(Constraints_V1.DRM_FOREIGN_KEY)
                    .build();

    public static ImmutableMap<String, String> getColumnsForVersion(final int version) {
        // The twenty base columns are present at every version. For example, version 29 adds
        // is_ready_to_watch and actual_runtime_ms, for 22 columns, and version 27 or lower gives
        // only the base twenty.
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put("offer_asin", "TEXT PRIMARY KEY")
                .put("download_state", "TEXT not null")
                .put("download_error_code", "TEXT")
                .put("qos_session_id", "TEXT")
                .put("media_quality", "TEXT not null")
                .put("audio_format", "TEXT not null")
                .put("audio_track_ids", "TEXT not null")
                .put("storage_path_type", "TEXT not null")
                .put("storage_path", "TEXT not null")
                .put("file_size_kb", "INTEGER not null")
                .put("percent_downloaded", "INTEGER not null")
                .put("manifest_url", "TEXT")
                .put("drm_asset_id", "TEXT")
                .put("audio_track_metadata_json", "TEXT")
                .put("download_store_type", "TEXT not null DEFAULT ''")
                .put("relative_storage_path", "TEXT")
                .put("session_context", "TEXT NOT NULL DEFAULT ''")
                .put("player_sdk_playback_token_id", "TEXT")
                .put("player_sdk_audio_stream_matchers_id", "TEXT")
                .put("player_sdk_timed_text_stream_matchers_id", "TEXT");

        if (version >= 28) {
            // NOT NULL with a default of 0, so a row that gets no value for this column still
            // meets the constraint.
            builder.put("is_ready_to_watch", "INTEGER NOT NULL DEFAULT 0");
        }
        if (version >= 29) {
            builder.put("actual_runtime_ms", "INTEGER");
        }

        if (version >= 30) {
            builder.put("cuepoint_playlist", "TEXT");
        }

        return builder.build();
    }

    public static class Constraints_V1 {
        private Constraints_V1() { }

        /**
         * Built from DrmTable's own column name and the name "drm", which must stay equal to
         * DrmTable.getTableName for the key to point at that table.
         */
        public static final DBConstraint DRM_FOREIGN_KEY =
                new ForeignKeyConstraint(DrmTable.DRM_ASSET_ID, "drm");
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
        // This is the table name that addTable registers in PlaybackDownloadsDatabase. It is
        // singular, unlike the database's name.
        return "playback_download";
    }
}
