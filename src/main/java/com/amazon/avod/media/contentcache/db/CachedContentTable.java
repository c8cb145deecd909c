/*
 * Describes cached_content_table, the SQLite table of cached offline content records, to the
 * DBTable machinery: its name, column definitions, one uniqueness constraint and three indexes.
 * All of these are static immutable values built once when the class loads, and each getter
 * returns the same instance on every call. urls_json is declared here and is also the column that
 * the version 9 to 10 upgrade action adds to existing databases.
 */
package com.amazon.avod.media.contentcache.db;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Table for caching the offline video content.
 */
public class CachedContentTable implements DBTable {
    /**
     * A row is identified by its title, trailer flag, start position and audio tracks together;
     * "REPLACE" is the conflict action given to the constraint for a row that repeats all four
     * values.
     */
    public static final DBConstraint SECONDARY_KEY_CONSTRAINT =
            new UniquenessConstraint(ImmutableList.of(
                    "title_id",
                    "is_trailer",
                    "start_position",
                    "audio_track_ids"
                    ),
                    "REPLACE");

    public static final ImmutableList<DBConstraint> CONSTRAINTS = new ImmutableList.Builder<DBConstraint>()
            .add(SECONDARY_KEY_CONSTRAINT)
            .build();

    public static final ImmutableMap<String, String> COLUMNS;
    public static final ImmutableMap<String, String> INDICES;

    static {
        // Keys are column names and values are SQLite type declarations. The builder keeps
        // insertion order, and build() throws IllegalArgumentException on a repeated column name.
        // _id is the autoincrement primary key, separate from the four-column secondary key above.
        COLUMNS = new ImmutableMap.Builder<String, String>()
                .put("_id", "INTEGER primary key autoincrement")
                .put("title_id", "TEXT")
                .put("audio_format", "TEXT")
                .put("media_quality", "TEXT")
                .put("start_position", "INTEGER")
                .put("end_position", "INTEGER")
                .put("url", "TEXT")
                .put("encode_version", "TEXT")
                .put("session_id", "TEXT")
                .put("cdn", "TEXT")
                .put("priority", "INTEGER")
                .put("source", "TEXT")
                .put("status", "TEXT")
                .put("is_trailer", "TEXT")
                .put("target_duration", "INTEGER")
                .put("retry_attempts", "INTEGER")
                .put("filesize_kb", "INTEGER")
                .put("initial_source", "TEXT")
                .put("is_licensable", "TEXT")
                .put("download_time_seconds", "INTEGER")
                .put("audio_track_ids", "STRING")
                .put("all_sources", "STRING")
                .put("urls_json", "TEXT")
                .put("is_deferrable", "TEXT")
                .put("offline_keyid", "TEXT")
                .put("audio_track_metadata_json", "TEXT")
                .put("returned_title_rendition", "TEXT")
                .put("content_type", "TEXT")
                .put("failover_map", "TEXT")
                .put("playback_token", "TEXT")
                .put("cuepoint_playlist_info_json", "TEXT")
                .put("playback_settings", "TEXT")
                .put("aux_cache_key", "TEXT")
                .put("correlation_id", "TEXT")
                .put("playback_envelope", "TEXT")
                // EPrivacy columns
                .put("eprivacy_cookie_consent_gvl", "TEXT")
                .put("eprivacy_cookie_consent_avl", "TEXT")
                .put("eprivacy_gdpr_enabled", "TEXT")
                .build();

        // Locale.US fixes the formatting, so the index definitions do not vary with the device
        // locale.
        final Locale locale = Locale.US;
        // Each key is an index name and each value is a parenthesized column list. For example,
        // the first entry formats to "(title_id, start_position)" and the other two format to
        // "(priority)" and "(status)".
        INDICES = new ImmutableMap.Builder<String, String>()
                .put("index_title_id_start_position",
                     String.format(
                             locale,
                             "(%s, %s)",
                             "title_id",
                             "start_position"))
                .put("index_priority",
                     String.format(locale, "(%s)", "priority"))
                .put("status_priority",
                     String.format(locale, "(%s)", "status"))
                .build();
    }

    @Override
    public String getTableName() {
        return "cached_content_table";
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
    @Nullable
    public String getCleanUpWhereClause() {
        // No cleanup clause is supplied for this table.
        return null;
    }
}
