package com.amazon.avod.userdownload;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.util.Base64;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.pmet.DownloadAssertFailed;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.settings.DownloadQuality;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a download.
 */
public class UserDownload {

    /**
     * Maps each media quality to the label shown under "Qual" in toQosNote. The value for HIGHEST
     * is the literal "Unknown", not a DownloadQuality name.
     */
    public static final ImmutableMap<MediaQuality, String> QOS_MEDIA_QUALITY_CONVERSION;

    static {
        ImmutableMap<MediaQuality, String> qosMediaQualityConversion = ImmutableMap.of(
                MediaQuality.LOWEST, DownloadQuality.DATA_SAVER.name(),
                MediaQuality.LOW, DownloadQuality.GOOD.name(),
                MediaQuality.MEDIUM, DownloadQuality.BETTER.name(),
                MediaQuality.HIGH, DownloadQuality.BEST.name(),
                MediaQuality.HIGHEST, "Unknown");
        // Runs once at class load. It must come before the field is published so that the public
        // map is never seen unchecked.
        Preconditions2.checkFullKeyMapping(MediaQuality.class, qosMediaQualityConversion);
        QOS_MEDIA_QUALITY_CONVERSION = qosMediaQualityConversion;
    }

    /**
     * toQosNote divides the file size by this to print megabytes.
     */
    public static final long BYTES_PER_MEGABYTE = DataUnit.MEGABYTES.toBytes(1.0f);

    /** Date format used for the timestamps of the quality-of-service note */
    public final DateFormat mQosDateFormat;

    /** Unique key of this download */
    @Nonnull public final DownloadKey mDownloadKey;

    /** Title alias identifiers. Not to be confused with the composite downloadKey, this is a single identifier (e.g. ASIN) by which all titles should be found. */
    @Nonnull public final ImmutableSet<String> mIdentifierAliasSet;

    /** Type of download (e.g. tvSeasonEpisode, movie) */
    @Nonnull public final UserDownloadType mDownloadType;

    /** Metadata associated with the download */
    @Nonnull public final UserDownloadMetadata mDownloadMetadata;

    /** Where the download is stored on persistent storage */
    @Nonnull public final File mStoragePath;

    /** Where the download is located */
    @Nonnull public final UserDownloadLocation mUserDownloadLocation;

    /** Relative path of the download on persistent storage */
    @Nonnull public final Optional<File> mRelativeStoragePath;

    /** Asset Id that suppose to be used for fetching the DRM record, when applicable */
    @Nonnull public final Optional<String> mDrmAssetId;

    /** An optional DrmRecord representing a row from the DRM database associated with this download */
    @Nonnull public final Optional<DrmRecord> mDrmRecord;

    /** Download state */
    @Nonnull public final UserDownloadState mState;

    /** The persisted error code of the download, if known. */
    @Nonnull public final Optional<MediaErrorCode> mPersistedErrorCode;

    /** Quality of the downloaded content */
    @Nonnull public final MediaQuality mDownloadQuality;

    /** Languages of the downloaded audio tracks */
    @Nonnull public final ImmutableList<String> mAudioTrackIds;

    /** Format of the downloaded audio */
    @Nonnull public final AudioFormat mAudioFormat;

    /** Quality-of-service metadata for the url from which this download was obtained */
    @Nonnull public final Optional<String> mUrl;

    /** Quality-of-service metadata for the client session of the last known download activity */
    @Nonnull public final Optional<String> mSessionId;

    /** Quality-of-service metadata for when the download was last retried */
    @Nonnull public final Optional<Long> mLastRetryTime;

    /** Number of consecutive retries of the download */
    @Nonnull public final Optional<Integer> mCurrentConsecutiveRetryAttempt;

    /** The actual runtime for all downloaded content */
    @Nonnull public final Optional<Long> mActualRuntime;

    /** Timestamp when download was queued */
    @Nonnull public final long mQueueTimeMs;

    /** The current position of the download in the queue */
    @Nonnull public final int mQueuePosition;

    /** Current milestone in the download lifecycle */
    @Nonnull public final ProgressMilestone mProgressMilestone;

    /** Furthest milestone ever reached in the download lifecycle */
    @Nonnull public final ProgressMilestone mFurthestMilestone;

    /** Percentage complete indicator, capped at 100 */
    @Nonnull public final float mPercentage;

    /** Size of the downloaded content */
    @Nonnegative public final long mFileSizeBytes;

    /** {@code true} if the user was notified about the completion of this download (e.g. via a notification)
     * and {@code false} if we don't have that information */
    public final boolean mHasNotifiedCompletion;

    /** The package name of the application that requested the download. */
    @Nonnull public final String mOwningAppPackageName;

    /** Identifier specific to the owning application, used to group its downloads. */
    @Nonnull public final Optional<String> mOwningAppSpecificId;

    /** Where the download is meant to be visible to. */
    @Nonnull public final DownloadVisibility mVisibility;

    /** Information about the time to download the asset. */
    @Nonnull public final TimeToDownloadMetrics mTimeToDownloadMetrics;

    /**
     * Error and availability counters. Builders copy them unchanged unless they are replaced.
     */
    @Nonnull public final ErrorKPIMetrics mErrorKPIMetrics;

    /** A list of {@link AudioTrackMetadata} associated with the download. */
    @Nonnull public final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

    /** Types of download store. */
    @Nonnull public final DownloadStoreType mDownloadStoreType;

    /** List of all delivered messages associated with this download */
    @Nonnull public final ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages;

    public final boolean mIsAutoRetryDiskFull;

    /** {@code true} if the download was initiated by system automatically and {@code false} if initiated by the user. */
    public final boolean mIsAutoDownload;

    /** {@code true} if the download has finished watching */
    public final boolean mIsFullyWatched;

    /**
     * A quality-of-service representation of the owning user of this download.
     *
     * @return {@code current} if the owner of this account matched the {@code user} passed in, {@code unknown} if no {@code user} was present,
     *         and otherwise {@code other} if they were not equal.
     */
    @Nonnull
    public static final String ownerForQosNote(@Nonnull final String accountId, @Nonnull final Optional<User> user) {
        // Returns "unknown" when there is no user to compare against, whatever the account id is.
        if (!user.isPresent()) {
            return "unknown";
        }
        return Objects.equal(user.get().mAccountId, accountId) ? "current" : "other";
    }

    public UserDownload(@Nonnull final DownloadKey downloadKey,
            @Nonnull final ImmutableSet<String> titleAliasSet,
            @Nonnull final UserDownloadType downloadType,
            @Nonnull final UserDownloadMetadata downloadMetadata,
            @Nonnull final File storagePath,
            @Nonnull final Optional<File> relativeStoragePath,
            @Nonnull final UserDownloadLocation downloadLocation,
            @Nonnull final Optional<String> drmAssetId,
            @Nonnull final Optional<DrmRecord> drmRecord,
            @Nonnull final UserDownloadState state,
            @Nonnull final MediaQuality downloadQuality,
            @Nonnull final ImmutableList<String> audioTrackIds,
            @Nonnull final AudioFormat audioFormat,
            @Nonnull final Optional<MediaErrorCode> persistedErrorCode,
            @Nonnull final Optional<String> url,
            @Nonnull final Optional<String> sessionId,
            @Nonnull final Optional<Long> actualRuntime,
            @Nonnull final Optional<Long> lastRetryTime,
            @Nonnull final Optional<Integer> currentConsecutiveRetryAttempt,
            @Nonnull final ProgressMilestone progressMilestone,
            @Nonnull final ProgressMilestone furthestMilestone,
            final float percentage,
            final long fileSizeBytes,
            final long queueTimeMs,
            final int queuePosition,
            final boolean hasNotifiedCompletion,
            @Nonnull final String owningAppPackageName,
            @Nonnull final Optional<String> owningAppSpecificId,
            @Nonnull final DownloadVisibility visibility,
            @Nonnull final TimeToDownloadMetrics timeToDownloadMetrics,
            @Nonnull final ErrorKPIMetrics errorKPIMetrics,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
            @Nonnull final DownloadStoreType downloadStoreType,
            @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages,
            final boolean isAutoRetryDiskFull,
            final boolean isAutoDownload,
            final boolean isFullyWatched) {
        // SimpleDateFormat carries mutable state, and toQosNote resets its time zone on every
        // call. Queue and retry times therefore come out in the device zone current at the call,
        // at minute precision, for example "yyyy-MM-dd'T'HH:mm".
        mQosDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        mDownloadKey = checkNotNull(downloadKey, "downloadKey");
        // The key's own toString is always added to the caller's aliases, and the set drops
        // duplicates. A copy built from this download passes this set back in, so the key string
        // is not repeated. If the copy gets a different session context, both the old and the new
        // key strings stay in the set.
        mIdentifierAliasSet = new ImmutableSet.Builder<String>().addAll(checkNotNull(titleAliasSet, "titleAliasSet")).add(mDownloadKey.toString()).build();
        mDownloadType = checkNotNull(downloadType, "downloadType");
        mDownloadMetadata = checkNotNull(downloadMetadata, "downloadMetadata");
        mStoragePath = checkNotNull(storagePath, "storagePath");
        mRelativeStoragePath = checkNotNull(relativeStoragePath, "relativeStoragePath");
        mUserDownloadLocation = checkNotNull(downloadLocation, "downloadLocation");
        mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
        mDrmRecord = checkNotNull(drmRecord, "drmRecord");
        // A DRM record is only allowed together with the asset id used to fetch it. An asset id
        // alone is accepted.
        checkArgument(!mDrmRecord.isPresent() || mDrmAssetId.isPresent(),
                "drmAssetId is required when drmRecord is present");

        checkNotNull(state, "state");
        checkNotNull(persistedErrorCode, "persistedErrorCode");
        // An error code is kept as given only for states in WORK_NEEDED_STATES. For any other
        // state with a code, the mismatch is reported through failWeakly and an assert metric, and
        // the state is forced to ERROR.
        if (!UserDownloadState.WORK_NEEDED_STATES.contains(state) &&
                persistedErrorCode.isPresent()) {
            Preconditions2.failWeakly("Unexpected state %s in the presence of an errorCode - %s. Overriding state to ERROR",
                    state, persistedErrorCode.orNull());

            Profiler.reportCounterWithValueParameters(DownloadMetrics.ASSERT_FAILED,
                    ImmutableList.of(ImmutableList.of(DownloadAssertFailed.BAD_ARG_BAD_STATE_FOR_ERROR_CODE)));

            mState = UserDownloadState.ERROR;
            mPersistedErrorCode = persistedErrorCode;
        } else if (state == UserDownloadState.ERROR && !persistedErrorCode.isPresent()) {
            Preconditions2.failWeakly("Error code is absent but download state is ERROR. Overriding error code to default.");

            Profiler.reportCounterWithValueParameters(DownloadMetrics.ASSERT_FAILED,
                    ImmutableList.of(ImmutableList.of(DownloadAssertFailed.BAD_ARG_MISSING_ERROR_CODE)));

            mState = UserDownloadState.ERROR;
            mPersistedErrorCode = Optional.<MediaErrorCode>of(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);
        } else {
            mState = state;
            mPersistedErrorCode = persistedErrorCode;
        }

        mDownloadQuality = checkNotNull(downloadQuality, "downloadQuality");
        mAudioTrackIds = checkNotNull(audioTrackIds, "audioTrackIds");
        mAudioFormat = checkNotNull(audioFormat, "audioFormat");
        mUrl = checkNotNull(url, "url");
        mSessionId = checkNotNull(sessionId, "sessionId");
        mLastRetryTime = checkNotNull(lastRetryTime, "lastRetryTime");
        mCurrentConsecutiveRetryAttempt = checkNotNull(currentConsecutiveRetryAttempt, "currentConsecutiveRetryAttempt");
        mActualRuntime = checkNotNull(actualRuntime, "actualRuntime");
        if (mActualRuntime.isPresent()) {
            // An absent runtime is allowed. A present one must not be negative.
            Preconditions2.checkAtLeast(mActualRuntime.get(), 0L, "mActualRuntime.get()");
        }
        mProgressMilestone = checkNotNull(progressMilestone, "progressMilestone");
        mFurthestMilestone = checkNotNull(furthestMilestone, "furthestMilestone");
        // Builder.updateProgress only moves the furthest milestone forward. Assigning the public
        // milestone fields directly can break this rule, and then the build throws
        // IllegalStateException.
        checkState(mProgressMilestone.getNumericValue() <= mFurthestMilestone.getNumericValue(),
                "Progress milestone (%s) exceeds the furthest milestone ever reached (%s)", mProgressMilestone, mFurthestMilestone);
        checkArgument(percentage >= 0, "percentage = %s, percentage should be >= 0", percentage);
        // Negative values are rejected, and anything above 100 is clamped. For example, 120.5 is
        // stored as 100.0 and 37.25 is kept as is.
        mPercentage = Math.min(percentage, 100.0f);
        // Zero is a valid size and means nothing has been counted yet. toQosNote then leaves out
        // Size.
        mFileSizeBytes = Preconditions2.checkAtLeast(fileSizeBytes, 0L, "fileSizeBytes");
        mQueueTimeMs = Preconditions2.checkAtLeast(queueTimeMs, 0L, "queueTimeMs");
        mQueuePosition = queuePosition;
        mHasNotifiedCompletion = hasNotifiedCompletion;
        mOwningAppPackageName = checkNotNull(owningAppPackageName, "owningAppPackageName");
        mOwningAppSpecificId = checkNotNull(owningAppSpecificId, "owningAppSpecificId");
        mVisibility = checkNotNull(visibility, "visibility");
        mTimeToDownloadMetrics = checkNotNull(timeToDownloadMetrics, "timeToDownloadMetrics");
        mErrorKPIMetrics = checkNotNull(errorKPIMetrics, "errorKPIMetrics");
        mAudioTrackMetadataList = checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        mDownloadStoreType = checkNotNull(downloadStoreType, "downloadStoreType");
        mDownloadDisplayMessages = checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");
        mIsAutoRetryDiskFull = isAutoRetryDiskFull;
        mIsAutoDownload = isAutoDownload;
        mIsFullyWatched = isFullyWatched;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserDownload)) {
            return false;
        }
        final UserDownload rhs = (UserDownload) other;
        // Identity is the key alone, that is ASIN plus owner id. Two downloads with different
        // state, progress or paths still compare equal and collide in sets and maps.
        return mDownloadKey.equals(rhs.mDownloadKey);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, so only the key is hashed.
        return mDownloadKey.hashCode();
    }

    /**
     * @return the underlying {@link DrmStoredRights} object associated with the DrmRecord
     * 
     * @deprecated Use {@link #mDrmRecord} instead
     */
    @Deprecated
    public Optional<DrmStoredRights> getDrmStoredRights() {
        // Only unwraps the rights held by the record. Absent when there is no record.
        return mDrmRecord.isPresent() ? Optional.of(mDrmRecord.get().mDrmStoredRights) : Optional.<DrmStoredRights>absent();
    }

    /**
     * @return {@link MediaErrorCode} if the download is in an error state and the error code is known. Returns {@link Optional#absent()} otherwise
     */
    @Nonnull
    public Optional<MediaErrorCode> getErrorCode() {
        // A code can be persisted while the state is still in WORK_NEEDED_STATES. This accessor
        // hides it until the state is ERROR; read mPersistedErrorCode directly to see it.
        return mState == UserDownloadState.ERROR ? mPersistedErrorCode : Optional.<MediaErrorCode>absent();
    }

    /**
     * @return an opaque representation of the {@link DownloadKey} for use within the API layer.
     */
    @Nonnull
    public String getOpaqueDownloadKey() {
        // ImmutableMap keeps insertion order, so the joined text is always
        // "version=1&asin=<asin>&owner=<owner id>", in that order.
        ImmutableMap<String, String> pairs = ImmutableMap.of(
            "version", "1",
            "asin", mDownloadKey.mAsin,
            "owner", mDownloadKey.mOwnerId
        );

        // The output is wrapped with line breaks and ends with a newline, so consumers must
        // decode it with matching flags and not compare raw strings across other encodings.
        return Base64.encodeToString(DownloadKey.OPAQUE_KEY_BUILDER.join(pairs).getBytes(Charsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * @return a float indicating the percentage of this download complete so far
     */
    @Nonnegative
    public float getPercentage() {
        return mPercentage;
    }

    /**
     * @return the session context map stored as the owner id of this download.
     */
    @Nonnull
    public Map<String, String> getPlaybackSessionContext() {
        // The owner id of the key is the JSON form of the session context. The map is parsed again
        // on every call.
        return DownloadSessionContextUtil.JSONToMap(mDownloadKey.mOwnerId);
    }

    /**
     * @return if applicable, the index of this download in the queue.
     */
    @Nonnegative
    public int getQueuePosition() {
        return mQueuePosition;
    }

    @Nonnull
    public UserDownloadState getState() {
        return mState;
    }

    @Nonnull
    public Optional<Long> getLastRetryTime() {
        return mLastRetryTime;
    }

    @Nonnull
    public Optional<Integer> getCurrentConsecutiveRetryAttempt() {
        return mCurrentConsecutiveRetryAttempt;
    }

    @Nonnull
    public String getOwningAppPackageName() {
        return mOwningAppPackageName;
    }

    public boolean isAutoDownload() {
        return mIsAutoDownload;
    }

    /**
     * @return the underlying {@link RendererSchemeType} object associated with the DrmRecord
     * @deprecated Use {@link #mDrmRecord} instead
     */
    @Deprecated
    public Optional<RendererSchemeType> getRendererSchemeType() {
        return mDrmRecord.isPresent() ? Optional.of(mDrmRecord.get().mRendererSchemeType) : Optional.<RendererSchemeType>absent();
    }

    /**
     * @return the account directed id of the session context of this download
     */
    @Nonnull
    public String getUserId() {
        // Parses the owner id JSON on every call, so each toQosNote pays for one parse.
        return PVDownloadSessionContext.fromMap(DownloadSessionContextUtil.JSONToMap(mDownloadKey.mOwnerId)).mAccountDirectedId;
    }

    /**
     * @return <code>true</code> if the download has been completed and <code>false</code> otherwise
     */
    public boolean isCompleted() {
        // Milestones are compared by numeric value, so any milestone at or beyond COMPLETED
        // counts.
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.COMPLETED.getNumericValue();
    }

    /**
     * @return <code>true</code> if the download has been reached certain milestone ready to watch and <code>false</code> otherwise
     */
    public boolean isReadyToWatch() {
        // Any milestone at or past READY_TO_WATCH counts, so every completed download is also
        // ready to watch.
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.READY_TO_WATCH.getNumericValue();
    }

    @Override
    public String toString() {
        // The owner id is masked because it holds the whole session context. State is printed as
        // state/furthest milestone, not the current milestone.
        final MoreObjects.ToStringHelper helper =
                MoreObjects.toStringHelper(this).omitNullValues().add("Asin", mDownloadKey.mAsin)
                .add("Owner", DLog.maskString(mDownloadKey.mOwnerId))
                .add("SessionId", mSessionId.orNull())
                .add("State", Joiner.on("/").join(mState, mFurthestMilestone))
                .add("Error", mPersistedErrorCode.orNull())
                .add("OwningAppPackageName", mOwningAppPackageName)
                .add("isAutoDownload", mIsAutoDownload)
                .add("isFullyWatched", mIsFullyWatched);
        return helper.toString();
    }

    /**
     * Creates a one line summary of this {@link UserDownload} for quality-of-service notes.
     *
     * @note This should <b>never</b> generate a multi-line message.
     */
    @Nonnull
    public String toQosNote(@Nonnull final Optional<User> user) {
        // Sets the zone again on each call so the local time is always current, even if the device
        // zone changed since construction.
        mQosDateFormat.setTimeZone(TimeZone.getDefault());
        // An empty class name makes the helper print only "{key=value, ...}". Every value added
        // here must stay single-line to keep the one-line contract.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper("");
        helper.add("Type", mDownloadType);
        // The account given to ownerForQosNote is the account directed id from this download's
        // session context. It is compared with the user's mAccountId.
        helper.add("Owner", ownerForQosNote(getUserId(), user));
        helper.add("Loc", mUserDownloadLocation.mShortName);
        helper.add("State", Joiner.on("/").join(mState, mFurthestMilestone));
        helper.add("Store", mDownloadStoreType.mShortName);
        // ImmutableMap.get returns null for a quality missing from the table, and the helper
        // prints that as "null". Any new MediaQuality constant needs an entry in the table.
        helper.add("Qual", QOS_MEDIA_QUALITY_CONVERSION.get(mDownloadQuality));
        helper.add("Content", mDownloadMetadata.mContentType);
        helper.add("isAutoDownload", mIsAutoDownload);
        helper.add("isFullyWatched", mIsFullyWatched);
        
        if (mDownloadMetadata.mContentType == ContentType.EPISODE && mDownloadMetadata.mSeasonMetadata.isPresent()) {
            // Produces, for example, "S2E5". Locale.US keeps the digits ASCII whatever the device
            // locale is.
            helper.add("Ep", String.format(Locale.US, "S%dE%d", mDownloadMetadata.mSeasonMetadata.get().getSeasonNumber(),
                    mDownloadMetadata.getEpisodeNumber()));
        }

        // Percentage and current milestone are shown only until the download completes, for
        // example "42.50/<milestone>".
        if (mProgressMilestone != ProgressMilestone.COMPLETED) {
            helper.add("Pct", Joiner.on("/").join(String.format(Locale.US, "%.2f", mPercentage), mProgressMilestone));
        }

        if (mPersistedErrorCode.isPresent()) {
            helper.add("Error", mPersistedErrorCode.get());
        }

        helper.add("Audio", mAudioTrackIds);
        helper.add("Audio_Fmt", mAudioFormat);

        // Size is left out while nothing is known yet, that is at 0 bytes. Otherwise it is bytes
        // divided by BYTES_PER_MEGABYTE, to two decimals.
        if (mFileSizeBytes > 0) {
            helper.add("Size", String.format(Locale.US, "%.2fMB", (double) mFileSizeBytes / BYTES_PER_MEGABYTE));
        }

        if (mDrmRecord.isPresent()) {
            // Added without a name, so the record's own note appears bare inside the braces.
            helper.addValue(mDrmRecord.get().toQosNote());
        }

        // The queue position is shown only for downloads that are neither downloaded nor
        // downloading.
        if (mState != UserDownloadState.DOWNLOADED && mState != UserDownloadState.DOWNLOADING) {
            helper.add("Queue_Pos", mQueuePosition);
        }

        // Queue time is milliseconds since the epoch. A value of 0 still prints, as the epoch in
        // the local zone.
        Date queued = new Date(mQueueTimeMs);
        helper.add("Queued", mQosDateFormat.format(queued));

        if (mLastRetryTime.isPresent()) {
            Date retry = new Date(mLastRetryTime.get());
            helper.add("Last_Retry", mQosDateFormat.format(retry));
        }

        // Retry counts are left out for finished downloads and for downloads being or already
        // deleted, since they no longer retry.
        final boolean completedOrCompleting = mState == UserDownloadState.DOWNLOADED
                || mState == UserDownloadState.DELETE_REQUESTED
                || mState == UserDownloadState.DELETING
                || mState == UserDownloadState.DELETED;
        if (mCurrentConsecutiveRetryAttempt.isPresent() && !completedOrCompleting) {
            helper.add("Retry_Num", mCurrentConsecutiveRetryAttempt.get().intValue());
        }

        if (mActualRuntime.isPresent()) {
            final long runtimeMs = mActualRuntime.get();
            final long runtimeMinutes = TimeUnit.MILLISECONDS.toMinutes(runtimeMs);
            // Splits the runtime into whole minutes plus the leftover seconds. For example, 125500
            // ms gives 2 minutes and 125 − 120 = 5 seconds, printed as "2m05s". Sub-second parts
            // are truncated.
            final long runtimeSeconds = TimeUnit.MILLISECONDS.toSeconds(runtimeMs) - TimeUnit.MINUTES.toSeconds(runtimeMinutes);
            helper.add("Runtime", String.format(Locale.US, "%dm%02ds", runtimeMinutes, runtimeSeconds));
        }

        if (mUrl.isPresent()) {
            // URLs of 50 or more characters are cut to characters 7 through 49, which is 43
            // characters. For example, a 60-character URL keeps 43 characters. Shorter URLs are
            // printed whole.
            helper.add("Url", mUrl.get().length() >= 50 ? mUrl.get().substring(7, 50) : mUrl.get());
        }

        return helper.toString();
    }

    /**
     * Creates a new builder.
     *
     * @param asin ASIN of the content for this download.
     * @param sessionContext Shared playback context constructed for the intended downloadable entity
     */
    @Nonnull
    public static Builder newBuilder(@Nonnull final String asin, @Nonnull final Map<String, String> sessionContext) {
        // The location config is read from the shared Downloads instance before any argument is
        // checked. That instance must already exist, or the call fails before the session context
        // check.
        final DownloadLocationConfig config = Downloads.Holder.sInstance.mSharedComponents.mLocationConfig;
        checkNotNull(sessionContext, "sessionContext");
        // The serialized session context becomes the owner id of the key, so two contexts that
        // serialize the same way produce equal keys.
        final String sessionContextJson = DownloadSessionContextUtil.mapToJSON(sessionContext);
        return new Builder(new DownloadKey(asin, sessionContextJson), config);
    }

    /**
     * Creates a new builder as a copy of this download.
     */
    @Nonnull
    public static Builder newBuilder(@Nonnull final UserDownload download) {
        final DownloadLocationConfig config = Downloads.Holder.sInstance.mSharedComponents.mLocationConfig;
        // A null context tells the copy constructor to reuse the download's own stored session
        // context.
        return new Builder(download, config, null);
    }

    /**
     * Builder for {@link UserDownload}.
     */
    public static class Builder {

        @Nonnull public final DownloadLocationConfig mDownloadLocationConfig;

        @Nonnull public final DownloadKey mDownloadKey;
        @Nonnull public UserDownloadType mDownloadType;
        @Nonnull public UserDownloadState mState;
        @Nonnull public ImmutableList<String> mAudioTrackIds;
        @Nonnull public AudioFormat mAudioFormat;
        @Nonnull public MediaQuality mDownloadQuality;
        @Nonnull public Optional<MediaErrorCode> mPersistedErrorCode = Optional.absent();
        @Nonnull public Optional<String> mUrl = Optional.absent();
        @Nonnull public Optional<String> mSessionId = Optional.absent();
        @Nonnull public Optional<Long> mLastRetryTimeMs  = Optional.<Long>absent();
        @Nonnull public Optional<Integer> mCurrentConsecutiveRetryAttempt = Optional.<Integer>absent();
        @Nonnull public Optional<Long> mActualRuntime = Optional.absent();
        /**
         * Both milestones start at NOT_READY_TO_WATCH, which satisfies the constructor rule that
         * progress never passes the furthest milestone.
         */
        @Nonnull public ProgressMilestone mProgressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
        @Nonnull public ProgressMilestone mFurthestMilestone = ProgressMilestone.NOT_READY_TO_WATCH;

        @Nonnull public Optional<String> mOwningAppSpecificId = Optional.absent();

        /**
         * Not validated here. A negative value fails at build(), and values over 100 are clamped
         * there.
         */
        public float mPercentage;
        public long mFileSizeBytes;
        public long mQueueTimeMs;
        public int mQueuePosition;
        public boolean mHasNotifiedCompletion;

        /** The unmodified set of title aliases provided by the client
         * Not to be confused with the composite downloadKey, this is a single identifier (e.g. ASIN) by which all titles should be found.
         * */
        @Nonnull public ImmutableSet<String> mTitleAliasSet = ImmutableSet.of();

        /**
         * Fields without a default must be assigned before build(), directly or through a setter.
         * The UserDownload constructor rejects each one that is still null.
         */
        @Nonnull public UserDownloadMetadata mDownloadMetadata;
        @Nonnull public File mStoragePath;
        @Nonnull public Optional<File> mRelativeStoragePath;
        @Nonnull public UserDownloadLocation mDownloadLocation;

        @Nonnull public String mOwningAppPackageName;
        @Nonnull public DownloadVisibility mVisibility;

        @Nonnull public TimeToDownloadMetrics mTimeToDownloadMetrics = TimeToDownloadMetrics.UNSTARTED;

        @Nonnull public ErrorKPIMetrics mErrorKPIMetrics = ErrorKPIMetrics.UNSTARTED;

        @Nonnull public Optional<DrmRecord> mDrmRecord = Optional.absent();

        @Nonnull public Optional<String> mDrmAssetId = Optional.absent();

        @Nonnull public ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

        @Nonnull public DownloadStoreType mDownloadStoreType;

        @Nonnull public ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages = ImmutableList.of();

        public boolean mIsAutoRetryDiskFull;
        public boolean mIsAutoDownload = false;
        public boolean mIsFullyWatched = false;

        /**
         * Convenience method for initializing the builder from an existing persisted download.
         * @param download existing download.
         * @param downloadLocationConfig config used by the builder for determining file storage location.
         * @param sessionContext if provided, overrides download's stored sessionContext.
         */
        private Builder(@Nonnull final UserDownload download,
                @Nonnull final DownloadLocationConfig downloadLocationConfig,
                @Nullable final Map<String, String> sessionContext) {
            checkNotNull(download, "download");
            checkNotNull(downloadLocationConfig, "downloadLocationConfig");
            mDownloadLocationConfig = downloadLocationConfig;

            // The key is rebuilt from the parsed and re-serialized context instead of being
            // copied. A copy equals its source only if that round trip yields the same owner
            // string.
            String sessionContextJson = DownloadSessionContextUtil.mapToJSON(sessionContext == null ?
                    download.getPlaybackSessionContext() : sessionContext);
            mDownloadKey = new DownloadKey(download.mDownloadKey.mAsin, sessionContextJson);

            mDownloadType = download.mDownloadType;
            mState = download.mState;
            mAudioTrackIds = download.mAudioTrackIds;
            mAudioFormat = download.mAudioFormat;
            mDownloadQuality = download.mDownloadQuality;

            mPersistedErrorCode = download.mPersistedErrorCode;
            mUrl = download.mUrl;
            mSessionId = download.mSessionId;
            mActualRuntime = download.mActualRuntime;
            mLastRetryTimeMs = download.mLastRetryTime;

            mCurrentConsecutiveRetryAttempt = download.mCurrentConsecutiveRetryAttempt;
            mQueuePosition = download.getQueuePosition();
            mQueueTimeMs = download.mQueueTimeMs;
            mProgressMilestone = download.mProgressMilestone;
            mFurthestMilestone = download.mFurthestMilestone;
            mPercentage = download.getPercentage();
            mFileSizeBytes = download.mFileSizeBytes;
            mHasNotifiedCompletion = download.mHasNotifiedCompletion;

            mDownloadMetadata = download.mDownloadMetadata;
            mDrmAssetId = download.mDrmAssetId;
            mDrmRecord = download.mDrmRecord;
            mStoragePath = download.mStoragePath;
            mRelativeStoragePath = download.mRelativeStoragePath;
            mDownloadLocation = download.mUserDownloadLocation;

            mOwningAppPackageName = download.mOwningAppPackageName;
            mOwningAppSpecificId = download.mOwningAppSpecificId;
            mVisibility = download.mVisibility;

            mTimeToDownloadMetrics = download.mTimeToDownloadMetrics;
            mErrorKPIMetrics = download.mErrorKPIMetrics;

            mAudioTrackMetadataList = download.mAudioTrackMetadataList;

            mDownloadStoreType = download.mDownloadStoreType;

            // Passes the full alias set, which already holds the old key string, back in as the
            // title aliases of the copy.
            mTitleAliasSet = download.mIdentifierAliasSet;

            mDownloadDisplayMessages = download.mDownloadDisplayMessages;

            mIsAutoRetryDiskFull = download.mIsAutoRetryDiskFull;
            mIsAutoDownload = download.mIsAutoDownload;
            mIsFullyWatched = download.mIsFullyWatched;
        }

        /**
         * Creates a builder for a new download.
         *
         * @param key of the download.
         * @param downloadLocationConfig Config used by the builder for determining file storage location.
         */
        private Builder(@Nonnull final DownloadKey key, @Nonnull final DownloadLocationConfig downloadLocationConfig) {
            checkNotNull(key, "key");
            mDownloadKey = key;
            checkNotNull(downloadLocationConfig, "downloadLocationConfig");
            mDownloadLocationConfig = downloadLocationConfig;
        }

        /**
         * Increments the execution active duration for the download based on the last moment it was in the EXECUTION_ACTIVE
         * state.
         * 
         * @return the builder itself.
         */
        public Builder incrementExecutionActiveDurationFromLastTimeOfActivity() {
            // With the timer stopped there are no timestamps to measure from, so the metrics are
            // left as they are.
            if (!isDownloadTimerRunning()) {
                return this;
            }
            
            final long currentTimeMs = System.currentTimeMillis();
            
            // Queued time since the last queued timestamp also accrues here. Absent timestamps add
            // 0.
            final long queuedDurationMs = getDurationOrZero(mTimeToDownloadMetrics.mLastQueuedTimestampMs, currentTimeMs);
            
            final long executionActiveDurationMs = getDurationOrZero(mTimeToDownloadMetrics.mLastExecutionTimestampMs, currentTimeMs);
            
            // Records now as the new execution start and clears the queued timestamp, so the next
            // increment counts only time after this call.
            mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    mTimeToDownloadMetrics.mExecutionActiveDurationMs + executionActiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionInactiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionDisabledDurationMs,
                    mTimeToDownloadMetrics.mQueuedDurationMs + queuedDurationMs,
                    Optional.of(currentTimeMs),
                    Optional.<Long>absent());
            
            return this;
        }
        
        /**
         * Increments the execution disabled duration for the download based on the last moment it was in the
         * EXECUTION_DISABLED state.
         * 
         * @return the builder itself.
         */
        public Builder incrementExecutionDisabledDurationFromLastTimeOfActivity() {
            // No-op while the timer is stopped, matching the other increment methods.
            if (!isDownloadTimerRunning()) {
                return this;
            }
            
            final long currentTimeMs = System.currentTimeMillis();
            
            final long queuedDurationMs = getDurationOrZero(mTimeToDownloadMetrics.mLastQueuedTimestampMs, currentTimeMs);
            
            final long executionDisabledDurationMs = getDurationOrZero(mTimeToDownloadMetrics.mLastExecutionTimestampMs, currentTimeMs);
            
            // Only the disabled bucket and queued time grow. The execution timestamp restarts at
            // now and the queued timestamp is cleared.
            mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    mTimeToDownloadMetrics.mExecutionActiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionInactiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionDisabledDurationMs + executionDisabledDurationMs,
                    mTimeToDownloadMetrics.mQueuedDurationMs + queuedDurationMs,
                    Optional.of(currentTimeMs),
                    Optional.<Long>absent());
            
            return this;
        }

        /**
         * Increments the execution inactive duration for the download based on the last moment it was in the EXECUTION_INACTIVE
         * state.
         *
         * @return the builder itself.
         */
        public Builder incrementExecutionInactiveDurationFromLastTimeOfActivity() {
            // No-op while the timer is stopped.
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long currentTimeMs = System.currentTimeMillis();

            final long queuedDurationMs = getDurationOrZero(mTimeToDownloadMetrics.mLastQueuedTimestampMs, currentTimeMs);

            final long executionDurationMs = getDurationOrZero(mTimeToDownloadMetrics.mLastExecutionTimestampMs, currentTimeMs);

            // Only the inactive bucket and queued time grow. The execution timestamp restarts at
            // now and the queued timestamp is cleared.
            mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    mTimeToDownloadMetrics.mExecutionActiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionInactiveDurationMs + executionDurationMs,
                    mTimeToDownloadMetrics.mExecutionDisabledDurationMs,
                    mTimeToDownloadMetrics.mQueuedDurationMs + queuedDurationMs,
                    Optional.of(currentTimeMs),
                    Optional.<Long>absent());

            return this;
        }

        /**
         * Increments the queued duration for the download based on the last moment it was in the QUEUED (waiting) state.
         *
         * @return the builder itself.
         */
        public Builder incrementQueuedTime() {
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long currentTime = System.currentTimeMillis();
            // Only queued time is added. The execution timestamp is also reset to now, so time
            // before this call is not counted again by a later execution increment.
            final long queuedDuration = getDurationOrZero(mTimeToDownloadMetrics.mLastQueuedTimestampMs, currentTime);

            mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    mTimeToDownloadMetrics.mExecutionActiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionInactiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionDisabledDurationMs,
                    mTimeToDownloadMetrics.mQueuedDurationMs + queuedDuration,
                    Optional.of(currentTime),
                    Optional.<Long>absent());

            return this;
        }

        /**
         * Starts the timer counter for the download.
         *
         * @return the builder itself.
         */
        public Builder startDownloadTimer() {
            // Keeps the totals collected so far and restarts measurement from now. A stale queued
            // timestamp is dropped.
            final long currentTimeMs = System.currentTimeMillis();
            
            mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    mTimeToDownloadMetrics.mExecutionActiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionInactiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionDisabledDurationMs,
                    mTimeToDownloadMetrics.mQueuedDurationMs,
                    Optional.of(currentTimeMs),
                    Optional.<Long>absent());
            
            return this;
        }
        
        /**
         * Stops the timer counter for the download.
         *
         * @return the builder itself.
         */
        public Builder stopDownloadTimer() {
            // Clearing both timestamps makes isDownloadTimerRunning false, so all increment
            // methods become no-ops until the next start.
            mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    mTimeToDownloadMetrics.mExecutionActiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionInactiveDurationMs,
                    mTimeToDownloadMetrics.mExecutionDisabledDurationMs,
                    mTimeToDownloadMetrics.mQueuedDurationMs,
                    Optional.<Long>absent(),
                    Optional.<Long>absent());

            return this;
        }

        /**
         * Example: a start of 1000 and an end of 4000 give 3000. An absent start gives 0. A start
         * of 5000 and an end of 4000 also give 0 after the clamp.
         */
        public final long getDurationOrZero(@Nonnull final Optional<Long> startTimeMs, @Nonnegative final long endTimeMs) {
            // If nothing is specified return 0 because no activity has been done yet, no duration to look at yet
            final long startAt = startTimeMs.or(endTimeMs);
            final long durationMs = endTimeMs - startAt;
            // This should always evaluate to a positive value, but just in case there
            // are any clock skews or anything it won't cause a catastrophy (like a crash)
            return Math.max(durationMs, 0);
        }

        /**
         * @return {@code true} if either the last execution or the last queued timestamp is set,
         *         {@code false} otherwise
         */
        public final boolean isDownloadTimerRunning() {
            // Running means at least one timestamp is present. The increment methods depend on
            // this to decide whether to measure.
            return mTimeToDownloadMetrics.mLastExecutionTimestampMs.isPresent() || mTimeToDownloadMetrics.mLastQueuedTimestampMs.isPresent();
        }

        @Nonnull
        public Builder setQueuePosition(final int queuePosition) {
            mQueuePosition = queuePosition;
            return this;
        }

        /**
         * @param audioTrackMetadataList set of pertinent metadata associated with the downloaded track. Cannot be {@code null}.
         * @return the builder.
         */
        @Nonnull
        public Builder setAudioTrackMetadataList(@Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
            mAudioTrackMetadataList = checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
            return this;
        }

        /** 
         * @param downloadStoreType type of download storage. Cannot be {@code null}.
         * @return the builder.
         */
        @Nonnull
        public Builder setDownloadStoreType(@Nonnull final DownloadStoreType downloadStoreType) {
            mDownloadStoreType = checkNotNull(downloadStoreType, "downloadStoreType");
            return this;
        }

        /**
         * @param drmAssetId optional asset id.
         * @return the builder.
         */
        @Nonnull
        public Builder setDrmAssetId(@Nonnull final Optional<String> drmAssetId) {
            mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
            return this;
        }

        /**
         * @param drmRecord an optional representation of the underlying {@link DrmRecord} that is associated with this download.
         * @return the builder.
         */
        public Builder setDrmRecord(@Nonnull final Optional<DrmRecord> drmRecord) {
            mDrmRecord = checkNotNull(drmRecord, "drmRecord");
            return this;
        }

        /**
         * @param url retrieval url of a download. Leave absent in case of state change.
         * @return the builder.
         */
        @Nonnull
        public Builder setUrl(@Nonnull final Optional<String> url) {
            mUrl = checkNotNull(url, "url");
            return this;
        }

        /**
         * @param sessionId video session id of a download. Leave absent in case of state change.
         * @return the builder.
         */
        @Nonnull
        public Builder setSessionId(@Nonnull final Optional<String> sessionId) {
            mSessionId = checkNotNull(sessionId, "sessionId");
            return this;
        }

        /**
         * @param errorCode optional error code for failures; shall be absent for all states without an associated error.
         * @return the builder.
         */
        @Nonnull
        public Builder setPersistedErrorCode(@Nonnull final Optional<MediaErrorCode> errorCode) {
            mPersistedErrorCode = checkNotNull(errorCode, "errorCode");
            return this;
        }

        /**
         * Set the last time tracked for retry on the download in milliseconds.
         * 
         * @param lastRetryTimeMs last retry time in milliseconds
         * @return the builder.
         */
        @Nonnull
        public Builder setLastRetryTimeMillis(@Nonnull final Optional<Long> lastRetryTimeMs) {
            mLastRetryTimeMs = checkNotNull(lastRetryTimeMs, "lastRetryTimeMs");
            return this;
        }

        /**
         * Updates the download state.
         *
         * @param state the desired state of the download.
         * @return the builder.
         */
        @Nonnull
        public Builder setState(@Nonnull final UserDownloadState state) {
            mState = checkNotNull(state, "state");
            return this;
        }

        /**
         * Set the path where the download data is stored and optionally a corresponding relative path.
         * 
         * @param absolutePath path to storage directory.
         * @param relativePath optional relative path to storage directory.
         * @return the builder.
         */
        @Nonnull
        public Builder setStoragePath(
                @Nonnull final UserDownloadLocation location,
                @Nonnull final File absolutePath,
                @Nonnull final Optional<File> relativePath) {

            mDownloadLocation = checkNotNull(location, "downloadLocation");
            checkNotNull(absolutePath, "absolutePath");
            checkNotNull(relativePath, "relativePath");

            // A path resolved by the config for this location wins. The given absolute path is
            // used only when the config has none. The relative path is kept as given either way.
            final Optional<File> configuredStoragePath = mDownloadLocationConfig.getAbsoluteStoragePathIfAvailable(location, relativePath.orNull());

            mStoragePath = configuredStoragePath.or(absolutePath);
            mRelativeStoragePath = relativePath;
            return this;
        }

        @Nonnull
        public Builder setTitleMetadata(@Nonnull final UserDownloadMetadata metadata) {
            mDownloadMetadata = checkNotNull(metadata, "metadata");
            return this;
        }

        /**
         * Updates the progress of the download.
         *
         * @param progressMilestone current milestone in the download lifecycle.
         * @param percentage a number indicating the percentage of the download complete
         * @return the builder.
         */
        @Nonnull
        public Builder updateProgress(@Nonnull final ProgressMilestone progressMilestone, final float percentage) {
            // The percentage is stored unchecked. Only the furthest milestone is guarded here, and
            // it only ever moves forward.
            checkNotNull(progressMilestone, "progressMilestone");
            mProgressMilestone = progressMilestone;

            mPercentage = percentage;

            // Going back to an earlier milestone keeps the furthest one, so retries do not erase
            // progress history.
            if (mFurthestMilestone.getNumericValue() < mProgressMilestone.getNumericValue()) {
                mFurthestMilestone = mProgressMilestone;
            }

            return this;
        }

        /**
         * Creates an immutable instance of {@link UserDownload}.
         *
         * @return an instance with all the fields from the builder.
         */
        @Nonnull
        public UserDownload build() {
            // Argument order must match the constructor exactly. Several neighbouring parameters
            // share a type, such as the Optional<String> values and the two milestones, and a swap
            // would still compile.
            return new UserDownload(mDownloadKey, mTitleAliasSet, mDownloadType, mDownloadMetadata, mStoragePath,
                    mRelativeStoragePath, mDownloadLocation, mDrmAssetId, mDrmRecord, mState, mDownloadQuality,
                    mAudioTrackIds, mAudioFormat, mPersistedErrorCode, mUrl, mSessionId, mActualRuntime,
                    mLastRetryTimeMs, mCurrentConsecutiveRetryAttempt, mProgressMilestone, mFurthestMilestone,
                    mPercentage, mFileSizeBytes, mQueueTimeMs, mQueuePosition, mHasNotifiedCompletion,
                    mOwningAppPackageName, mOwningAppSpecificId, mVisibility, mTimeToDownloadMetrics, mErrorKPIMetrics,
                    mAudioTrackMetadataList, mDownloadStoreType, mDownloadDisplayMessages, mIsAutoRetryDiskFull,
                    mIsAutoDownload, mIsFullyWatched);
        }
    }

    /**
     * A set of unique values to identify {@link UserDownload}, made of the ASIN and the owner id.
     */
    public static final class DownloadKey {
        @Nonnull public final String mAsin;
        @Nonnull public final String mOwnerId;

        public DownloadKey(@Nonnull final String asin, @Nonnull final String ownerId) {
            mAsin = checkNotNull(asin, "asin");
            mOwnerId = checkNotNull(ownerId, "ownerId");
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DownloadKey)) {
                return false;
            }
            final DownloadKey key = (DownloadKey) other;
            // Both parts are compared as exact strings, so owner ids that differ only in JSON
            // formatting are different keys.
            return Objects.equal(mAsin, key.mAsin) && Objects.equal(mOwnerId, key.mOwnerId);
        }

        @Override
        public int hashCode() {
            // The field order differs from equals, which is harmless because equal keys still hash
            // the same.
            return Arrays.hashCode(new Object[]{mOwnerId, mAsin});
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("Asin", mAsin).add("Owner", DLog.maskString(mOwnerId)).toString();
        }

        /**
         * Joins map entries as "k=v&k=v" in map order. Keys and values are not escaped.
         */
        public static final Joiner.MapJoiner OPAQUE_KEY_BUILDER = Joiner.on("&").withKeyValueSeparator("=");

    }

    /**
     * A class representing information concerning the time it takes for the download to be complete
     */
    public static class TimeToDownloadMetrics {
        public final long mExecutionActiveDurationMs;
        public final long mExecutionInactiveDurationMs;
        public final long mExecutionDisabledDurationMs;
        public final long mQueuedDurationMs;
        @Nonnull public final Optional<Long> mLastExecutionTimestampMs; // Lifetime is from the last change between EXECUTION states to now
        @Nonnull public final Optional<Long> mLastQueuedTimestampMs; // Lifetime is from the last change into QUEUED state to now

        /**
         * All totals are zero and both timestamps are absent, so a builder starting from this has
         * its timer stopped.
         */
        public static final TimeToDownloadMetrics UNSTARTED = new TimeToDownloadMetrics(0, 0, 0, 0, Optional.<Long>absent(), Optional.<Long>absent());

        /**
         * @param lastExecutionTimestampMs Timestamp used to calculate the last execution duration.
         * @param lastQueuedTimestampMs Timestamp used to calculate the last queued duration.
         */
        public TimeToDownloadMetrics(final long executionActiveDurationMs, final long executionInactiveDurationMs, final long executionDisabledDurationMs,
                final long queuedDurationMs,
                @Nonnull final Optional<Long> lastExecutionTimestampMs,
                @Nonnull final Optional<Long> lastQueuedTimestampMs) {
            mExecutionActiveDurationMs = executionActiveDurationMs;
            mExecutionInactiveDurationMs = executionInactiveDurationMs;
            mExecutionDisabledDurationMs = executionDisabledDurationMs;
            mQueuedDurationMs = queuedDurationMs;
            mLastExecutionTimestampMs = lastExecutionTimestampMs;
            mLastQueuedTimestampMs = lastQueuedTimestampMs;
        }

        @Override
        public String toString() {
            // Time of day only, in the device locale and zone. The date part is not shown.
            final DateFormat timeFormat = DateFormat.getTimeInstance();

            final ToStringHelper ts = MoreObjects.toStringHelper(this);
            if (mLastQueuedTimestampMs.isPresent()) {
                ts.add("Last Queued Time", timeFormat.format(new Date(mLastQueuedTimestampMs.get())));
            }
            if (mLastExecutionTimestampMs.isPresent()) {
                ts.add("Last Execution Time", timeFormat.format(new Date(mLastExecutionTimestampMs.get())));
            }

            // Debug purposes will have granularity to the seconds rather than minute or hours
            ts.add("Queued Duration (sec)", TimeUnit.MILLISECONDS.toSeconds(mQueuedDurationMs));
            // Truncates toward zero. For example, 1999 ms prints as 1.
            ts.add("Execution Duration: Active (sec)", TimeUnit.MILLISECONDS.toSeconds(mExecutionActiveDurationMs));
            ts.add("Execution Duration: Inactive (sec)", TimeUnit.MILLISECONDS.toSeconds(mExecutionInactiveDurationMs));
            ts.add("Execution Duration: Disabled (sec)", TimeUnit.MILLISECONDS.toSeconds(mExecutionDisabledDurationMs));

            return ts.toString();
        }
    }

    /**
     * A class representing information concerning the availability/error status of downloads relative to a baseline timeframe.
     */
    public static class ErrorKPIMetrics {
        public final int mUnexpectedErrorsSinceBaseline;
        public final int mByDesignErrorsSinceBaseline;
        
        public final int mUnexpectedErrorsSinceMilestone;
        public final int mByDesignErrorsSinceMilestone;

        public final int mTimesAvailableWithoutErrors;
        public final int mTimesUnavailableWithUnexpectedErrors;
        public final int mTimesUnavailableWithUnexpectedAndByDesignErrors;
        public final int mTimesUnavailableWithByDesignErrors;

        public static final ErrorKPIMetrics UNSTARTED = new ErrorKPIMetrics(0, 0, 0, 0, 0, 0, 0, 0);

        /**
         * @param unexpectedErrorsSinceBaseline - Count of the number of unexpected/unknown error scenarios experienced since the baseline
         * @param byDesignErrorsSinceBaseline - Count of the number of scenarios prohibiting a download since the baseline due to something like storage quota
         * @param unexpectedErrorsSinceMilestone - The number of unexpected errors experienced by the download since the most recent milestone.
         * @param byDesignErrorsSinceMilestone - The number of errors expected to prevent the download from downloading since the most recent milestone.
         * @param timesAvailableWithoutErrors - The number of times that the download has become available for completion without errors.
         * @param timesUnavailableWithUnexpectedErrors - The number of times a download has failed due to unknown reasons.
         * @param timesUnavailableWithUnexpectedAndByDesignErrors - The number of times a download has failed due to a combination of unknown factors and expected failures.
         * @param timesUnavailableWithByDesignErrors - The number of times a download has failed due to expected reasons (like storage availability).
         */
        public ErrorKPIMetrics(final int unexpectedErrorsSinceBaseline,
                final int byDesignErrorsSinceBaseline,
                final int unexpectedErrorsSinceMilestone,
                final int byDesignErrorsSinceMilestone,
                final int timesAvailableWithoutErrors,
                final int timesUnavailableWithUnexpectedErrors,
                final int timesUnavailableWithUnexpectedAndByDesignErrors,
                final int timesUnavailableWithByDesignErrors) {
            // Negative counts are rejected here, so every counter and its sum start from a
            // non-negative base.
            mUnexpectedErrorsSinceBaseline = Preconditions2.checkAtLeast(unexpectedErrorsSinceBaseline, 0, "unexpectedErrorsSinceBaseline");
            mByDesignErrorsSinceBaseline = Preconditions2.checkAtLeast(byDesignErrorsSinceBaseline, 0, "byDesignErrorsSinceBaseline");
            
            mUnexpectedErrorsSinceMilestone = Preconditions2.checkAtLeast(unexpectedErrorsSinceMilestone, 0, "unexpectedErrorsSinceMilestone");
            mByDesignErrorsSinceMilestone = Preconditions2.checkAtLeast(byDesignErrorsSinceMilestone, 0, "byDesignErrorsSinceMilestone");
            
            mTimesAvailableWithoutErrors = Preconditions2.checkAtLeast(timesAvailableWithoutErrors, 0, "timesAvailableWithoutErrors");
            mTimesUnavailableWithUnexpectedErrors = Preconditions2.checkAtLeast(timesUnavailableWithUnexpectedErrors, 0, "timesUnavailableWithUnexpectedErrors");
            mTimesUnavailableWithUnexpectedAndByDesignErrors = Preconditions2.checkAtLeast(timesUnavailableWithUnexpectedAndByDesignErrors, 0, "timesUnavailableWithUnexpectedAndByDesignErrors");
            mTimesUnavailableWithByDesignErrors = Preconditions2.checkAtLeast(timesUnavailableWithByDesignErrors, 0, "timesUnavailableWithByDesignErrors");
        }
        
        public int getUnexpectedErrorCountSinceBaseline() {
            return mUnexpectedErrorsSinceBaseline;
        }
        
        public int getByDesignErrorCountSinceBaseline() {
            return mByDesignErrorsSinceBaseline;
        }
        
        public int getErrorCountSinceBaseline() {
            return mUnexpectedErrorsSinceBaseline + mByDesignErrorsSinceBaseline;
        }
        
        public DownloadMetrics.ErrorStatusResult getStatusSinceBaseline() {
            // Mixed errors take precedence. Only when one kind is zero does the result name the
            // other kind alone, and NO_ERRORS means both are zero.
            if (getUnexpectedErrorCountSinceBaseline() > 0 && getByDesignErrorCountSinceBaseline() > 0) {
                return DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS;
            } else if (getUnexpectedErrorCountSinceBaseline() > 0) {
                return DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS;
            } else if (getByDesignErrorCountSinceBaseline() > 0) {
                return DownloadMetrics.ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS;
            } else {
                return DownloadMetrics.ErrorStatusResult.NO_ERRORS;
            }
        }

        public int getUnexpectedErrorCountSinceMilestone() {
            return mUnexpectedErrorsSinceMilestone;
        }

        public int getByDesignErrorCountSinceMilestone() {
            return mByDesignErrorsSinceMilestone;
        }

        public int getTimesAvailableWithoutErrors() {
            return mTimesAvailableWithoutErrors;
        }
        
        public int getTimesUnavailableWithUnexpectedErrors() {
            return mTimesUnavailableWithUnexpectedErrors;
        }
        
        public int getTimesUnavailableWithUnexpectedAndByDesignErrors() {
            return mTimesUnavailableWithUnexpectedAndByDesignErrors;
        }
        
        public int getTimesUnavailableWithByDesignErrors() {
            return mTimesUnavailableWithByDesignErrors;
        }

        @Override
        public String toString() {
            final ToStringHelper ts = MoreObjects.toStringHelper(this);
            ts.add("Unexpected Errors (since baseline)", mUnexpectedErrorsSinceBaseline);
            ts.add("By Design Errors (since baseline)", mByDesignErrorsSinceBaseline);
            ts.add("Unexpected Errors (since milestone)", mUnexpectedErrorsSinceMilestone);
            ts.add("By Design Errors (since milestone)", mByDesignErrorsSinceMilestone);
            ts.add("Availability - No Errors", mTimesAvailableWithoutErrors);
            ts.add("Availability - Unexpected Errors", mTimesUnavailableWithUnexpectedErrors);
            ts.add("Availability - Unexpected and By Design Errors", mTimesUnavailableWithUnexpectedAndByDesignErrors);
            ts.add("Availability - By Design Errors", mTimesUnavailableWithByDesignErrors);
            return ts.toString();
        }

        /**
         * @return a concise string presenting the availability data in a qos friendly format
         * 
         *  ok = number of times the download has become available without errors
         *  unavl = number of times a download has failed, formatted as %d+%d+%d referring to:
         *   -number of times with unexpected errors
         *   -number of times with unexpected AND by design errors
         *   -number of times with by design errors
         */
        public String availabilityAsQosNote() {
            final ToStringHelper ts = MoreObjects.toStringHelper("");
            ts.add("ok", mTimesAvailableWithoutErrors);
            // Always three numbers in the order unexpected, mixed, by design. For example, counts
            // 3, 1, 0, 2 give "{ok=3, unavl=1+0+2}".
            ts.add("unavl", String.format(Locale.US, "%d+%d+%d",
                    mTimesUnavailableWithUnexpectedErrors,
                    mTimesUnavailableWithUnexpectedAndByDesignErrors,
                    mTimesUnavailableWithByDesignErrors));
            return ts.toString();
        }
    }
}
