/*
 * Stores cache records in the SQLite table cached_content_table, one row per video specification,
 * keyed by title id, trailer flag, start position, audio format and audio track ids.
 * putRecordInner flattens a record's specification, state and nested URL data into ContentValues,
 * using Jackson JSON for the structured columns, then updates the matching row or inserts a new
 * one. Reads run a query and rebuild each row with buildRecordFromCursor. Each method that opens
 * the database takes the shared static read-write lock: queries and counts take the read lock, and
 * deletes and puts take the write lock. An SQLiteException is logged and turned into false, zero
 * or an empty list instead of being thrown.
 */
package com.amazon.avod.media.contentcache.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.CuepointPlaylistInfo;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUtils;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackConfig;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackEnvelopeData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Database implementation to store the status of download record.
 */
public class DBCachedContentPersistence implements CachedContentPersistence {
    /**
     * Puts the highest priority first. Ties are broken by is_deferrable ascending, and because
     * that column holds the text "false" or "true", non-deferrable rows sort first. Remaining ties
     * go to the higher _id. ORDER_BY_ASC reverses every key.
     */
    public static final String ORDER_BY_DESC = String.format(Locale.US, "%s DESC, %s ASC, %s DESC",
            "priority", "is_deferrable", "_id");
    public static final String ORDER_BY_ASC = String.format(Locale.US, "%s ASC, %s DESC, %s ASC",
            "priority", "is_deferrable", "_id");
    /**
     * One mapper serves every JSON column except all_sources, which uses org.json, and
     * audio_track_ids, which goes through DBUtils.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Jackson needs these explicit type tokens because erasure would otherwise lose the element
     * types of the generic map and lists it deserializes.
     */
    public static final TypeReference<Map<String, String>> PLAYBACK_SETTINGS_TYPE_REF = new TypeReference<Map<String,String>>() {};
    public static final CollectionType CONTENT_URL_COLLECTION_TYPE = OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, ContentUrl.class);
    public static final CollectionType AUDIO_TRACK_METADATA_COLLECTION_TYPE = OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, AudioTrackMetadata.class);
    /**
     * The lock is static, so all instances in the process share it: readers may run together, and
     * a writer excludes everyone else.
     */
    public static final ReadWriteLock DB_LOCK = new ReentrantReadWriteLock();
    @Nonnull
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    @Nonnull
    public final DBOpenHelperSupplier mDBOpenHelperSupplier;
    @Nonnull
    public final String mLiveAudioLanguage;

    /**
     * The query used to lookup the entry in the cache for the given specification.
     *
     * @param spec the specification to use for the lookup.
     * @return the query for this spec
     */
    public static String getRecordForSpecQuery(@Nonnull final VideoSpecification spec) {
        // Builds a literal WHERE clause with no bind arguments, because deleteRecord and
        // putRecordInner pass it with null args. String values are quoted and escaped, while
        // start_position is compared unquoted. The IFNULL wrappers let a row with a NULL
        // is_trailer match a non-trailer spec, and a row with NULL audio_track_ids match a spec
        // whose track list serializes to "[]".
        return String.format(Locale.US, "%s = '%s' and IFNULL(%s, 'false') = '%s' and %s = %s "
                + "and %s = '%s' and IFNULL(%s, '[]') = '%s'",
                "title_id", escapeSqlLiteral(spec.mTitleId),
                "is_trailer", spec.isTrailer(),
                "start_position", spec.mStartTime.getTotalSeconds(),
                "audio_format", spec.mAudioFormat,
                "audio_track_ids", escapeSqlLiteral(DBUtils.convertListToJSON(spec.mAudioTrackIds)));
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private static String escapeSqlLiteral(@Nullable final String value) {
        // For example, a title id O'Brien becomes O''Brien, so the quote cannot end the literal
        // early.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Pulls two process-wide singletons. The helper supplier pairs the table definition with its
     * upgrade manager. A null dependency or a null live audio language fails here with a
     * NullPointerException.
     */
    public DBCachedContentPersistence(@Nonnull final Context context) {
        final MediaSystemSharedDependencies mediaSystemSharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        final String liveAudioLanguage = AudioTrackConfig.SingletonHolder.sInstance.mLiveAudioLanguage.getValue();
        mDBOpenHelperSupplier = new DBOpenHelperSupplier(context, new CachedContentDatabaseUpgradeManager(), new CachedContentDatabase());
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mLiveAudioLanguage = Preconditions.checkNotNull(liveAudioLanguage, "liveAudioLanguage");
    }

    /**
     * Build a WritableCacheRecord by parsing a Cursor from the cached content table.
     *
     * @param cursor Cursor from CachedContentDatabase
     * @param playbackSettings playback settings handed to the built record
     * @return {@link WritableCacheRecord} that contains information from cursor
     */
    @SuppressLint("Range")
    public final WritableCacheRecord buildRecordFromCursor(@Nonnull final Cursor cursor, final Map<String, String> playbackSettings) {
        // Reads only the cursor's current row and never moves the cursor, so the caller positions
        // it first. The columns fetched straight through getColumnIndex must exist. The urls_json,
        // audio_track_metadata_json, returned_title_rendition, cuepoint_playlist_info_json and
        // aux_cache_key columns are checked for -1, so a table without them still loads.
        final VideoSpecification.Builder builder = VideoSpecification.newBuilder();
        builder.mTitleId = cursor.getString(cursor.getColumnIndex("title_id"));
        builder.mStartTime = TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("start_position")));
        // Enum.valueOf throws if the stored name is not a constant, and that exception aborts the
        // whole load, since getRecordSet catches only SQLiteException.
        builder.mAudioFormat = AudioFormat.valueOf(cursor.getString(cursor.getColumnIndex("audio_format")));
        builder.mMediaQuality = MediaQuality.valueOf(cursor.getString(cursor.getColumnIndex("media_quality")));
        builder.mDuration = TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("target_duration")));
        // A null result from the JSON conversion fails here with a NullPointerException.
        builder.mAudioTrackIds = Objects.requireNonNull(DBUtils.convertJSONToList(cursor.getString(cursor.getColumnIndex("audio_track_ids"))));
        builder.mPlaybackToken = cursor.getString(cursor.getColumnIndex("playback_token"));

        // The flag is stored as text. parseBoolean returns true only for "true" (ignoring case),
        // so NULL or any other text reads as false.
        final boolean isTrailer = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_trailer")));
        if (!isTrailer) {
            final String contentTypeString = cursor.getString(cursor.getColumnIndex("content_type"));
            // Matches by name instead of calling valueOf, so a NULL or unknown stored type falls
            // back to Feature instead of throwing.
            ContentType contentType = ContentType.Feature;
            for (final ContentType type : ContentType.values()) {
                if (type.name().equals(contentTypeString)) {
                    contentType = type;
                    break;
                }
            }
            builder.mContentType = contentType;

            // Live content always plays with the configured live audio language, not a stored one.
            if (ContentType.isLive(contentType)) {
                builder.mAudioLanguage = mLiveAudioLanguage;
            }
        } else {
            // A trailer row is given Trailer whatever its content_type column holds.
            builder.mContentType = ContentType.Trailer;
        }

        // Kept in a local so the same envelope can also be set on the record after building. A
        // parse failure is only logged and leaves the envelope unset.
        PlaybackEnvelope envelopeToUse = null;
        final String playbackEnvelopeString = cursor.getString(cursor.getColumnIndex("playback_envelope"));
        if (playbackEnvelopeString != null) {
            try {
                envelopeToUse = OBJECT_MAPPER.readValue(playbackEnvelopeString, PlaybackEnvelopeData.class);
                builder.mPlaybackEnvelope = envelopeToUse;
            } catch (final IOException e) {
                DLog.errorf("Error deserializing playback envelope: %s", e.getMessage());
            }
        }

        // A NULL GDPR column reads as false, and the two consent strings pass through as stored,
        // NULL included.
        final boolean isGDPR = Boolean.parseBoolean( cursor.getString(cursor.getColumnIndex("eprivacy_gdpr_enabled")));
        final String eprivacyConsentGVL = cursor.getString(cursor.getColumnIndex("eprivacy_cookie_consent_gvl"));
        final String eprivacyConsentAVL = cursor.getString(cursor.getColumnIndex("eprivacy_cookie_consent_avl"));
        builder.setEPrivacyConsent(new EPrivacyConsentData(isGDPR, eprivacyConsentGVL, eprivacyConsentAVL));

        final VideoSpecification vcs = builder.build();
        final WritableCacheRecord record = new WritableCacheRecord(vcs, playbackSettings);
        record.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        record.mLatestSource = cursor.getString(cursor.getColumnIndex("source"));
        record.mInitialSource = cursor.getString(cursor.getColumnIndex("initial_source"));

        // A NULL column becomes "" and maps to the shared DBUtils.EMPTY_SET. Malformed JSON is
        // logged, and the record keeps whatever strings were added before the failure, usually
        // none. Duplicate strings collapse in the set.
        final String allSourcesJSON = MoreObjects.firstNonNull(cursor.getString(cursor.getColumnIndex("all_sources")), "");
        Preconditions.checkNotNull(allSourcesJSON, "JSON String to convert to Set cannot be null");
        final Set allSources;
        if (allSourcesJSON.isEmpty()) {
            allSources = DBUtils.EMPTY_SET;
        } else {
            final Set<String> parsedSources = new HashSet<>();
            try {
                final JSONArray allSourcesArray = new JSONArray(allSourcesJSON);
                for (int i = 0; i < allSourcesArray.length(); i++) {
                    parsedSources.add(allSourcesArray.getString(i));
                }
            } catch (final JSONException e) {
                DLog.errorf("Error converting json String to json Array");
            }
            allSources = parsedSources;
        }
        record.mAllSources = allSources;
        // These counters and flags are copied as stored, and is_licensable follows the same
        // text-boolean rule as is_trailer.
        record.setNumberOfAttempts(cursor.getInt(cursor.getColumnIndex("retry_attempts")));
        record.mFilesizeKb = cursor.getInt(cursor.getColumnIndex("filesize_kb"));
        record.mIsLicensable = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_licensable")));

        // Restore the urls
        List<ContentUrl> contentUrlList = null;
        // A missing column or empty value leaves the list null, which later forces the single-url
        // fallback.
        final int urlsColumnIndex = cursor.getColumnIndex("urls_json");
        final String urlsJSON = urlsColumnIndex != -1 ? cursor.getString(urlsColumnIndex) : null;
        if (!Strings.isNullOrEmpty(urlsJSON)) {
            try {
                contentUrlList = OBJECT_MAPPER.readValue(urlsJSON, CONTENT_URL_COLLECTION_TYPE);
            } catch (final IOException e) {
                DLog.warnf(e.getMessage());
            }
        }

        // Defaults to an empty list, and a parse failure keeps it empty. Either way the else
        // branch below is chosen, which stores no track metadata.
        List<AudioTrackMetadata> audioTrackMetadataList = new ArrayList<>();
        final int audioTrackMetadataColumnIndex = cursor.getColumnIndex("audio_track_metadata_json");
        String audioTrackMetadataJSON = null;
        if (audioTrackMetadataColumnIndex != -1) {
            audioTrackMetadataJSON = cursor.getString(audioTrackMetadataColumnIndex);
        } else {
            DLog.warnf("CachedDB table don't have column named audio_track_metadata_json");
        }
        if (!Strings.isNullOrEmpty(audioTrackMetadataJSON)) {
            try {
                audioTrackMetadataList = OBJECT_MAPPER.readValue(audioTrackMetadataJSON, AUDIO_TRACK_METADATA_COLLECTION_TYPE);
            } catch (final IOException e) {
                DLog.warnf(e.getMessage());
            }
        }

        // A missing column, an empty value or a parse failure leaves the rendition null.
        ReturnedTitleRendition returnedTitleRendition = null;
        final int renditionColumnIndex = cursor.getColumnIndex("returned_title_rendition");
        String renditionJSON = null;
        if (renditionColumnIndex != -1) {
            renditionJSON = cursor.getString(renditionColumnIndex);
        } else {
            DLog.warnf("CachedDB table don't have column named returned_title_rendition");
        }
        if (!Strings.isNullOrEmpty(renditionJSON)) {
            try {
                returnedTitleRendition = OBJECT_MAPPER.readValue(renditionJSON, ReturnedTitleRendition.class);
            } catch (final IOException e) {
                DLog.warnf("Failed to getReturnedTitleRendition from CacheDB due to %s", e.getMessage());
            }
        }

        // A parse failure is only logged and leaves the failover manager null.
        FailoverManager failoverManager = null;
        final String failoverMapJSON = cursor.getString(cursor.getColumnIndex("failover_map"));
        if (!Strings.isNullOrEmpty(failoverMapJSON)) {
            try {
                failoverManager = OBJECT_MAPPER.readValue(failoverMapJSON, FailoverManager.class);
            } catch (final IOException e) {
                DLog.warnf("Failed to getFailoverMap from CacheDB due to %s", e.getMessage());
            }
        }

        // putRecordInner writes playback_settings only for LIVE_CACHE records, so only those read
        // it back. Every other record gets an empty override map.
        Map<String, String> playbackSettingsOverride = Collections.emptyMap();
        if (record.getSessionType() == ContentSessionType.LIVE_CACHE) {
            final String playbackSettingsJSON = cursor.getString(cursor.getColumnIndex("playback_settings"));
            if (!Strings.isNullOrEmpty(playbackSettingsJSON)) {
                try {
                    playbackSettingsOverride = OBJECT_MAPPER.readValue(playbackSettingsJSON, PLAYBACK_SETTINGS_TYPE_REF);
                } catch (final IOException e) {
                    DLog.warnf("Failed to getPlaybackSettings from CacheDB due to %s", e.getMessage());
                }
            }
        }

        // The cuepoint info stays null when the column is missing, empty or unparseable.
        CuepointPlaylistInfo cuepointPlaylistInfo = null;
        final int cuepointColumnIndex = cursor.getColumnIndex("cuepoint_playlist_info_json");
        if (cuepointColumnIndex != -1) {
            final String cuepointJSON = cursor.getString(cuepointColumnIndex);
            if (!Strings.isNullOrEmpty(cuepointJSON)) {
                try {
                    cuepointPlaylistInfo = OBJECT_MAPPER.readValue(cuepointJSON, CuepointPlaylistInfo.class);
                } catch (final IOException e) {
                    DLog.warnf(e.getMessage());
                }
            }
        } else {
            DLog.warnf("CachedDB table doesn't have column named cuepoint_playlist_info_json");
        }

        // A NULL encode_version stays null and, by itself, sends the row to the single-url
        // fallback even when urls_json parsed.
        final String versionId = null != cursor.getString(cursor.getColumnIndex("encode_version")) ? cursor.getString(cursor.getColumnIndex("encode_version")) : null;
        // aux_cache_key is read only when the table has the column, and otherwise stays null.
        String auxId = null;
        if (cursor.getColumnIndex("aux_cache_key") != -1) {
            auxId = cursor.getString(cursor.getColumnIndex("aux_cache_key"));
        }

        // Without stored urls and encode id, fall back to the single url columns.
         if (contentUrlList == null || contentUrlList.size() <= 0 || versionId == null) {
            final ContentUrl contentUrl = new ContentUrl(cursor.getString(cursor.getColumnIndex("url")),
                                                         cursor.getString(cursor.getColumnIndex("session_id")),
                                                         cursor.getString(cursor.getColumnIndex("cdn")),
                                                         null, null, null);
            // The fallback builds one ContentUrl from the url, session_id and cdn columns. If url
            // is NULL, mAudioVideoUrls is not assigned here. The fallback keeps the rendition but
            // drops any failover map, cuepoint info, aux key and stored playback settings.
            if (contentUrl.url != null) {
                final AudioVideoUrlsBuilder audioVideoPairBuilder = new AudioVideoUrlsBuilder();
                audioVideoPairBuilder.setContentUrls(ImmutableList.of(contentUrl));
                audioVideoPairBuilder.setAudioTrackMetadataList(ImmutableList.<AudioTrackMetadata>of());
                audioVideoPairBuilder.mEncodeId = versionId;
                audioVideoPairBuilder.setPlaybackSettingsOverride(Collections.<String, String>emptyMap());
                audioVideoPairBuilder.mReturnedTitleRendition = returnedTitleRendition;

                record.mAudioVideoUrls = audioVideoPairBuilder.build();
            }
        } else if (audioTrackMetadataList.size() > 0) {
            final AudioVideoUrlsBuilder audioVideoPairBuilder = new AudioVideoUrlsBuilder();
            audioVideoPairBuilder.setContentUrls(ImmutableList.copyOf(contentUrlList));
            audioVideoPairBuilder.setAudioTrackMetadataList(ImmutableList.copyOf(audioTrackMetadataList));
            audioVideoPairBuilder.mEncodeId = versionId;
            audioVideoPairBuilder.setPlaybackSettingsOverride(playbackSettingsOverride);
            audioVideoPairBuilder.mFailoverManager = failoverManager;
            audioVideoPairBuilder.mReturnedTitleRendition = returnedTitleRendition;
            audioVideoPairBuilder.mCuepointPlaylistInfo = cuepointPlaylistInfo;
            audioVideoPairBuilder.mAuxCacheKey = auxId;

            record.mAudioVideoUrls = audioVideoPairBuilder.build();
        } else {
            final AudioVideoUrlsBuilder audioVideoPairBuilder  = new AudioVideoUrlsBuilder();
            audioVideoPairBuilder.setContentUrls(ImmutableList.copyOf(contentUrlList));
            audioVideoPairBuilder.setAudioTrackMetadataList(ImmutableList.<AudioTrackMetadata>of());
            audioVideoPairBuilder.mEncodeId = versionId;
            audioVideoPairBuilder.setPlaybackSettingsOverride(playbackSettingsOverride);
            audioVideoPairBuilder.mFailoverManager = failoverManager;
            audioVideoPairBuilder.mReturnedTitleRendition = returnedTitleRendition;
            audioVideoPairBuilder.mCuepointPlaylistInfo = cuepointPlaylistInfo;
            audioVideoPairBuilder.mAuxCacheKey = auxId;

            record.mAudioVideoUrls = audioVideoPairBuilder.build();
        }

        // An unknown status name throws here, like the other valueOf calls.
        record.mState = Downloadable.DownloadableState.valueOf(cursor.getString(cursor.getColumnIndex("status")));
        final TimeSpan lastCachedTime = TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("end_position")));
        // A row whose end_position is earlier than its start_position throws
        // IllegalArgumentException. That exception is not caught in getRecordSet, so it fails the
        // whole query.
        Preconditions.checkArgument(lastCachedTime.greaterThanEquals(record.mSpecification.mStartTime));
        record.mLastCachedTime = lastCachedTime;
        // A value of zero or less leaves mDownloadTime unset. For example, 1,000 seconds becomes a
        // Date at 1,000,000 ms.
        final int dateSeconds = cursor.getInt(cursor.getColumnIndex("download_time_seconds"));
        if (dateSeconds > 0) {
            record.mDownloadTime = new Date(TimeUnit.SECONDS.toMillis(dateSeconds));
        }
        record.mIsDeferrable = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_deferrable")));

        final String offlineKeyId = cursor.getString(cursor.getColumnIndex("offline_keyid"));
        record.mOfflineKeyId = offlineKeyId;

        final String correlationId = cursor.getString(cursor.getColumnIndex("correlation_id"));
        // The correlation id and envelope are only assigned when present, so a NULL column never
        // overwrites the record's own value.
        if (correlationId != null) {
            record.mCorrelationId = correlationId;
        }

        if (envelopeToUse != null) {
            record.mPlaybackEnvelope = envelopeToUse;
        }

        return record;
    }

    @Override
    public boolean deleteRecord(@Nonnull final WritableCacheRecord record) {
        // Deletes by the literal key query under the write lock. It returns true only when at
        // least one row was removed, and false both for no match and for an SQLite failure.
        final VideoSpecification spec = record.mSpecification;
        boolean didDelete = false;
        DB_LOCK.writeLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            final int result = db.delete("cached_content_table", getRecordForSpecQuery(spec), null);
            if (result > 0) {
                didDelete = true;
            }
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a writable database.");
        } finally {
            DB_LOCK.writeLock().unlock();
        }
        return didDelete;
    }

    @Override
    @Nonnull
    public List<WritableCacheRecord> getAllRecords() {
        // With no filter and no ordering, rows come back in whatever order SQLite returns them.
        return getRecordSet(null, null, null);
    }

    @Nonnull
    @Override
    public List<WritableCacheRecord> getAllRecordsOfTypeDownloadedBefore(@Nonnull final Date date, @Nonnull final ContentSessionType contentSessionType) {
        // The cutoff is compared in whole seconds with a strict less-than. For example, 90,500 ms
        // becomes "90". Rows whose download_time_seconds or content_type is NULL never match
        // either branch. CONTENT_CACHE excludes the LiveStreaming and External types, and LIVE_CACHE
        // selects only them.
        final String dateColumn = "download_time_seconds";
        // The Calendar only converts the Date to epoch milliseconds, which are then truncated to
        // whole seconds below.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        String selection;
        switch (contentSessionType) {
            case CONTENT_CACHE:
                selection = String.format(Locale.US, "%s < ? AND %s NOT IN (?, ?)",
                        dateColumn, "content_type");
                break;
            case LIVE_CACHE:
                selection = String.format(Locale.US, "%s < ? AND %s IN (?, ?)",
                        dateColumn, "content_type");
                break;
            default:
                throw new IllegalStateException(String.format(Locale.US, "Unexpected content session type: %s", contentSessionType));
        }

        // The same two type names bind to the IN or NOT IN placeholders in either case. Any other
        // session type has already thrown IllegalStateException.
        final String[] selectionArgs = {Long.toString(TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis())),
                                        ContentType.LiveStreaming.name(), ContentType.External.name()};

        return getRecordSet(selection, selectionArgs, null);
    }

    /**
     * Counts rows with a bound selection under the read lock, narrowing the long count to int. An
     * SQLite failure returns 0, the same result as an empty table. Unlike getRecordSet, this
     * method does not check the current user account.
     */
    public final int getNumRecords(@Nullable final String selection, @Nullable final String[] selectionArgs) {
        int result = 0;
        DB_LOCK.readLock().lock();
        try {
            final SQLiteDatabase dbHelper = mDBOpenHelperSupplier.get().getReadableDatabase();
            final long count = DatabaseUtils.queryNumEntries(dbHelper,
                                                            "cached_content_table",
                                                            selection,
                                                            selectionArgs);
            result = (int)count;
        } catch (final SQLiteException e) {
           DLog.exceptionf(e, "Could not open a readable database.");
        } finally {
            DB_LOCK.readLock().unlock();
        }
        return result;
    }

    @Override
    public int getNumRecordsByState(@Nonnull final Downloadable.DownloadableState state) {
        final String selection = String.format(Locale.US, "%s = ?", "status");
        // The state name is passed as a bind argument, so it needs no escaping.
        return getNumRecords(selection, new String[]{state.name()});
    }

    @Override
    @Nullable
    public WritableCacheRecord getRecordByState(@Nonnull final Downloadable.DownloadableState state, @Nonnull final PriorityOrder priorityOrder) {
        // MAX picks ORDER_BY_DESC. Every matching row is still loaded and built, and only the
        // first is returned, or null when none match.
        final String orderBy =
                priorityOrder == PriorityOrder.MAX
                        ? ORDER_BY_DESC
                        : ORDER_BY_ASC;
        final String selection = String.format(Locale.US, "%s = ?", "status");
        final String[] selectionArgs = new String[]{state.name()};
        final List<WritableCacheRecord> records = getRecordSet(selection, selectionArgs, orderBy);
        return records.isEmpty() ? null: records.get(0);
    }

    @Override
    @Nullable
    public WritableCacheRecord getRecordForSpec(@Nonnull final VideoSpecification spec) {
        // A second matching row makes checkState throw IllegalStateException instead of picking
        // one.
        final List<WritableCacheRecord> elements = getRecordSet(getRecordForSpecQuery(spec), null, null);
        Preconditions.checkState(elements.size() <= 1, "Shouldn't be able to violate primary key constraint on VideoSpecification!");
        WritableCacheRecord result = null;
        if (!elements.isEmpty()) {
            result = elements.get(0);
        }
        return result;
    }

    public final List<WritableCacheRecord> getRecordSet(
        @Nullable final String selection,
        @Nullable final String[] selectionArgs,
        @Nullable final String orderBy) {
        // Opens a cursor under the read lock, builds one record per row and closes the cursor in
        // finally. The cursor is closed and the lock released even when building a row throws.
        Cursor cursor = null;
        final List<WritableCacheRecord> elements = new LinkedList<>();
        DB_LOCK.readLock().lock();
        try {
            // When the account check is enabled in CacheConfig and no current user account id is
            // present, no query runs and the list comes back empty.
            if (!CacheConfig.INSTANCE.mShouldCheckCurrentUserAccountId.getValue().booleanValue()
                    || mMediaSystemSharedDependencies.getIdentityShim().getCurrentUserAccountId().isPresent()) {

                // Every record built here receives the same empty immutable playback settings map.
                final Map<String, String> playbackSettings = ImmutableMap.of();
                final SQLiteDatabase dbHelper = mDBOpenHelperSupplier.get().getReadableDatabase();
                cursor = dbHelper.query("cached_content_table", null, selection, selectionArgs, null, null, orderBy);

                while (cursor != null && cursor.moveToNext()) {
                    final WritableCacheRecord record = buildRecordFromCursor(cursor, playbackSettings);
                    elements.add(record);
                }
            }
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a writable database." );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DB_LOCK.readLock().unlock();
        }
        return elements;
    }

    @Override
    public List<WritableCacheRecord> getRecordsIgnoringStartTime(@Nonnull final VideoSpecification spec) {
        // Uses the same key as getRecordForSpecQuery minus start_position, with bind arguments
        // instead of escaped literals. It can therefore return several rows, one per cached start
        // position.
        final String selection = String.format(Locale.US, "%s = ? and IFNULL(%s, 'false') = ? "
                        + " and %s = ? and IFNULL(%s, '[]') = ?",
                "title_id", "is_trailer",
                "audio_format", "audio_track_ids");
        final String[] selectionArgs = new String[] { spec.mTitleId, Boolean.toString(spec.isTrailer()), spec.mAudioFormat.name(), DBUtils.convertListToJSON(spec.mAudioTrackIds) };
        return getRecordSet(selection, selectionArgs, null);
    }

    @Override
    public long getTotalCacheFilesizeKb() {
        // Sums filesize_kb over all rows under the read lock. An SQLite failure returns 0.
        long result = 0;
        DB_LOCK.readLock().lock();
        try {
            final SQLiteDatabase dbHelper = mDBOpenHelperSupplier.get().getReadableDatabase();
            final String sql = String.format(Locale.US, "SELECT sum(%s) from %s",
                    "filesize_kb",
                    "cached_content_table");
            result = DatabaseUtils.longForQuery(dbHelper, sql, null);
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a readable database.");
        }  finally {
            DB_LOCK.readLock().unlock();
        }
        return result;
    }

    @Override
    public int getTotalRecords() {
        return getNumRecords(null, null);
    }

    @Override
    public boolean putRecord(@Nonnull final WritableCacheRecord record) {
        // Performs a single update-or-insert under the write lock. It returns false when the
        // database cannot be opened or the insert fails.
        boolean didInsert = false;
        DB_LOCK.writeLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            didInsert = putRecordInner(record, db);
        } catch (final SQLiteException e) {
           DLog.exceptionf(e, "Could not open a writable database.");
        } finally {
            DB_LOCK.writeLock().unlock();
        }
        return didInsert;
    }

    @Override
    public boolean putRecordBatch(@Nonnull final List<WritableCacheRecord> records) {
        // Writes the whole batch in one transaction and stops at the first record that fails. The
        // transaction is then never marked successful, so endTransaction rolls back the records
        // already written in this batch. An empty list commits nothing and returns true.
        DB_LOCK.writeLock().lock();
        boolean succeeded = false;
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            db.beginTransaction();
            try {
                succeeded = true;
                for (final WritableCacheRecord record : records) {
                    succeeded = putRecordInner(record, db);
                    if (!succeeded) {
                        break;
                    }
                }
                if (succeeded) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
        } catch (final SQLiteException e) {
            // An SQLiteException raised inside the loop also lands here after the inner finally
            // has rolled the transaction back, so the result is forced to false.
            succeeded = false;
            DLog.exceptionf(e, "Could not open a writable database.");
        } finally {
            DB_LOCK.writeLock().unlock();
        }
        return succeeded;
    }

    /**
     * Does not lock, so the caller must hold the write lock and pass a writable database. Columns
     * left out of the ContentValues keep their stored values when the row is updated, and take the
     * column default when a new row is inserted.
     */
    public final boolean putRecordInner(@Nonnull final WritableCacheRecord record,
                                   @Nonnull final SQLiteDatabase database) {
        final VideoSpecification spec = record.mSpecification;
        final ContentValues contentValues = new ContentValues();
        final VideoSpecification vcs = record.mSpecification;

        contentValues.put("title_id", vcs.mTitleId);
        contentValues.put("is_trailer", Boolean.toString(vcs.isTrailer()));
        contentValues.put("start_position", vcs.mStartTime.getTotalSeconds());
        contentValues.put("audio_format", vcs.mAudioFormat.name());
        contentValues.put("media_quality", vcs.mMediaQuality.name());
        contentValues.put("target_duration", vcs.mDuration.getTotalSeconds());
        contentValues.put("audio_track_ids", DBUtils.convertListToJSON(vcs.mAudioTrackIds));
        contentValues.put("end_position", record.mLastCachedTime.getTotalSeconds());
        contentValues.put("playback_token", vcs.mPlaybackToken);
        final AudioVideoUrls pair = record.mAudioVideoUrls;
        // The encode id and aux key are written as NULL when the record has no AudioVideoUrls.
        contentValues.put("encode_version", (pair == null) ? null : pair.mEncodeId);
        contentValues.put("aux_cache_key", (pair == null) ? null : record.mAudioVideoUrls.mAuxCacheKey);

        if (pair != null) {
            final List<ContentUrl> contentUrls = pair.mContentUrls;
            Preconditions.checkNotNull(contentUrls, "url parameter cannot be null.");
            // Collections2.filter returns a live view that skips null entries and entries whose
            // url is null. If nothing remains, urls_json is not written.
            final Collection<ContentUrl> urls = Collections2.filter(contentUrls, new Predicate<ContentUrl>() {
                @Override
                public boolean apply(final ContentUrl url) {
                    return url != null && url.url != null;
                }
            });
            if (urls.size() > 0) {
                try {
                    final String urlsJSON = OBJECT_MAPPER.writeValueAsString(urls);
                    contentValues.put("urls_json", urlsJSON);
                } catch (final IOException e) {
                    DLog.warnf(e.getMessage());
                }
            }

            final List<AudioTrackMetadata> audioTrackMetadataList = pair.mAudioTrackMetadataList;
            // Like the url check above, this NullPointerException is not an SQLiteException, so it
            // leaves putRecord uncaught, although the finally block still releases the lock.
            Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
            if (audioTrackMetadataList.size() > 0) {
                try {
                    contentValues.put("audio_track_metadata_json", OBJECT_MAPPER.writeValueAsString(audioTrackMetadataList));
                } catch (final IOException e) {
                    DLog.warnf(e.getMessage());
                }
            }

            final ReturnedTitleRendition returnedTitleRendition = pair.mReturnedTitleRendition;
            if (returnedTitleRendition != null) {
                try {
                    contentValues.put("returned_title_rendition", OBJECT_MAPPER.writeValueAsString(returnedTitleRendition));
                } catch (final IOException e) {
                    DLog.warnf("Failed to putReturnedTitleRendition in CacheDB due to %s", e.getMessage());
                }
            }

            final CuepointPlaylistInfo cuepointPlaylistInfo = pair.mCuepointPlaylistInfo;
            if (cuepointPlaylistInfo != null) {
                try {
                    contentValues.put("cuepoint_playlist_info_json", OBJECT_MAPPER.writeValueAsString(cuepointPlaylistInfo));
                } catch (final IOException e) {
                    DLog.warnf(e.getMessage());
                }
            }

            final FailoverManager failoverManager = pair.mFailoverManager;
            if (failoverManager != null) {
                try {
                    contentValues.put("failover_map", OBJECT_MAPPER.writeValueAsString(failoverManager));
                } catch (final IOException e) {
                    DLog.warnf("Failed to putFailoverMap in CacheDB due to %s", e.getMessage());
                }
            }

            // Playback settings are written only for LIVE_CACHE records, matching the read side in
            // buildRecordFromCursor.
            if (record.getSessionType() == ContentSessionType.LIVE_CACHE) {
                final Map<String, String> playbackSettingsOverride = pair.mPlaybackSettingsOverride;
                try {
                    contentValues.put("playback_settings", OBJECT_MAPPER.writeValueAsString(playbackSettingsOverride));
                } catch (final IOException e) {
                    DLog.warnf("Failed to putPlaybackSettings in CacheDB due to %s", e.getMessage());
                }
            }
        }
        contentValues.put("priority", record.getPriority());
        contentValues.put("source", record.mLatestSource);
        contentValues.put("initial_source", record.mInitialSource);
        final Set<String> allSources = record.mAllSources;
        // For example, the set {"a","b"} is stored as ["a","b"] in HashSet iteration order. An
        // empty set is stored as "[]", which reads back as a new empty set rather than EMPTY_SET.
        final JSONArray allSourcesJSON = new JSONArray(allSources);
        contentValues.put("all_sources", allSources.isEmpty() ? "[]" : allSourcesJSON.toString());
        contentValues.put("status", record.mState.name());
        contentValues.put("retry_attempts", record.getNumberOfAttempts());
        contentValues.put("filesize_kb", Long.valueOf(record.mFilesizeKb));
        contentValues.put("is_licensable", Boolean.toString(record.mIsLicensable));
        // Stored in whole seconds, truncated, so 90,500 ms becomes 90. A null time is not written
        // at all.
        if (record.mDownloadTime != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(record.mDownloadTime);
            final long downloadTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());
            contentValues.put("download_time_seconds", downloadTimeSeconds);
        }
        contentValues.put("is_deferrable", Boolean.toString(record.mIsDeferrable));
        contentValues.put("offline_keyid", record.mOfflineKeyId);
        // The enum name is stored. On reading, an unknown name falls back to Feature unless the
        // row is a trailer.
        contentValues.put("content_type", vcs.mContentType.name());
        final PlaybackEnvelope playbackEnvelope = record.mPlaybackEnvelope;

        // The correlation id and serialized envelope are written only when an envelope exists. A
        // serialization failure is logged and leaves that column out.
        if(playbackEnvelope != null) {
            contentValues.put("correlation_id", playbackEnvelope.getCorrelationId());

            try {
                contentValues.put("playback_envelope", OBJECT_MAPPER.writeValueAsString(record.mPlaybackEnvelope));
            } catch (final JsonProcessingException e) {
                DLog.errorf("Erroring writing playbacak envelope to DB: %s", e.getMessage());
            }
        }

        contentValues.put("eprivacy_gdpr_enabled", Boolean.toString(vcs.mEPrivacyConsent.mIsGDPREnabled));
        contentValues.put("eprivacy_cookie_consent_gvl", vcs.mEPrivacyConsent.mEPrivacyConsentGVL);
        contentValues.put("eprivacy_cookie_consent_avl", vcs.mEPrivacyConsent.mEPrivacyConsentAVL);

        // The update targets rows matching the escaped literal key. A count above zero means an
        // existing row was refreshed.
        final int result = database.update("cached_content_table", contentValues,
                getRecordForSpecQuery(spec), null);
        if (result > 0) {
            return true;
        }
        // We did not update anything, so we need to insert a new database entry.
        try {
            // insertOrThrow throws instead of returning -1, so a failure such as a constraint
            // violation is caught below, logged and reported as false.
            final long id = database.insertOrThrow("cached_content_table", null, contentValues);
            return id >= 0;
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not put record to database.");
        }
        return false;
    }
}
