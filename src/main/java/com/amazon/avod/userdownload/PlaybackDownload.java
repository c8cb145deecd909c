/*
 * Models one offline title download as an immutable value whose identity is only its ASIN, wrapped
 * in DownloadKey. Downloads are built through the nested Builder, which starts either from a bare
 * key or from a copy of an existing download; newBuilder supplies the location config that
 * setStoragePath needs. Each build runs the constructor, which null-checks required fields,
 * enforces numeric ranges and reconciles the state against the persisted error code. Getters
 * expose the result, with the DRM-related getters unwrapping the optional DrmRecord. toQosNote and
 * toString render summaries for quality notes and logs.
 */
package com.amazon.avod.userdownload;

import static com.amazon.avod.util.DLog.maskString;
import static com.amazon.avod.util.Preconditions2.checkFullKeyMapping;
import static com.amazon.avod.util.Preconditions2.failWeakly;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.util.Base64;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.CuepointPlaylistInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.settings.DownloadQuality;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable. Primary key is the ASIN.
 */
@Immutable
public class PlaybackDownload implements PVDownloadPlayerShim {
    /**
     * Maps each MediaQuality to the label printed as "Qual" in toQosNote; the shown code reads it
     * nowhere else.
     */
    private static final ImmutableMap<MediaQuality, String> QOS_MEDIA_QUALITY_CONVERSION;
    /**
     * Divisor used by toQosNote to turn mFileSizeBytes into the printed "Size" value, taken from
     * DataUnit's definition of one megabyte.
     */
    public static final long BYTES_PER_MEGABYTE = DataUnit.MEGABYTES.toBytes(1.0F);

    static {
        // The first four qualities map to DownloadQuality names, while HIGHEST maps to the literal
        // "Unknown".
        ImmutableMap<MediaQuality, String> map = ImmutableMap.of(
                MediaQuality.LOWEST, DownloadQuality.DATA_SAVER.name(),
                MediaQuality.LOW, DownloadQuality.GOOD.name(),
                MediaQuality.MEDIUM, DownloadQuality.BETTER.name(),
                MediaQuality.HIGH, DownloadQuality.BEST.name(),
                MediaQuality.HIGHEST, "Unknown"
                );
        // The map is checked against the whole MediaQuality enum before it is published, so this
        // check runs once when the class loads.
        checkFullKeyMapping(MediaQuality.class, map);
        QOS_MEDIA_QUALITY_CONVERSION = map;
    }

    /**
     * This is the primary key and uniquely identifies the download.
     */
    public final DownloadKey mDownloadKey;

    /**
     * JSON text that getPlaybackSessionContext parses into a string map; it is also printed as
     * "Owner", raw in toQosNote and masked in toString.
     */
    public final String mSessionContext;

    /**
     * Kept alongside mStoragePath so Builder.setStoragePath can ask the location config to
     * re-resolve the absolute directory from it.
     */
    public final Optional<File> mRelativeStoragePath;

    /** Required when {@link #mDrmRecord} is present. */
    public final Optional<String> mDrmAssetId;

    /**
     * Source for the deprecated DRM getters; when present, the constructor requires mDrmAssetId to
     * be present too.
     */
    public final Optional<DrmRecord> mDrmRecord;

    public final UserDownloadLocation mUserDownloadLocation;

    /**
     * Absolute directory, chosen by Builder.setStoragePath from the location config or from the
     * caller's fallback.
     */
    public final File mStoragePath;

    /**
     * May differ from the state passed to the constructor, because a non-work-needed state that
     * carries an error code is rewritten to ERROR.
     */
    public final UserDownloadState mState;

    /**
     * Stored in every state, but getErrorCode exposes it only while mState is ERROR.
     */
    public final Optional<MediaErrorCode> mPersistedErrorCode;

    public final MediaQuality mDownloadQuality;

    public final ImmutableList<String> mAudioTrackIds;

    public final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

    public final AudioFormat mAudioFormat;

    public final DownloadStoreType mDownloadStoreType;

    public final Optional<String> mUrl;

    public final Optional<String> mSessionId;

    /** Runtime of the variant downloaded; non-negative when present. */
    public final Optional<Long> mActualRuntime;

    /**
     * Not range-checked; toQosNote prints it only when a DRM record exists and the download is
     * neither DOWNLOADED nor DOWNLOADING.
     */
    public final int mQueuePosition;

    /**
     * Ordered by its numeric value; isCompleted and isReadyToWatch compare against fixed
     * milestones instead of testing equality.
     */
    public final ProgressMilestone mProgressMilestone;

    /**
     * Always within 0 to 100 after construction, because negatives are rejected and larger values
     * are clamped.
     */
    public final float mPercentage;

    /**
     * Non-negative; toQosNote prints a size only when it is above zero.
     */
    public final long mFileSizeBytes;

    /**
     * Held as an Optional, but its getter returns null when absent, as do the getters for the two
     * matcher fields below.
     */
    public final Optional<String> mPlayerSDKPlaybackToken;

    public final Optional<String> mPlayerSDKAudioStreamMatchers;

    public final Optional<String> mPlayerSDKTimedTextStreamMatchers;

    /**
     * The only field stored as a nullable reference rather than an Optional;
     * getCuepointPlaylistInfo wraps it on each call.
     */
    @Nullable
    public final CuepointPlaylistInfo mCuepointPlaylistInfo;

    /**
     * Each instance owns its own formatter; toQosNote resets its time zone to the device default
     * on every call.
     */
    private final DateFormat mQosDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    /**
     * Package-private, so outside this package Builder.build is the way in; any null required
     * argument or out-of-range number throws here.
     */
    PlaybackDownload(
            @Nonnull final DownloadKey key,
            @Nonnull final String sessionContext,
            @Nonnull final File storagePath,
            @Nonnull final Optional<File> relativeStoragePath,
            @Nonnull final UserDownloadLocation downloadLocation,
            @Nonnull final Optional<String> drmAssetId,
            @Nonnull final Optional<DrmRecord> drmRecord,
            @Nonnull final UserDownloadState state,
            @Nonnull final MediaQuality downloadQuality,
            @Nonnull final ImmutableList<String> audioTrackIds,
            @Nonnull final AudioFormat audioFormat,
            @Nonnull final Optional<MediaErrorCode> origErrorCode,
            @Nonnull final Optional<String> url,
            @Nonnull final Optional<String> sessionId,
            @Nonnull final Optional<Long> actualRuntime,
            @Nonnull final ProgressMilestone progressMilestone,
            final float percentage,
            final long fileSizeBytes,
            final int queuePosition,
            @Nonnull final Optional<String> playerSDKPlaybackToken,
            @Nonnull final Optional<String> playerSDKAudioStreamMatchers,
            @Nonnull final Optional<String> playerSDKTimedTextStreamMatchers,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
            @Nonnull final DownloadStoreType downloadStoreType,
            @Nullable final CuepointPlaylistInfo cuepointPlaylistInfo ) {
        mDownloadKey = checkNotNull(key, "downloadKey");
        mSessionContext = checkNotNull(sessionContext, "sessionContext");
        mStoragePath = checkNotNull(storagePath, "storagePath");
        mRelativeStoragePath = checkNotNull(relativeStoragePath, "relativeStoragePath");
        mUserDownloadLocation = checkNotNull(downloadLocation, "downloadLocation");

        checkNotNull(drmAssetId, "drmAssetId");
        mDrmAssetId = drmAssetId;
        checkNotNull(drmRecord, "drmRecord");
        mDrmRecord = drmRecord;
        // Enforces the pairing between the two DRM fields: a record without an asset id fails with
        // IllegalArgumentException, while an asset id without a record is accepted.
        if (drmRecord.isPresent()) {
            checkArgument(mDrmAssetId.isPresent(), "drmAssetId is required when drmRecord is present");
        }

        UserDownloadState reviewedState = checkNotNull(state, "state");
        Optional<MediaErrorCode> errorCode = checkNotNull(origErrorCode, "persistedErrorCode");
        // For example, DOWNLOADED with an error code present is reported via failWeakly and, when
        // that returns, becomes ERROR with the code kept. ERROR with no code keeps its state but
        // gets DOWNLOAD_UNKNOWN_ERROR. A work-needed state keeps both its state and its code.
        if (!UserDownloadState.WORK_NEEDED_STATES.contains(state) && origErrorCode.isPresent()) {
            failWeakly("Unexpected state %s in the presence of an errorCode - %s. Overriding state to ERROR", state, origErrorCode.orNull());
            reviewedState = UserDownloadState.ERROR;
        } else if (state == UserDownloadState.ERROR && !origErrorCode.isPresent()) {
            failWeakly("Error code is absent but download state is ERROR. Overriding error code to default.");
            errorCode = Optional.<MediaErrorCode>of(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);
        }
        mState = reviewedState;
        mPersistedErrorCode = errorCode;
        mDownloadQuality = checkNotNull(downloadQuality, "downloadQuality");
        mAudioTrackIds = checkNotNull(audioTrackIds, "audioTrackIds");
        mAudioFormat = checkNotNull(audioFormat, "audioFormat");
        mUrl = checkNotNull(url, "url");
        mSessionId = checkNotNull(sessionId, "sessionId");
        mActualRuntime = checkNotNull(actualRuntime, "actualRuntime");
        if ( mActualRuntime.isPresent() ) {
            Preconditions2.checkNonNegative(mActualRuntime.get(), "mActualRuntime.get()");
        }
        mProgressMilestone = checkNotNull(progressMilestone, "progressMilestone");
        // NaN fails this test as well, since NaN >= 0 is false.
        checkArgument(percentage >=0 , "percentage = %s, percentage should be >= 0", percentage);
        //In some corner cases, percentage can be greater than 100f.
        mPercentage = Math.min(percentage, 100);
        Preconditions2.checkNonNegative(fileSizeBytes, "fileSizeBytes");
        this.mFileSizeBytes = fileSizeBytes;
        // Stored as given, with no check, so negative positions pass through.
        mQueuePosition = queuePosition;
        mAudioTrackMetadataList = checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        mDownloadStoreType = checkNotNull(downloadStoreType, "downloadStoreType");
        mPlayerSDKPlaybackToken = checkNotNull(playerSDKPlaybackToken, "playerSDKPlaybackToken");
        mPlayerSDKAudioStreamMatchers = checkNotNull(playerSDKAudioStreamMatchers, "playerSDKAudioStreamMatchers");
        mPlayerSDKTimedTextStreamMatchers = checkNotNull(playerSDKTimedTextStreamMatchers, "playerSDKTimedTextStreamMatchers");
        // Left nullable with no check, so a builder that never sets cue points still builds.
        mCuepointPlaylistInfo = cuepointPlaylistInfo;
    }

    /*
     * === Getters
     */

    @Nonnull
    public String getOpaqueDownloadKey() {
        // ImmutableMap keeps insertion order, so the joined text is always
        // "version=2&asin=<ASIN>", for example "version=2&asin=B00X" for ASIN B00X. It is then
        // UTF-8 encoded and Base64 encoded with Android's DEFAULT flags, which wrap lines and end
        // the output with a newline.
        final Map<String, String> keyBuilder = ImmutableMap.of(
            DownloadKey.OPAQUE_KEY_VERSION_TOKEN, "2",
            DownloadKey.OPAQUE_KEY_ASIN_TOKEN, mDownloadKey.mAsin
        );
        return Base64.encodeToString(DownloadKey.OPAQUE_KEY_BUILDER.join(keyBuilder).getBytes(Charsets.UTF_8), Base64.DEFAULT);

    }

    @Nonnull
    public Optional<MediaErrorCode> getErrorCode() {
        // A work-needed download that still carries a stored code returns absent here; the code
        // stays persisted and reappears if the state becomes ERROR.
        return mState == UserDownloadState.ERROR? mPersistedErrorCode : Optional.<MediaErrorCode>absent();
    }

    /**
     * @return Download quality
     */
    @Nonnull
    public MediaQuality getDownloadQuality() {
        return mDownloadQuality;
    }

    /**
     * @return Directory where the download is stored
     */
    @Nonnull
    public File getStoragePath() {
        return mStoragePath;
    }

    @Nonnull
    public UserDownloadState getState() {
        return mState;
    }

    public float getPercentage() {
        return mPercentage;
    }

    public boolean isCompleted() {
        // Uses >= so any milestone numbered at or beyond COMPLETED counts as complete.
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.COMPLETED.getNumericValue();
    }

    public boolean isReadyToWatch() {
        // Uses the same numeric comparison, so a completed download is also ready to watch
        // whenever COMPLETED is numbered at or above READY_TO_WATCH.
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.READY_TO_WATCH.getNumericValue();
    }

    @Nonnull
    public DownloadStoreType getDownloadStoreType() {
      return mDownloadStoreType;
    }

    @Nonnull
    public Optional<String> getUrl() {
        return mUrl;
    }

    @Nonnull
    public Optional<String> getSessionId() {
        return mSessionId;
    }

    /**
     * @return Position in the download queue
     */
    public int getQueuePosition() {
        return mQueuePosition;
    }

    @Nullable
    public String getPlayerSDKPlaybackToken() {
        // Converts the absent case to null for callers that expect a plain String.
        return  mPlayerSDKPlaybackToken.orNull();
    }

    @Nullable
    public String getPlayerSDKAudioStreamMatchers() {
        return mPlayerSDKAudioStreamMatchers.orNull();
    }

    @Nullable
    public String getPlayerSDKTimedTextStreamMatchers() {
        return mPlayerSDKTimedTextStreamMatchers.orNull();
    }

    /*
     * === Playback
     */

    /**
     *  Get the Session Context from the download as a Map.
     *
     *  @return A map parsed from the JSON session context stored with this download.
     */
    @Nonnull
    public Map<String, String> getPlaybackSessionContext() {
        // Jackson's parse failures are IOExceptions, so malformed session-context JSON surfaces to
        // the caller as IllegalArgumentException with the cause attached.
        try {
            final ObjectMapper mapper = JacksonCache.OBJECT_MAPPER;
            checkNotNull(mSessionContext, "json");
            return mapper.readValue(mSessionContext, new TypeReference<Map<String, String>>() {});
        } catch (final IOException e) {
            throw new IllegalArgumentException("json", e);
        }
    }

    @Nonnull
    @Override
    @Deprecated
    public Optional<String> getOfflineKeyId() {
        // Uses fromNullable because the record's offline key id may be null.
        return mDrmRecord.isPresent()
                ? Optional.fromNullable(mDrmRecord.get().mOfflineKeyId)
                : Optional.<String>absent();
    }

    @Nonnull
    @Override
    @Deprecated
    public Optional<RendererSchemeType> getRendererSchemeType() {
        // Uses Optional.of, so a record whose renderer scheme type is null makes this getter throw
        // NullPointerException instead of returning absent.
        return mDrmRecord.isPresent()
                ? Optional.of(mDrmRecord.get().mRendererSchemeType)
                : Optional.<RendererSchemeType>absent();
    }

    @Nonnull
    @Override
    @Deprecated
    public Optional<DrmScheme> getDrmScheme() {
        // Same as above: a record with a null DRM scheme throws here.
        return mDrmRecord.isPresent()
                ? Optional.of(mDrmRecord.get().mDrmScheme)
                : Optional.<DrmScheme>absent();
    }

    @Nonnull
    @Override
    public Optional<DrmRecord> getDrmRecord() {
        return mDrmRecord;
    }

    @Override
    @Nonnull
    public ImmutableList<String> getAudioTrackIds() {
        return mAudioTrackIds;
    }

    @Override
    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        return mAudioTrackMetadataList;
    }

    @Override
    @Nonnull
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    @Nonnull
    public String getAsin() {
        return mDownloadKey.mAsin;
    }

    @Nonnull
    public Optional<String> getDrmAssetId() {
        return mDrmAssetId;
    }

    @Nonnull
    public String getSessionContext() {
        return mSessionContext;
    }

    @Nonnull
    public Optional<CuepointPlaylistInfo> getCuepointPlaylistInfo() {
        // Returns a new Optional on each call around the nullable field.
        return Optional.fromNullable(mCuepointPlaylistInfo);
    }

    /*
     * === Builder
     */

    /**
     * @param playbackDownload Existing {@link PlaybackDownload} object to base the builder from. New values
     * set in the builder will not propagate back.
     *
     * @return new {@link Builder} object, copying all the values from the given {@link PlaybackDownload}
     */
    public static Builder newBuilder(
            @Nonnull final PlaybackDownload playbackDownload) {
        // The location config comes from the PlaybackDownloads singleton, so that singleton must
        // be available before any copy builder is created.
        final PlaybackDownloadLocationConfig locationConfig = PlaybackDownloads.getInstance().getLocationConfig();

        return new Builder(
                playbackDownload,
                locationConfig);
    }


    /**
     * Fields are public and unchecked until build, where the constructor validates everything.
     * Optionals start absent, the milestone starts at NOT_READY_TO_WATCH and the numbers start at
     * zero.
     */
    @NotThreadSafe
    public static class Builder {
        public DownloadKey mDownloadKey;
        public String mSessionContext;

        public Optional<File> mRelativeStoragePath;

        /** See {@link PlaybackDownload#mDrmAssetId} */
        public Optional<String> mDrmAssetId = Optional.absent();

        public Optional<DrmRecord> mDrmRecord = Optional.absent();

        public UserDownloadLocation mDownloadLocation;

        public File mStoragePath;

        public UserDownloadState mState;

        public Optional<MediaErrorCode> mPersistedErrorCode = Optional.<MediaErrorCode>absent();

        public MediaQuality mDownloadQuality;

        public ImmutableList<String> mAudioTrackIds;

        public ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

        public AudioFormat mAudioFormat;

        public DownloadStoreType mDownloadStoreType;

        public Optional<String> mUrl = Optional.<String>absent();

        public Optional<String> mSessionId = Optional.<String>absent();

        public long mFileSizeBytes;

        public float mPercentage;

        public Optional<Long> mActualRuntime = Optional.<Long>absent();

        public ProgressMilestone mProgressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;

        public int mQueuePosition;

        public Optional<String> mPlayerSDKPlaybackToken = Optional.absent();

        public Optional<String> mPlayerSDKAudioStreamMatchers = Optional.absent();

        public Optional<String> mPlayerSDKTimedTextStreamMatchers = Optional.absent();

        public CuepointPlaylistInfo mCuepointPlaylistInfo;

        private final PlaybackDownloadLocationConfig mDownloadLocationConfig;

        /**
         * Sets only the key and config, so the other required fields, such as session context,
         * storage path, location and state, must be assigned (session context directly, since it
         * has no setter) or build fails its null checks.
         */
        Builder(
                @Nonnull final DownloadKey downloadKey,
                @Nonnull final PlaybackDownloadLocationConfig downloadLocationConfig) {
            mDownloadKey = checkNotNull(downloadKey, "key");
            mDownloadLocationConfig = checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        }

        /**
         * Copies the already-reconciled state and error code and the already-clamped percentage,
         * so rebuilding an unchanged copy yields the same values. The immutable lists are shared,
         * not copied.
         */
        private Builder(@Nonnull final PlaybackDownload playbackDownload,
                        @Nonnull final PlaybackDownloadLocationConfig downloadLocationConfig) {
            checkNotNull(playbackDownload, "download");
            mDownloadLocationConfig = checkNotNull(downloadLocationConfig, "downloadLocationConfig");

            // A fresh key with the same ASIN, which is equal to the original under
            // DownloadKey.equals.
            mDownloadKey = new DownloadKey(playbackDownload.mDownloadKey.mAsin);
            mSessionContext = playbackDownload.mSessionContext;
            mState = playbackDownload.mState;
            mAudioTrackIds = playbackDownload.mAudioTrackIds;
            mAudioFormat = playbackDownload.mAudioFormat;
            mDownloadQuality = playbackDownload.mDownloadQuality;
            mPersistedErrorCode = playbackDownload.mPersistedErrorCode;
            mUrl = playbackDownload.mUrl;
            mActualRuntime = playbackDownload.mActualRuntime;
            mSessionId = playbackDownload.mSessionId;
            mQueuePosition = playbackDownload.getQueuePosition();
            mProgressMilestone = playbackDownload.mProgressMilestone;
            mPercentage = playbackDownload.getPercentage();
            mFileSizeBytes = playbackDownload.mFileSizeBytes;
            mDrmAssetId = playbackDownload.mDrmAssetId;
            mDrmRecord = playbackDownload.mDrmRecord;
            mStoragePath = playbackDownload.mStoragePath;
            mRelativeStoragePath = playbackDownload.mRelativeStoragePath;
            mDownloadLocation = playbackDownload.mUserDownloadLocation;
            mAudioTrackMetadataList = playbackDownload.mAudioTrackMetadataList;
            mDownloadStoreType = playbackDownload.mDownloadStoreType;
            // Re-wraps the nullable getter results, which gives Optionals equal to the source's
            // fields.
            mPlayerSDKPlaybackToken = Optional.fromNullable(playbackDownload.getPlayerSDKPlaybackToken());
            mPlayerSDKAudioStreamMatchers = Optional.fromNullable(playbackDownload.getPlayerSDKAudioStreamMatchers());
            mPlayerSDKTimedTextStreamMatchers = Optional.fromNullable(playbackDownload.getPlayerSDKTimedTextStreamMatchers());
            mCuepointPlaylistInfo = playbackDownload.getCuepointPlaylistInfo().orNull();
        }

        /*
         * === Consruct PlaybackDownload object
         */

        @Nonnull
        public PlaybackDownload build() {
            // All validation and the state/error reconciliation happen in this call, so a builder
            // can hold inconsistent values until here.
            return new PlaybackDownload(
                    mDownloadKey,
                    mSessionContext,
                    mStoragePath,
                    mRelativeStoragePath,
                    mDownloadLocation,
                    mDrmAssetId,
                    mDrmRecord,
                    mState,
                    mDownloadQuality,
                    mAudioTrackIds,
                    mAudioFormat,
                    mPersistedErrorCode,
                    mUrl,
                    mSessionId,
                    mActualRuntime,
                    mProgressMilestone,
                    mPercentage,
                    mFileSizeBytes,
                    mQueuePosition,
                    mPlayerSDKPlaybackToken,
                    mPlayerSDKAudioStreamMatchers,
                    mPlayerSDKTimedTextStreamMatchers,
                    mAudioTrackMetadataList,
                    mDownloadStoreType,
                    mCuepointPlaylistInfo);
        }

        /*
         * === Builder setters
         */

        @Nonnull
        public Builder setAudioTrackMetadataList(@Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
            mAudioTrackMetadataList = checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
            return this;
        }

        @Nonnull
        public Builder setDownloadStoreType(@Nonnull final DownloadStoreType downloadStoreType) {
            mDownloadStoreType = checkNotNull(downloadStoreType, "downloadStoreType");
            return this;
        }

        @Nonnull
        public Builder setDrmAssetId(@Nonnull final Optional<String> drmAssetId) {
            mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
            return this;
        }

        @Nonnull
        public Builder setDrmRecord(@Nonnull final Optional<DrmRecord> drmRecord) {
            mDrmRecord = checkNotNull(drmRecord, "drmRecord");
            return this;
        }

        @Nonnull
        public Builder setPersistedErrorCode(@Nonnull final Optional<MediaErrorCode> errorCode) {
            mPersistedErrorCode = checkNotNull(errorCode, "errorCode");
            return this;
        }

        @Nonnull
        public Builder setSessionId(@Nonnull final Optional<String> sessionId) {
            mSessionId = checkNotNull(sessionId, "sessionId");
            return this;
        }

        @Nonnull
        public Builder setState(@Nonnull final UserDownloadState state) {
            mState = checkNotNull(state, "state");
            return this;
        }

        /**
         * Sets the download location, and decides the appropriate storage path.
         *
         * @param downloadLocation Desired download location
         * @param absolutePath Absolute download path on-disk, used when the location config has no path for it
         * @param relativePath Relative download path on-disk
         */
        @Nonnull
        public Builder setStoragePath(@Nonnull final UserDownloadLocation downloadLocation,
                                      @Nonnull final File absolutePath,
                                      @Nonnull final Optional<File> relativePath) {
            // The location is recorded before the lookup, which reads mDownloadLocation rather
            // than the parameter.
            mDownloadLocation = checkNotNull(downloadLocation, "downloadLocation");
            checkNotNull(absolutePath, "absolutePath");
            checkNotNull(relativePath, "relativePath");

            // Prefer the absolute path the location config currently maps for this location's relative path.
            final Optional<File> storagePath = mDownloadLocationConfig
                    .getAbsoluteStoragePathIfAvailable(mDownloadLocation, relativePath.orNull());
            // For example, if the config maps the location and relative path to a directory, that
            // directory wins; if it returns absent, absolutePath is used. An absent relativePath
            // is passed to the config as null.
            mStoragePath = storagePath.or(absolutePath);
            mRelativeStoragePath = relativePath;
            return this;
        }

        @Nonnull
        public Builder withQueuePosition(final int queuePosition) {
            // No validation here or in the constructor; the value is stored as given.
            mQueuePosition = queuePosition;
            return this;
        }

        @Nonnull
        public Builder setUrl(@Nonnull final Optional<String> url) {
            mUrl = checkNotNull(url, "url");
            return this;
        }

        @Nonnull
        public Builder updateProgress(@Nonnull final ProgressMilestone progressMilestone,
                final float percentage) {
            // The percentage is not checked here: a negative value makes build throw, and a value
            // above 100 is clamped at build.
            checkNotNull(progressMilestone, "progressMilestone");
            mProgressMilestone = progressMilestone;
            mPercentage = percentage;
            return this;
        }
    }

    /**
     *  Two {@link PlaybackDownload} objects are equal when their {@link DownloadKey} are equal.
     */
    @Immutable
    @VisibleForTesting
    public static final class DownloadKey {
        /**
         * The sole identity of a download: PlaybackDownload equality and hashing depend only on
         * this string.
         */
        public final String mAsin;

        /**
         * Token names used by getOpaqueDownloadKey when it joins its key-value pairs.
         */
        private static final String OPAQUE_KEY_VERSION_TOKEN = "version";
        private static final String OPAQUE_KEY_ASIN_TOKEN = "asin";
        /**
         * Joins map entries as key=value pairs separated by &, with values inserted as they are.
         */
        private static final Joiner.MapJoiner OPAQUE_KEY_BUILDER = Joiner.on("&").withKeyValueSeparator("=");
        private static final Splitter OPAQUE_KEY_SPLITTER_ON_AMP = Splitter.on("&");
        private static final Splitter OPAQUE_KEY_SPLITTER_ON_EQ = Splitter.on("=");

        public DownloadKey(@Nonnull final String asin) {
            mAsin = checkNotNull(asin, "asin");
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DownloadKey)) {
                return false;
            }

            final DownloadKey castedOther = (DownloadKey) other;
            // Compares ASINs by string equality, so keys built separately from the same ASIN are
            // interchangeable in maps and sets.
            return Objects.equal(mAsin, castedOther.mAsin);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mAsin);
        }

        @Override
        @Nonnull
        public String toString() {
            // Renders as DownloadKey{Asin=...}.
            final MoreObjects.ToStringHelper stringBuilder = MoreObjects.toStringHelper(this);
            stringBuilder.add("Asin", mAsin);
            return stringBuilder.toString();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaybackDownload)) {
            return false;
        }

        PlaybackDownload castedOther = (PlaybackDownload) other;
        // Only the key is compared, so two downloads of the same ASIN with different states or
        // paths are equal and collapse together in hash-based collections.
        return mDownloadKey.equals(castedOther.mDownloadKey);
    }

    @Override
    public int hashCode() {
        return mDownloadKey.hashCode();
    }

    @Nonnull
    public String toQosNote() {
        // Mutates the shared per-instance formatter, so concurrent calls on one instance touch the
        // same object.
        mQosDateFormat.setTimeZone(TimeZone.getDefault());
        final MoreObjects.ToStringHelper stringBuilder = MoreObjects.toStringHelper("");
        stringBuilder.add("Owner", mSessionContext);
        stringBuilder.add("Loc", mUserDownloadLocation.mShortName);
        stringBuilder.add("Store", mDownloadStoreType.mShortName);
        // Uses the static table, so every quality prints a label; HIGHEST prints "Unknown".
        stringBuilder.add("Qual", QOS_MEDIA_QUALITY_CONVERSION.get(mDownloadQuality));
        if (mPersistedErrorCode.isPresent()) {
            stringBuilder.add("Error", mPersistedErrorCode.get());
        }
        stringBuilder.add("Audio", mAudioTrackIds);
        stringBuilder.add("Audio_Fmt", mAudioFormat);
        // Locale.US fixes '.' as the decimal separator; a file of exactly 2.5 × BYTES_PER_MEGABYTE
        // bytes prints "Size=2.50MB".
        if (mFileSizeBytes > 0) {
            stringBuilder.add("Size",
                    String.format(Locale.US, "%.2fMB", (double) mFileSizeBytes / BYTES_PER_MEGABYTE));
        }
        if (mDrmRecord.isPresent()) {
            stringBuilder.addValue(mDrmRecord.get().toQosNote());
            // The queue position is printed only for downloads with a DRM record that are neither
            // finished nor in progress.
            if (mState != UserDownloadState.DOWNLOADED && mState != UserDownloadState.DOWNLOADING) {
                stringBuilder.add("Queue_Pos", mQueuePosition);
            }
        }
        if (mUrl.isPresent()) {
            // Long URLs are shortened: the first 7 characters are dropped and the rest cut at 50.
            final String url = mUrl.get();
            // The threshold is inclusive: a 49-character URL is kept whole, while a 50-character
            // one keeps characters 7 through 49, which is 43 characters.
            stringBuilder.add("Url", url.length() >= 50 ? url.substring(7, 50) : url);
        }
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        // omitNullValues drops the absent session id and error code, so a healthy download prints
        // only Asin, Owner and State; Owner is masked, unlike in toQosNote.
        final MoreObjects.ToStringHelper stringBuilder = MoreObjects.toStringHelper(this);
        stringBuilder.omitNullValues();
        stringBuilder.add("Asin", mDownloadKey.mAsin);
        stringBuilder.add("Owner", maskString(mSessionContext));
        stringBuilder.add("SessionId", mSessionId.orNull());
        stringBuilder.add("Error", mPersistedErrorCode.orNull());
        stringBuilder.add("State", mState);
        return stringBuilder.toString();
    }

}
