/*
 * Stores downloads and their DRM licence data in two SQLite tables, playback_download and drm, and
 * rebuilds them into an in-memory cache. The constructor builds the state map. initializeInternal
 * must run next: it installs the event reporter, the database supplier and the JSON mapper. In one
 * transaction it then removes rows stored as Deleted and any drm rows that no download refers to,
 * and it can also compare the table's columns against the version 31 schema. readAll parses every
 * drm row into a map keyed by drm asset id, then reads each playback_download row and joins it to
 * its parsed DRM data, using defaults where values cannot be read. upsert writes the drm row and
 * then the download row in one transaction, and write failures go through reportFailure to QoS, a
 * counter metric and the log.
 */
package com.amazon.avod.userdownload.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.CuepointPlaylistInfo;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUtils;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRights.LicenseType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.PlaybackDownloadConfig;
import com.amazon.avod.media.download.internal.db.DownloadErrorUtils;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.PlaybackDownloadMetrics;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.PlaybackDownloadEventReporter;
import com.amazon.avod.userdownload.PlaybackDownloads;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.internal.database.PlaybackDownloadsTable;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom28To29;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.amazon.avod.media.MediaQuality.HIGH;
import static com.amazon.avod.media.MediaQuality.HIGHEST;
import static com.amazon.avod.media.MediaQuality.LOW;
import static com.amazon.avod.media.MediaQuality.LOWEST;
import static com.amazon.avod.media.MediaQuality.MEDIUM;
import static com.amazon.avod.util.CursorUtils.getLongFromCursor;
import static com.amazon.avod.util.CursorUtils.getStringFromCursor;
import static com.amazon.avod.util.Preconditions2.checkStateWeakly;
import static com.amazon.avod.util.Throwables2.propagateIfWeakMode;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Main access point for reading and writing {@link PlaybackDownload}s to persisted storage
 */
public class PlaybackDownloadDiskPersistence {

    /**
     * Maps each quality to the exact text stored in the media_quality column. readAll reverses
     * this map through QUALITY_DESERIALIZER, so renaming a value here leaves rows already written
     * with the old text unrecognised, and they load as LOW.
     */
    public static final ImmutableMap<MediaQuality, String> QUALITY_SERIALIZER =
            ImmutableMap.of(
                    LOWEST, "LOWEST",
                    LOW, "LOW",
                    MEDIUM, "MEDIUM",
                    HIGH, "HIGH",
                    HIGHEST, "HIGHEST");

    static {
        // Runs at class initialization against the whole MediaQuality enum and this map. A quality
        // with no stored name would make QUALITY_SERIALIZER.get in upsertPlaybackDownloadEntry
        // return null for media_quality.
        Preconditions2.checkFullKeyMapping(MediaQuality.class, QUALITY_SERIALIZER);
    }

    /**
     * Inverse of QUALITY_SERIALIZER, from stored text back to a quality. readAll treats any text
     * not found here as LOW.
     */
    public static final ImmutableMap<String, MediaQuality> QUALITY_DESERIALIZER;

    static {
        // Built by swapping each pair of the serializer. ImmutableMap.Builder.build throws if two
        // qualities share a stored name, so the names must stay distinct.
        final ImmutableMap.Builder<String, MediaQuality> deserializerBuilder = ImmutableMap.builder();
        for (final Map.Entry<MediaQuality, String> entry : QUALITY_SERIALIZER.entrySet()) {
            deserializerBuilder.put(entry.getValue(), entry.getKey());
        }
        final ImmutableMap<String, MediaQuality> deserializer = deserializerBuilder.build();
        // Checked against the enum in the same way as the serializer's keys, and assigned to the
        // static field only after that check.
        Preconditions2.checkFullValueMapping(MediaQuality.class, deserializer);
        QUALITY_DESERIALIZER = deserializer;
    }

    /**
     * Used to convert the in-memory {@link UserDownloadState} into the state that is persisted to the DB.
     * {@link UserDownloadState#DELETED} is not part of this mapping because it means that we have no in-memory representation of the download.
     */
    public final ImmutableMap<UserDownloadState, UserDownloadState> STATE_TO_PERSIST;

    /**
     * Guards readAll and upsert, which both call checkInitialized first. initializeInternal starts
     * the latch and then completes it.
     */
    public final InitializationLatch mInitializationLatch;
    public final DownloadErrorUtils mDownloadErrorUtils;

    /**
     * Assigned only in initializeInternal. reportError and every reportFailure path call it, so
     * initialization must run before any failure can be reported.
     */
    public PlaybackDownloadEventReporter mPlaybackDownloadEventReporter;
    /**
     * Supplies the SQLite helper. Each operation asks it for a readable or writable database
     * instead of holding on to a handle.
     */
    public DBOpenHelperSupplier mDBOpenHelperSupplier;
    /**
     * Jackson mapper for the audio track metadata and cuepoint playlist JSON columns. It is
     * created in initializeInternal, so the read and write helpers that use it depend on that
     * call.
     */
    public ObjectMapper mObjectMapper;
    /**
     * Jackson type for List<AudioTrackMetadata>. The element type is erased at runtime, so
     * readValue needs this type to produce AudioTrackMetadata elements instead of generic maps.
     */
    public CollectionType mAudioTrackMetadataCollectionType;

    /**
     * Builds STATE_TO_PERSIST, which folds transient states into the few that are stored.
     * QUEUEING, WAITING and DOWNLOADING all become QUEUED, and DELETING becomes DELETE_REQUESTED.
     * For example, a download that is mid-transfer is written as QUEUED and reads back as queued.
     * The database fields stay null until initializeInternal runs.
     */
    public PlaybackDownloadDiskPersistence() {
        final DownloadErrorUtils downloadErrorUtils = new DownloadErrorUtils();
        final ImmutableMap.Builder<UserDownloadState, UserDownloadState> stateToPersist = ImmutableMap.builder();
        stateToPersist.put(UserDownloadState.QUEUEING, UserDownloadState.QUEUED);
        stateToPersist.put(UserDownloadState.QUEUED, UserDownloadState.QUEUED);
        stateToPersist.put(UserDownloadState.WAITING, UserDownloadState.QUEUED);
        stateToPersist.put(UserDownloadState.PAUSED, UserDownloadState.PAUSED);
        // A download that is in progress is persisted as QUEUED
        stateToPersist.put(UserDownloadState.DOWNLOADING, UserDownloadState.QUEUED);
        stateToPersist.put(UserDownloadState.DOWNLOADED, UserDownloadState.DOWNLOADED);
        stateToPersist.put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETE_REQUESTED);
        // A deletion in progress is stored as DELETE_REQUESTED, so an interrupted deletion is
        // still pending when the table is read back.
        stateToPersist.put(UserDownloadState.DELETING, UserDownloadState.DELETE_REQUESTED);
        stateToPersist.put(UserDownloadState.ERROR, UserDownloadState.ERROR);
        final ImmutableMap<UserDownloadState, UserDownloadState> stateMap = stateToPersist.build();
        // Expects a target for every UserDownloadState except DELETED. upsertPlaybackDownloadEntry
        // dereferences the result of this lookup, so a state without a key there throws
        // NullPointerException.
        Preconditions2.checkFullKeyMappingWithBlacklist(UserDownloadState.class, stateMap, ImmutableSet.of(UserDownloadState.DELETED));
        STATE_TO_PERSIST = stateMap;
        // The latch is created over this instance and stays unstarted until initializeInternal
        // calls start.
        mInitializationLatch = new InitializationLatch(this);
        mDownloadErrorUtils = checkNotNull(downloadErrorUtils, "downloadErrorUtils");
    }

    /**
     * Should be called once the event logger and db open helper are available.
     */
    public void initializeInternal(@Nonnull final PlaybackDownloadEventReporter playbackDownloadEventReporter,
                                   @Nonnull final DBOpenHelperSupplier dbOpenHelperSupplier) {
        // Started before any field is assigned, with a 60-second limit passed to the latch. It is
        // completed only once the reporter, the supplier and the mapper are all set.
        mInitializationLatch.start(60L, TimeUnit.SECONDS);
        checkNotNull(playbackDownloadEventReporter, "playbackDownloadEventReporter");
        mPlaybackDownloadEventReporter = playbackDownloadEventReporter;
        checkNotNull(dbOpenHelperSupplier, "dbOpenHelperSupplier");
        mDBOpenHelperSupplier = dbOpenHelperSupplier;

        mObjectMapper = new ObjectMapper();
        mAudioTrackMetadataCollectionType = mObjectMapper.getTypeFactory().constructCollectionType(List.class, AudioTrackMetadata.class);

        // Marked complete once every field is assigned. The cleanup and sanity check that follow
        // use only those fields.
        mInitializationLatch.complete();

        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
        // Both deletions share one transaction. setTransactionSuccessful is reached only if
        // neither delete throws, and endTransaction in the finally block rolls back otherwise, so
        // download rows and drm rows are always purged together.
        try {
            db.beginTransaction();
            // Removes download rows whose download_state is exactly the text Deleted. SQLite's
            // default text comparison is case-sensitive.
            db.delete("playback_download", String.format(Locale.US, "%s=?", "download_state"),
                    new String[] {"Deleted"});
            // Runs after the download deletion and inside the same transaction, so drm rows that
            // only the just-removed downloads referenced are dropped as well.
            deleteOrphanedRows(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Optional check, enabled by configuration. It compares the live columns of
        // playback_download with the column map for schema version 31 and reports the differences,
        // with a single repair case.
        if (PlaybackDownloadConfig.SingletonHolder.INSTANCE.mDoDownloadDiskPersistenceSanityCheck.getValue().booleanValue()) {
            DLog.logf("DWNLD_SDK Checking Download DB Sanity");
            final SQLiteDatabase sanityCheckDB = mDBOpenHelperSupplier.get().getWritableDatabase();
            try {
                final HashMap<String, String> existingColumns = extractExistingColumns(sanityCheckDB, "playback_download");
                final ImmutableMap<String, String> desiredColumns = PlaybackDownloadsTable.getColumnsForVersion(31);
                // When the column counts differ, the imbalance is reported and every extra and
                // missing column is named with its type text. When the counts are equal, the
                // per-column type comparison runs instead, so a renamed column that keeps the
                // count shows up there as a type mismatch.
                if (existingColumns.size() != desiredColumns.size()) {
                    reportError(String.format(Locale.US, "%s database imbalanced", "playback_download"));
                    for (final String additionalColumn : Sets.difference(existingColumns.keySet(), desiredColumns.keySet())) {
                        reportError(String.format(Locale.US, "%s includes additional column %s AS %s", "playback_download",
                                    additionalColumn, existingColumns.get(additionalColumn)));
                    }
                    for (final String missingColumn : Sets.difference(desiredColumns.keySet(), existingColumns.keySet())) {
                        reportError(String.format(Locale.US, "%s missing desired column %s AS %s", "playback_download",
                                missingColumn, desiredColumns.get(missingColumn)));
                        // The only repair: if a second flag is on and actual_runtime_ms is
                        // missing, the 28-to-29 upgrade action is applied to this database. Any
                        // other missing column is only reported.
                        if (PlaybackDownloadConfig.SingletonHolder.INSTANCE.mDoDownloadDiskPersistenceSanityCheckFixes.getValue().booleanValue() &&
                                "actual_runtime_ms".equalsIgnoreCase(missingColumn)) {
                            reportError(String.format(Locale.US, "%s applying DownloadsDBUpgradeActionFrom28To29", "playback_download"));
                            new DownloadsDBUpgradeActionFrom28To29().applyUpgrade(sanityCheckDB);
                        }
                    }
                } else {
                    for (final String desiredColumn : desiredColumns.keySet()) {
                        // Null types are replaced with empty strings so the case-insensitive
                        // comparison cannot throw. A desired column that is absent from the table
                        // therefore compares as empty and is reported as corrupt.
                        final String desiredType = desiredColumns.get(desiredColumn) == null ? "" : desiredColumns.get(desiredColumn);
                        final String foundType = existingColumns.get(desiredColumn) == null ? "" : existingColumns.get(desiredColumn);
                        if (!desiredType.equalsIgnoreCase(foundType)) {
                            reportError(String.format(Locale.US, "%s corrupt column is %s, should be %s",
                                    "playback_download", foundType, desiredType));
                        }
                    }
                }
            } catch (SQLException e) {
                DLog.exceptionf(e, "DWNLD_SDK DB Failed sanity check");
                reportError(String.format(Locale.US, "%s Failed sanity check", "playback_download"));
            }
        }

    }

    // Removes the drm rows whose drm asset id is not referenced by any playback_download row.
    public final void deleteOrphanedRows(@Nonnull final SQLiteDatabase db) {
        // The subquery joins drm to playback_download on drm_asset_id and keeps the ids that
        // appear in both tables. Every drm row whose id is not among them is deleted. For example,
        // with drm ids A and B and one download referencing A, only A remains. A download with a
        // null drm_asset_id matches nothing in the join. The caller supplies the transaction.
        final String sql = String.format(Locale.US, "DELETE FROM %1$s WHERE %2$s NOT IN (SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s" +
            " = %3$s.%5$s)",
                "drm", "drm_asset_id",
                "playback_download",
                "drm_asset_id",
                "drm_asset_id");
        db.execSQL(sql);
    }

    @Nonnull
    public final HashMap<String, String> extractExistingColumns(@Nonnull final SQLiteDatabase db, @Nonnull final String tableName) {
        final StringBuilder accumulatedDetails = new StringBuilder(128);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            final HashMap<String, String> columnMap = new HashMap<>(cursor.getCount());

            while (cursor.moveToNext()) {
                final String columnName = cursor.getString(1);
                final String columnType = cursor.getString(2);
                final boolean notNull = cursor.getInt(3) != 0;
                final String defaultValue = cursor.getString(4);
                accumulatedDetails.append(columnType).append(' ');
                if (notNull) {
                    accumulatedDetails.append("NOT NULL ");
                }
                if (!Strings.isNullOrEmpty(defaultValue)) {
                    accumulatedDetails.append("DEFAULT ").append(defaultValue);
                }
                // trim removes the trailing space left when neither NOT NULL nor DEFAULT follows
                // the type. The buffer is reused across columns, so it is cleared right after each
                // put.
                columnMap.put(columnName, accumulatedDetails.toString().trim());
                accumulatedDetails.setLength(0);
            }
            return columnMap;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // BEGIN READ METHODS

    /**
     * Reads all {@link PlaybackDownload}s persisted on disk and returns them in their deserialized form. Any errors encountered will be reported via the
     * QoSReporter.
     *
     * @return all {@link PlaybackDownload}s persisted on disk
     */
    public PlaybackDownloadMemoryCache readAll() {
        // Reads in two passes. All drm rows are parsed into a map first, then each download row
        // looks up its DRM data by drm_asset_id, so no query is issued per row.
        mInitializationLatch.checkInitialized();

        final Cursor drmRecordCursor = mDBOpenHelperSupplier.get().getReadableDatabase().query(
                "drm",
                /* columns= */ null,
                /* selection= */ null,
                /* selectionArgs= */ null,
                /* groupBy= */ null,
                /* having= */ null,
                /* orderBy= */ null);
        // Keyed by drm_asset_id. ImmutableMap.Builder.build throws if the same id appears twice.
        final ImmutableMap.Builder<String, ParsedDataWithError<DrmRecord>> parsedDrmRecords = new ImmutableMap.Builder<>();

        while (drmRecordCursor.moveToNext()) {
            final String drmAssetId = getStringFromCursor(drmRecordCursor, "drm_asset_id");
            checkNotNull(drmAssetId, "Primary key of drm table was null");

            List<String> drmParsingErrorMessages = new ArrayList<>();
            final String licenseTypeString = getStringFromCursor(drmRecordCursor, "type");
            // Type text that is not in NAME_MAP falls back to MISSING, so the rest of the row can
            // still be parsed.
            LicenseType licenseType = LicenseType.NAME_MAP.get(licenseTypeString);
            if (licenseType == null) {
                DLog.logf("Unknown licenseType, LicenseType for licenseTypeString %s not found in map. returning MISSING license", licenseTypeString);
                licenseType = LicenseType.MISSING;
            }
            final long expiry = getLongFromCursor(drmRecordCursor, "expiry");
            final long viewingHours = getLongFromCursor(drmRecordCursor, "view_hours");

            ParsedDataWithError<DrmStoredRights> drmStoredRightsWithErrors;
            // A null or empty type means the row has no rights. The data stays null, no error is
            // recorded, and the row later maps to a null DrmRecord.
            if (Strings.isNullOrEmpty(licenseTypeString)) {
                drmStoredRightsWithErrors = new ParsedDataWithError<>(null, new String[] {});
            } else {
                // DrmStoredRights can fail to instantiate in rare cases
                try {
                    drmStoredRightsWithErrors = new ParsedDataWithError<>(new DrmStoredRights(licenseType, expiry, viewingHours), new String[]{});
                } catch (RuntimeException e) {
                    // Unless propagateIfWeakMode rethrows, the row is kept with placeholder
                    // MISSING rights (expiry -1, viewing hours -1) and an error message that
                    // carries the raw values.
                    propagateIfWeakMode(e);
                    drmStoredRightsWithErrors = new ParsedDataWithError<>(new DrmStoredRights(LicenseType.MISSING, /* expiryTimeInSeconds= */ -1,
                                /* viewingHours= */ -1), new String[]{String.format(Locale.US,
                            "Bad data: DrmStoredRights: licenseType=%s, expiry=%s, viewing=%s", licenseTypeString, expiry, viewingHours)});
                }
            }
            // Errors gathered here travel with the parsed record and are reported against each
            // download that uses it in the second pass.
            drmParsingErrorMessages.addAll(drmStoredRightsWithErrors.errors);

            ParsedDataWithError<DrmRecord> drmRecordParsedWithErrors = null;

            if (drmStoredRightsWithErrors.data == null) {
                // There are no drm rights associated with this record, so just move on.
                drmRecordParsedWithErrors = new ParsedDataWithError<>(null, drmParsingErrorMessages);
            } else {
                checkNotNull(getStringFromCursor(drmRecordCursor, "drm_asset_id"), "Primary key of drm table was null");
                final String drmScheme = getStringFromCursor(drmRecordCursor, "drm_scheme");
                final String rendererTypeString = getStringFromCursor(drmRecordCursor, "renderer_scheme");
                final String offlineKeyId = getStringFromCursor(drmRecordCursor, "offline_keyid");
                final String error = getStringFromCursor(drmRecordCursor, "error_code");
                final DrmScheme drmSchemeEnum;
                // The scheme text is trimmed and matched case-insensitively against PLAYREADY,
                // WIDEVINE and NONE. Null or any other text leaves the scheme null, which prevents
                // a full DrmRecord from being built.
                if (drmScheme == null) {
                    drmSchemeEnum = null;
                    DLog.warnf("Input scheme string was null, returning null!");
                } else if (drmScheme.trim().equalsIgnoreCase(DrmScheme.PLAYREADY.name())) {
                    drmSchemeEnum = DrmScheme.PLAYREADY;
                } else if (drmScheme.trim().equalsIgnoreCase(DrmScheme.WIDEVINE.name())) {
                    drmSchemeEnum = DrmScheme.WIDEVINE;
                } else if (drmScheme.trim().equalsIgnoreCase(DrmScheme.NONE.name())) {
                    drmSchemeEnum = DrmScheme.NONE;
                } else {
                    drmSchemeEnum = null;
                    DLog.warnf("No matching Drm scheme found for: %s", drmScheme);
                }
                // orNull turns renderer text that fromSchemeString does not recognise into null,
                // which has the same effect as an unknown scheme.
                final RendererSchemeType rendererSchemeType  = RendererSchemeType.fromSchemeString(rendererTypeString).orNull();
                final long lastLicenseRefreshTime = getLongFromCursor(drmRecordCursor, "last_refresh_sec");

                // A full record needs both a scheme and a renderer. If either is missing, or the
                // constructor throws and propagateIfWeakMode returns, drmRecordParsedWithErrors
                // stays null and the fallback below runs.
                if (drmSchemeEnum != null && rendererSchemeType != null) {
                    // Can fail to instantiate in rare cases
                    try {
                        final DrmStoredRights drmStoredRights = drmStoredRightsWithErrors.data;
                        final MediaErrorCode errorCode = (error == null) ? null : mDownloadErrorUtils.fromErrorName(error);
                        drmRecordParsedWithErrors = new ParsedDataWithError<>(
                                new DrmRecord(drmSchemeEnum, rendererSchemeType, offlineKeyId, drmStoredRights,
                                        errorCode, lastLicenseRefreshTime), drmParsingErrorMessages);
                    } catch (RuntimeException e) {
                        propagateIfWeakMode(e);
                    }
                }
                // Fallback path: the raw fields go into an error message, with the offline key id
                // masked. The data becomes a rights-less DrmRecord marked BAD_DRM_RECORD when both
                // scheme and renderer are known, and null otherwise. For example, WIDEVINE with
                // unrecognised renderer text yields null data plus one error.
                if (drmRecordParsedWithErrors == null) {
                    drmParsingErrorMessages.add(String.format(Locale.US,
                            "Bad data: DrmRecord: drmScheme=%s, rendererScheme=%s, offlineKeyId=%s, error=%s, storedRights=%s",
                            drmScheme, rendererTypeString, DLog.maskString(offlineKeyId), error, drmStoredRightsWithErrors.data));
                    drmRecordParsedWithErrors = new ParsedDataWithError<>(
                            (drmSchemeEnum == null || rendererSchemeType == null) ? null
                                    : DrmRecord.forMissingRights(drmSchemeEnum, rendererSchemeType, DownloadExecutionErrorCode.BAD_DRM_RECORD),
                            drmParsingErrorMessages);
                }
            }
            final ParsedDataWithError<DrmRecord> mapEntry = drmRecordParsedWithErrors;
            // Every drm row gets an entry, even when its data is null. This lets the second pass
            // tell a row without rights apart from an id that is missing from the drm table
            // altogether.
            parsedDrmRecords.put(drmAssetId, mapEntry);
        }
        drmRecordCursor.close();

        final ImmutableMap<String, ParsedDataWithError<DrmRecord>> allDrmRecords = parsedDrmRecords.build();

        final Cursor cursor = mDBOpenHelperSupplier.get().getReadableDatabase().query(
                "playback_download",
                /* columns= */ null,
                /* selection= */ null,
                /* selectionArgs= */ null,
                /* groupBy= */ null,
                /* having= */ null,
                /* orderBy= */ null);
        // An ImmutableSet builder ignores duplicates, so downloads that are equal under
        // PlaybackDownload.equals collapse to one entry.
        final ImmutableSet.Builder<PlaybackDownload> downloadBuilder = new ImmutableSet.Builder<>();

        while (cursor.moveToNext()) {
            final String offerAsin = getStringFromCursor(cursor, "offer_asin");

            final String locationName = getStringFromCursor(cursor, "storage_path_type");
            checkNotNull(locationName, "persistenceName");
            UserDownloadLocation userDownloadLocation = null;
            // The location is found by an exact match on each location's persistence name. An
            // unmatched name throws and aborts the whole read, whereas most other fields fall back
            // to defaults.
            for (final UserDownloadLocation location : UserDownloadLocation.values()) {
                if (location.mPersistenceName.equals(locationName)) {
                    userDownloadLocation = location;
                    break;
                }
            }
            if (userDownloadLocation == null) {
                throw new IllegalArgumentException("Unsupported download location: " + locationName);
            }

            final String storagePathName = getStringFromCursor(cursor, "storage_path");
            final File storagePath = new File(storagePathName);

            final String relativeStoragePathName = getStringFromCursor(cursor, "relative_storage_path");
            // A stored relative path becomes a File with no parent, and null gives absent.
            // upsertPlaybackDownloadEntry leaves the column out when the path is absent.
            final Optional<File> relativeStoragePath = relativeStoragePathName != null ? Optional.of(new File((String) null, relativeStoragePathName))
                    : Optional.<File>absent();

            final Optional<String> drmAssetId = Optional.fromNullable(
                    getStringFromCursor(cursor, "drm_asset_id"));

            final Optional<DrmRecord> drmRecord;
            final List<String> errorMessagedPersisted;
            if (!drmAssetId.isPresent()) {
                drmRecord = Optional.absent();
                errorMessagedPersisted = ImmutableList.of();
            } else {
                // An id that the row holds but the map lacks fails weakly and leaves drmRecord
                // absent with no errors. drmAssetId itself is still set on the builder.
                final ParsedDataWithError<DrmRecord> drmRecordParsedWithErrors = allDrmRecords.get(drmAssetId.get());
                checkStateWeakly(drmRecordParsedWithErrors != null, "DWNLD_SDK DB out of sync: expected DRM Info from valid DRM Asset ID. ASIN: %s",
                        offerAsin);
                drmRecord = Optional.fromNullable(drmRecordParsedWithErrors == null ? null : drmRecordParsedWithErrors.data);
                errorMessagedPersisted = (drmRecordParsedWithErrors == null ? ImmutableList.<String>of() : drmRecordParsedWithErrors.errors);
            }

            final String downloadStateName = getStringFromCursor(cursor, "download_state");
            checkNotNull(downloadStateName, "persistenceName");
            UserDownloadState downloadState = null;
            // State text is matched case-insensitively. Unknown text becomes QUEUED after a weak
            // failure, so the row still loads, as a queued download.
            for (final UserDownloadState state : UserDownloadState.values()) {
                if (state.mPersistenceName.equalsIgnoreCase(downloadStateName)) {
                    downloadState = state;
                    break;
                }
            }
            if (downloadState == null) {
                downloadState = UserDownloadState.QUEUED;
                Preconditions2.failWeakly("DownloadStatus corresponding to persistenceName %s was not found returning %s",
                        downloadStateName, downloadState);
            }

            final Optional<PlaybackDownload> playbackDownload;
            // A row that matches DELETED produces no download. It is skipped after a weak failure
            // instead of being loaded.
            if (UserDownloadState.DELETED == downloadState) {
                Preconditions2.failWeakly("DWNLD_SDK DB out of sync: deleted title found when trying to read database from persistence. ASIN: %s", offerAsin);
                playbackDownload = Optional.absent();
            } else {
                // Reapplying STATE_TO_PERSIST maps any transient state found on disk to its stored
                // form. For example, DOWNLOADING becomes QUEUED.
                final UserDownloadState adjustedDownloadState = STATE_TO_PERSIST.get(downloadState);

                final String audioTrackIdJson = getStringFromCursor(cursor, "audio_track_ids");
                final ImmutableList<String> audioTrackIds = DBUtils.convertJSONToList(audioTrackIdJson);
                final String downloadErrorName = getStringFromCursor(cursor, "download_error_code");
                final Optional<MediaErrorCode> downloadError;
                if (null == downloadErrorName) {
                    downloadError = Optional.absent();
                } else {
                    final MediaErrorCode errorCode = mDownloadErrorUtils.fromErrorName(downloadErrorName);
                    downloadError = Optional.of(errorCode);
                }
                final String downloadQualityName = getStringFromCursor(cursor, "media_quality");
                final MediaQuality downloadQuality;
                // A null column also fails containsKey, so missing quality text takes the same LOW
                // fallback as unknown text.
                if (QUALITY_DESERIALIZER.containsKey(downloadQualityName)) {
                    downloadQuality = QUALITY_DESERIALIZER.get(downloadQualityName);
                } else {
                    // Unknown or unsupported values fall back to LOW.
                    downloadQuality = MediaQuality.LOW;
                }
                final String audioFormatName = getStringFromCursor(cursor, "audio_format");
                // Audio format is matched by its exact enum name. Anything else, including null,
                // keeps AudioFormat.DEFAULT.
                AudioFormat audioFormat = AudioFormat.DEFAULT;
                for (final AudioFormat supportedAudioFormat : EnumSet.allOf(AudioFormat.class)) {
                    if (supportedAudioFormat.name().equals(audioFormatName)) {
                        audioFormat = supportedAudioFormat;
                        break;
                    }
                }
                final String downloadSessionId = getStringFromCursor(cursor, "qos_session_id");
                final String downloadUrl = getStringFromCursor(cursor, "manifest_url");
                final Optional<String> playerSdkPlaybackToken = Optional.fromNullable(
                        getStringFromCursor(cursor, "player_sdk_playback_token_id"));
                final Optional<String> playerSdkAudioStreamMatchers = Optional.fromNullable(
                        getStringFromCursor(cursor, "player_sdk_audio_stream_matchers_id"));
                final Optional<String> playerSdkTimedTextStreamMatchers = Optional.fromNullable(
                        getStringFromCursor(cursor, "player_sdk_timed_text_stream_matchers_id"));

                final float downloadedPercentage = cursor.getFloat(cursor.getColumnIndex("percent_downloaded"));

                // Read from file_size_kb and placed unchanged into mFileSizeBytes.
                // upsertPlaybackDownloadEntry writes mFileSizeBytes back to the same column, so
                // the value round-trips without any scaling.
                final long fileSizeKb = getLongFromCursor(cursor, "file_size_kb");

                // The stored integer is matched to a milestone by numeric value. A value that
                // matches none falls back to NOT_READY_TO_WATCH after a weak failure. This
                // includes the -1 that getIntFromCursor returns for an absent column, unless some
                // milestone uses -1.
                final int readyToWatchValue = getIntFromCursor(cursor, "is_ready_to_watch");
                ProgressMilestone progressMilestone = null;
                for (final ProgressMilestone milestone : ProgressMilestone.values()) {
                    if (milestone.getNumericValue() == readyToWatchValue) {
                        progressMilestone = milestone;
                        break;
                    }
                }
                if (progressMilestone == null) {
                    progressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
                    Preconditions2.failWeakly("Invalid value %d; returning %s", readyToWatchValue, progressMilestone);
                }

                final Optional<Long> actualRuntimeMilliseconds;
                // A SQL NULL gives absent instead of whatever getLong returns for NULL, so an
                // unknown runtime stays distinct from a real value.
                if (cursor.isNull(cursor.getColumnIndex("actual_runtime_ms"))) {
                    actualRuntimeMilliseconds = Optional.absent();
                } else {
                    actualRuntimeMilliseconds = Optional.of(
                            cursor.getLong(cursor.getColumnIndex("actual_runtime_ms")));
                }

                // Yields an empty list when the column is missing, empty or unparsable, so the
                // builder always receives a list.
                final List<AudioTrackMetadata> audioTrackMetadataList = getAudioTrackMetadataList(cursor);

                // May be null. It is assigned to the builder field as is.
                final CuepointPlaylistInfo cuepointPlaylistInfo = getCuepointPlaylistInfo(cursor);

                final String storeTypeString = getStringFromCursor(cursor, "download_store_type");
                DownloadStoreType storeType;
                // A null store type falls back to FRAGMENTED. So does an unrecognised one, because
                // valueOf throws IllegalArgumentException for names that are not in the enum.
                if (storeTypeString == null) {
                    storeType = DownloadStoreType.FRAGMENTED;
                } else {
                    try {
                        storeType = DownloadStoreType.valueOf(storeTypeString);
                    } catch (IllegalArgumentException e) {
                        // Unknown persisted store types fall back to FRAGMENTED
                        storeType = DownloadStoreType.FRAGMENTED;
                    }
                }

                final String sessionContext = getStringFromCursor(cursor, "session_context");

                // Only session context, quality, audio format, track ids and milestone are
                // null-checked here. The other values go into the builder exactly as they were
                // read.
                final PlaybackDownload.Builder builder = PlaybackDownloads.newBuilder(offerAsin);
                builder.mSessionContext = checkNotNull(sessionContext, "sessionContext");
                builder.setStoragePath(userDownloadLocation, storagePath, relativeStoragePath);
                builder.setDrmAssetId(drmAssetId);
                builder.setDrmRecord(drmRecord);
                builder.setState(adjustedDownloadState);
                builder.mDownloadQuality = checkNotNull(downloadQuality, "downloadQuality");
                builder.mAudioFormat = checkNotNull(audioFormat, "audioFormat");
                builder.mAudioTrackIds = checkNotNull(audioTrackIds, "audioTrackIds");
                builder.setPersistedErrorCode(downloadError);
                builder.setUrl(Optional.fromNullable(downloadUrl));
                builder.setSessionId(Optional.fromNullable(downloadSessionId));
                builder.mActualRuntime = actualRuntimeMilliseconds;
                builder.mPercentage = downloadedPercentage;
                builder.mProgressMilestone = checkNotNull(progressMilestone, "progressMilestone");
                builder.mFileSizeBytes = fileSizeKb;
                builder.setAudioTrackMetadataList(ImmutableList.copyOf(audioTrackMetadataList));
                builder.mCuepointPlaylistInfo = cuepointPlaylistInfo;
                builder.setDownloadStoreType(storeType);
                builder.mPlayerSDKPlaybackToken = playerSdkPlaybackToken;
                builder.mPlayerSDKAudioStreamMatchers = playerSdkAudioStreamMatchers;
                builder.mPlayerSDKTimedTextStreamMatchers = playerSdkTimedTextStreamMatchers;

                final PlaybackDownload download = builder.build();

                // Each DRM parse message from the first pass becomes its own report against the
                // built download, without stack-trace sanitizing. The download is still added to
                // the cache.
                for (final String persistedMessage : errorMessagedPersisted) {
                    reportFailure(download, "drmReadError", persistedMessage, false);
                }

                playbackDownload = Optional.of(download);
            }

            if (playbackDownload.isPresent()) {
                downloadBuilder.add(playbackDownload.get());
            }
        }
        cursor.close();

        return new PlaybackDownloadMemoryCache(downloadBuilder.build());
    }

    /**
     * Returns -1 for an absent column instead of passing index -1 to getInt.
     */
    private int getIntFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        checkNotNull(cursor, "cursor");
        checkNotNull(columnName, "columnName");
        final int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex != -1) ? cursor.getInt(columnIndex) : -1;
    }

    /**
     * Get the audio track metadata list from the cursor's database.
     * @param cursor Current cursor pointing to a row containing the audio track metadata list.
     * @return Audio track metadata list.
     */
    @Nonnull
    private List<AudioTrackMetadata> getAudioTrackMetadataList(@Nonnull final Cursor cursor) {
        // An absent column, empty text or JSON that Jackson cannot read all return the empty list
        // created here. Only a successful parse returns a different list.
        checkNotNull(cursor, "cursor");
        final List<AudioTrackMetadata> audioTrackMetadataList = Lists.newArrayList();

        final int columnIndex = cursor.getColumnIndex("audio_track_metadata_json");
        final String audioTrackMetadataListJson;

        if (columnIndex != -1) {
            audioTrackMetadataListJson = cursor.getString(columnIndex);
        } else {
            audioTrackMetadataListJson = null;
            DLog.warnf("DWNLD_SDK DB table don't have column named audio_track_metadata_json");
        }

        if (!Strings.isNullOrEmpty(audioTrackMetadataListJson)) {
            try {
                // The collection type built in initializeInternal makes Jackson produce
                // AudioTrackMetadata elements. Jackson's parse exceptions are IOExceptions, so
                // malformed JSON is caught below.
                return mObjectMapper.readValue(audioTrackMetadataListJson, mAudioTrackMetadataCollectionType);
            } catch (IOException e) {
                DLog.warnf("DWNLD_SDK DB %s", e.getMessage());
            }
        }

        return audioTrackMetadataList;
    }

    /**
     * Get the cuepoint playlist info from the cursor's database.
     * @param cursor Previously obtained cursor pointing to a row containing the CuepointPlaylistInfo json.
     * @return Deserialized CuepointPlaylistInfo object.
     */
    @Nullable
    private CuepointPlaylistInfo getCuepointPlaylistInfo(@Nonnull final Cursor cursor) {
        // Returns null when the column is absent, when its text is empty, or when the JSON cannot
        // be read, and logs a warning in each case.
        checkNotNull(cursor, "cursor");
        CuepointPlaylistInfo cuepointPlaylistInfo = null;
        final int columnIndex = cursor.getColumnIndex("cuepoint_playlist");

        if (columnIndex != -1) {
            final String cuepointPlaylistInfoJson = cursor.getString(columnIndex);
            if (!Strings.isNullOrEmpty(cuepointPlaylistInfoJson)) {
                try {
                    cuepointPlaylistInfo = mObjectMapper.readValue(cuepointPlaylistInfoJson, CuepointPlaylistInfo.class);
                } catch (IOException e) {
                    DLog.warnf("ServerInsertedPlaybackSession: Playback DWNLD DB Unable to read CuepointPlaylistInfo %s", e.getMessage());
                }
            } else {
                DLog.warnf("ServerInsertedPlaybackSession: cuepointPlaylistInfoJson is null or empty");
            }
        } else {
            DLog.warnf("ServerInsertedPlaybackSession: Playback DWNLD DB table doesn't have column named cuepoint_playlist");
        }

        return cuepointPlaylistInfo;
    }

    // END READ METHODS

    // BEGIN WRITE METHODS

    public final void reportError(@Nonnull final String errorString) {
        // Sends the text as an information metric under a fixed identifier and then logs it. The
        // sanity check in initializeInternal is what calls this.
        mPlaybackDownloadEventReporter.reportInformationMetric("P55110778", errorString);
        DLog.errorf("DWNLD_SDK DB %s", errorString);
    }

    public final void reportFailure(@Nonnull final ImmutableSet<PlaybackDownload> download,
                                    @Nonnull final String methodName,
                                    @Nonnull final RuntimeException e) {
        checkNotNull(download, "download");
        checkNotNull(methodName, "methodName");
        checkNotNull(e, "exception");
        // The method name gets the exception's simple class name appended, for example
        // upsertDrmRecord-SQLiteConstraintException. stackTrace is passed as true, so the message
        // goes through DLog.sanitize for the log text.
        reportFailure(download, methodName + "-" + e.getClass().getSimpleName(), e.getMessage(), true);
    }

    /**
     * Inserts the specified {@link PlaybackDownload} into the database. If there is already an entry for the specified {@link PlaybackDownload}, it is
     * replaced.
     *
     * @param download The {@link PlaybackDownload} that will be persisted
     */
    @SuppressWarnings("PMD.AvoidCatchingStaticError")
    public void upsert(@Nonnull final PlaybackDownload download) {
        // The drm row is written before the download row, and both are in one transaction. If
        // either write fails, setTransactionSuccessful is skipped and endTransaction rolls both
        // back.
        mInitializationLatch.checkInitialized();
        checkNotNull(download, "updatedDownload");

        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
        try {
            db.beginTransaction();
            boolean upsertSuccessful = true;

            final Optional<String> drmAssetId = download.mDrmAssetId;
            if (drmAssetId.isPresent()) {
                // A download without a drm asset id writes only its playback_download row.
                upsertSuccessful = upsertDrmRecord(ImmutableSet.of(download), db, drmAssetId.get(), download.mDrmRecord);
            }
            if (upsertSuccessful) {
                upsertSuccessful = upsertPlaybackDownloadEntry(db, download);
            }

            // A failed write is flagged weakly here. The details were already reported by
            // whichever helper failed.
            checkStateWeakly(upsertSuccessful, "DWNLD_SDK DB Upsert failed for disk persistence for %s while upserting the download entry", download);
            if (upsertSuccessful) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one drm row keyed by drmAssetId and replaces any existing row. Without a record,
     * every DRM column is set to null and last_refresh_sec is set to 0, so the row exists but
     * readAll treats it as having no rights because its type is null. Returns false after
     * reporting once per download in the set, either when the insert returns a non-positive id or
     * when a SQLException is caught and propagateIfWeakMode returns.
     */
    public final boolean upsertDrmRecord(@Nonnull final ImmutableSet<PlaybackDownload> download,
                                         @Nonnull final SQLiteDatabase db,
                                         @Nonnull final String drmAssetId,
                                         @Nonnull final Optional<DrmRecord> drmRecord) {
        try {
            final ContentValues values = new ContentValues();
            values.put("drm_asset_id", drmAssetId);
            if (drmRecord.isPresent()) {
                final DrmRecord safeRecord = drmRecord.get();
                values.put("drm_scheme", safeRecord.mDrmScheme.name());
                values.put("renderer_scheme", safeRecord.mRendererSchemeType.toString());
                values.put("offline_keyid", safeRecord.mOfflineKeyId);
                final MediaErrorCode mediaErrorCode = safeRecord.mMediaErrorCode;
                values.put("error_code", mediaErrorCode == null ? null : mediaErrorCode.getName());
                final DrmStoredRights storedRights = safeRecord.mDrmStoredRights;
                values.put("expiry", storedRights.mExpiryTimeInSeconds);
                // Stored as mNameInDB. readAll resolves the type text through
                // LicenseType.NAME_MAP, so the two must agree or the licence reads back as
                // MISSING.
                values.put("type", storedRights.mLicenseType.mNameInDB);
                values.put("view_hours", storedRights.mViewingHours);
                values.put("last_refresh_sec", safeRecord.mLastLicenseRefreshSecs);
            } else {
                values.putNull("drm_scheme");
                values.putNull("renderer_scheme");
                values.putNull("offline_keyid");
                values.putNull("error_code");
                values.putNull("expiry");
                values.putNull("type");
                values.putNull("view_hours");
                values.put("last_refresh_sec", 0L);
            }

            // insertWithOnConflict returns -1 on error. Any non-positive id counts as a failure,
            // and the rendered values go into the report.
            if (upsert(db, "drm", values) <= 0) {
                reportFailure(download, "upsertDrmRecord", contentValuesToString(values), false);
                DLog.warnf("DWNLD_SDK DB Failed to upsert DrmStoredRights for %s: %s", "drmAssetId", drmAssetId);
                return false;
            } else {
                return true;
            }
        } catch (final SQLException e) {
            reportFailure(download, "upsertDrmRecord", e);
            propagateIfWeakMode(e);
            return false;
        }
    }

    /**
     * Builds one playback_download row from the download and writes it with REPLACE conflict
     * handling. Returns false on a non-positive row id, or on a caught SQLException when
     * propagateIfWeakMode returns.
     */
    public final boolean upsertPlaybackDownloadEntry(@Nonnull final SQLiteDatabase db,
                                                     @Nonnull final PlaybackDownload download) {
        try {
            final ContentValues values = new ContentValues();
            values.put("offer_asin", download.mDownloadKey.mAsin);
            values.put("audio_format", download.mAudioFormat.name());
            values.put("audio_track_ids", DBUtils.convertListToJSON(download.mAudioTrackIds));
            if (download.mPersistedErrorCode.isPresent()) {
                values.put("download_error_code", download.mPersistedErrorCode.get().getName());
            } else {
                values.putNull("download_error_code");
            }
            values.put("manifest_url", download.mUrl.orNull());
            values.put("qos_session_id", download.mSessionId.orNull());
            // The state must not be DELETED. DELETED has no entry, so get returns null and reading
            // mPersistenceName throws NullPointerException, which this method does not catch.
            values.put("download_state", STATE_TO_PERSIST.get(download.mState).mPersistenceName);
            values.put("drm_asset_id", download.mDrmAssetId.orNull());
            values.put("file_size_kb", download.mFileSizeBytes);
            values.put("is_ready_to_watch", download.mProgressMilestone.getNumericValue());
            values.put("media_quality", QUALITY_SERIALIZER.get(download.mDownloadQuality));
            values.put("percent_downloaded", download.getPercentage());
            values.put("storage_path", download.mStoragePath.getAbsolutePath());
            values.put("storage_path_type", download.mUserDownloadLocation.mPersistenceName);
            // When the relative path is absent the column is left out of values, so the replaced
            // row takes the column default instead of keeping an earlier path.
            if (download.mRelativeStoragePath.isPresent()) {
                values.put("relative_storage_path", download.mRelativeStoragePath.get().getPath());
            }

            // Empty metadata lists and serialization failures leave the column out, and readAll
            // reads that back as an empty list.
            insertAudioTrackMetadataList(values, download.mAudioTrackMetadataList);
            values.put("download_store_type", download.mDownloadStoreType.toString());
            values.put("session_context", download.mSessionContext);
            values.put("player_sdk_playback_token_id", download.getPlayerSDKPlaybackToken());
            values.put("player_sdk_audio_stream_matchers_id", download.getPlayerSDKAudioStreamMatchers());
            values.put("player_sdk_timed_text_stream_matchers_id", download.getPlayerSDKTimedTextStreamMatchers());
            values.put("actual_runtime_ms", download.mActualRuntime.orNull());
            // Without cuepoint info the column is left out, and readAll then logs a warning and
            // yields null.
            if (download.getCuepointPlaylistInfo().isPresent()) {
                insertCuepointPlaylistInfo(values, download.getCuepointPlaylistInfo().get());
            }

            // Conflicting rows are replaced by the new values.
            if (upsert(db, "playback_download", values) <= 0) {
                reportFailure(download, "upsertPlaybackDownloadEntry", contentValuesToString(values), false);
                DLog.warnf("DWNLD_SDK DB Failed to insert value for download: %s", download);
                return false;
            } else {
                return true;
            }
        } catch (final SQLException e) {
            reportFailure(ImmutableSet.of(download), "upsertPlaybackDownloadEntry", e);
            propagateIfWeakMode(e);
            return false;
        }
    }

    /**
     * Insert audio track metadata list to the playback_download table.
     *
     * @param values  The content value for the playback_download table.
     * @param audioTrackMetadataList Audio track metadata list need to be inserted to the playback_download table.
     */
    private void insertAudioTrackMetadataList(@Nonnull final ContentValues values,
                                              @Nonnull final List<AudioTrackMetadata> audioTrackMetadataList) {
        checkNotNull(values, "contentValues");
        checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        if (audioTrackMetadataList.size() > 0) {
            try {
                values.put("audio_track_metadata_json",
                           mObjectMapper.writeValueAsString(audioTrackMetadataList));
            } catch (IOException e) {
                DLog.warnf("DWNLD_SDK DB %s", e.getMessage());
            }
        }
    }

    /**
     * Insert {@link CuepointPlaylistInfo} into the db table
     * @param values
     *            content value for db table
     * @param cuepointPlaylistInfo
     *            CuepointPlaylistInfo object to be serialized & inserted
     */
    private void insertCuepointPlaylistInfo(@Nonnull final ContentValues values,
                                            @Nonnull final CuepointPlaylistInfo cuepointPlaylistInfo) {
        checkNotNull(values, "contentValues");
        checkNotNull(cuepointPlaylistInfo, "cuepointPlaylistInfo");
        try {
            // A serialization failure only logs, so the row is written without cuepoint_playlist.
            values.put("cuepoint_playlist", mObjectMapper.writeValueAsString(cuepointPlaylistInfo));
        } catch (IOException e) {
            DLog.warnf("ServerInsertedPlaybackSession DWNLD DB %s", e.getMessage());
        }
    }

    /**
     * Reports the same method name and message once for each download in the set. An empty set
     * reports nothing.
     */
    public final void reportFailure(final ImmutableSet<PlaybackDownload> downloads,
                                    final String methodName,
                                    final String errorMsg,
                                    final boolean stackTrace) {
        checkNotNull(downloads, "download");
        checkNotNull(methodName, "errorMessage");
        checkNotNull(errorMsg, "note");
        for (final PlaybackDownload download : downloads) {
            reportFailure(download, methodName, errorMsg, stackTrace);
        }
    }

    /**
     * Sends one failure three ways: a QoS ErrorCondition event for the download, a
     * PERSISTENCE_FAILED counter with a count of 1, and an error log. When stackTrace is true only
     * the logged text is sanitized; the QoS note always carries the raw message.
     */
    public final void reportFailure(final PlaybackDownload download,
                                    final String methodName,
                                    final String errorMsg,
                                    final boolean stackTrace) {
        final String errorMessage = "PlaybackDownloadDiskPersistence-FAILURE-" + methodName;
        final String deserializedErrorMessage = stackTrace ? DLog.sanitize(errorMsg, 0) : errorMsg;
        final String fullErrorMsg = errorMessage + "\n" + deserializedErrorMessage + "\n" + download.toString();
        final String qosNote = errorMessage + "-" + errorMsg;

        checkNotNull(download, "download");
        mPlaybackDownloadEventReporter.reportDownloadQos(download, "ErrorCondition",
                String.format(Locale.US, "Persistence failure, %s", download.toQosNote()), qosNote, 0);

        final PlaybackDownloadMetrics template = PlaybackDownloadMetrics.PERSISTENCE_FAILED;
        checkNotNull(template, "template");
        // The metric gets one empty type list plus one single-element list per generic type from
        // the reporter. For example, two generic types give three lists.
        final ImmutableList.Builder<ImmutableList<MetricParameter>> typeParameters = ImmutableList.builder();
        typeParameters.add(ImmutableList.<MetricParameter>of());
        for (final MetricParameter parameter : mPlaybackDownloadEventReporter.getGenericTypes(download)) {
            typeParameters.add(ImmutableList.of(parameter));
        }
        final ValidatedCounterMetric formattedMetric = template.format(ImmutableList.of(), typeParameters.build());
        // Rebuilt from the formatted metric's name, types, source and priority, with the count
        // fixed at 1.
        final ValidatedCounterMetric counterMetric = new ValidatedCounterMetric(formattedMetric.mCounterMetricName,
                formattedMetric.mTypeList, 1L, formattedMetric.mSource, formattedMetric.mPriority);
        // Calls to Profiler.reportCounter from this method are serialized on the Profiler class
        // object.
        synchronized (Profiler.class) {
            checkNotNull(counterMetric, "metric");
            Profiler.reportCounter(counterMetric);
        }

        DLog.errorf("DWNLD_SDK DB %s", fullErrorMsg);
    }

    /**
     * Shortcut for performing an upsert on the database. Upserts here are performed using
     * {@link SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int)} with
     * {@link SQLiteDatabase#CONFLICT_REPLACE}, which is semantically equivalent to an upsert.
     *
     * @param db The database
     * @param tableName The table name
     * @param values The values to insert
     * @return The row ID of the inserted row, or -1 if an error occurred
     */
    public final long upsert(@Nonnull final SQLiteDatabase db, @Nonnull final String tableName, @Nonnull final ContentValues values) {
        checkNotNull(db, "db");
        checkNotNull(tableName, "tableName");
        checkNotNull(values, "values");
        // CONFLICT_REPLACE deletes any conflicting row before inserting, so columns that are not
        // in values revert to their defaults instead of keeping old data.
        return db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Pairs a parsed value, which is null when nothing usable was parsed, with the error messages
     * gathered while parsing. readAll keeps one of these per drm row.
     */
    public static class ParsedDataWithError<T> {
        @Nullable
        public final T data;
        @Nonnull
        public final ImmutableList<String> errors;

        /**
         * Null messages are filtered out, so an empty array or a list of nulls both give an empty
         * error list.
         */
        public ParsedDataWithError(@Nullable final T data, @Nonnull final String ...errors) {
            final ArrayList<String> errorList = Lists.newArrayList(errors);
            this.data = data;
            this.errors = ImmutableList.copyOf(Collections2.filter(errorList, Predicates.notNull()));
        }

        public ParsedDataWithError(@Nullable final T data, @Nonnull final List<String> errorList) {
            this.data = data;
            this.errors = ImmutableList.copyOf(Collections2.filter(errorList, Predicates.notNull()));
        }
    }

    /**
     * Renders the given values as "key=value, " pairs with sanitized values.
     */
    public static String contentValuesToString(final ContentValues values) {
        // Every pair ends with a comma and a space, including the last one. Keys a and b give
        // "a=<sanitized a>, b=<sanitized b>, ", and an empty ContentValues gives an empty string.
        final StringBuilder text = new StringBuilder();
        for(final String key: values.keySet()) {
            text.append(key + "=" + DLog.sanitize(values.get(key), 0) + ", ");
        }
        return text.toString();
    }
    // END WRITE METHODS
}
