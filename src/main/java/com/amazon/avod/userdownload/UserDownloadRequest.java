package com.amazon.avod.userdownload;

import android.util.Pair;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.OfferId;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * POJO representing a request to download a specific piece of content
 * (for a particular set of parameters)
 */
public class UserDownloadRequest {
    /** The title ID to download */
    public final String mTitleId;
    /** The owning app package name. */
    public final String mOwningAppPackageName;
    /** The owning app specific ID. */
    public final Optional<String> mOwningAppSpecificId;
    /** The root directory name of the downloaded download segments on local file system. */
    public final Optional<String> mDownloadRootDir;
    /** The {@link UserDownloadLocation} to store downloaded asset. */
    public final UserDownloadLocation mDownloadLocation;
    /** The asset quality to download **/
    public final MediaQuality mMediaQuality;
    /** The format of the audio to download **/
    public final AudioFormat mAudioFormat;
    /** The IDs of the audio tracks to download **/
    public ImmutableList<String> mAudioTrackIds;
    /** The audio track metadata list containing additional metadata such as language code and display name. */
    public final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
    /** Session context used for retrieving the user rights. */
    public final Map<String, String> mSessionContext;
    /** The visibility of this download to various client applications. */
    public final DownloadVisibility mVisibility;
    /** Download configuration for various download properties. */
    public final GeneralDownloadConfig mGeneralDownloadConfig;
    /** Download properties for the current device. */
    public final DownloadLocationConfig mDownloadLocationConfig;
    /** Whether download right availability is ignored; used by tests. */
    public boolean mIgnoreRightAvailabilityForTesting;
    /** The {@link com.google.common.base.Optional} download action. */
    public final Optional<DownloadAction> mDownloadAction;
    /** Collection of string Ids mapping to the title and its alias. */
    public final ImmutableSet<String> mAllTitleIds;
    /** Collection of season title Ids mapping to the season, season alias and series. */
    public final ImmutableSet<String> mSeasonAllTitleIds;

    /**
     * Both configs come from shared singletons, not the builder, so every request built in a
     * process shares them. A user must be set, but only the check uses it; the user reaches the
     * request through the builder's session context.
     */
    private UserDownloadRequest(final Builder builder) {
        // Use the shared DownloadLocationConfig instance.
        final DownloadLocationConfig downloadLocationConfig =
                Downloads.Holder.sInstance.mSharedComponents.mLocationConfig;
        final GeneralDownloadConfig generalDownloadConfig = GeneralDownloadConfig.SingletonHolder.INSTANCE;

        this.mTitleId = builder.mTitleId;
        this.mAllTitleIds = builder.mAllTitleIds;
        this.mDownloadAction = builder.mDownloadAction;
        this.mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        Preconditions.checkNotNull(builder.mUser, "builder.mUser");
        this.mMediaQuality = Preconditions.checkNotNull(builder.mMediaQuality, "builder.mMediaQuality");
        this.mAudioFormat = Preconditions.checkNotNull(builder.mAudioFormat, "builder.mAudioFormat");
        this.mAudioTrackIds = builder.mAudioTrackIds;
        this.mDownloadLocation = Preconditions.checkNotNull(builder.mDownloadLocation, "builder.mDownloadLocation");
        this.mOwningAppPackageName = Preconditions.checkNotNull(builder.mOwningAppPackageName, "builder.mOwningAppPackageName");
        this.mOwningAppSpecificId = Preconditions.checkNotNull(builder.mOwningAppSpecificId, "builder.mOwningAppSpecificId");
        this.mDownloadRootDir = Preconditions.checkNotNull(builder.mDownloadRootDir, "builder.mDownloadRootDir");
        this.mVisibility = Preconditions.checkNotNull(builder.mVisibility, "builder.mVisibility");
        this.mAudioTrackMetadataList = builder.mAudioTrackMetadataList;
        this.mGeneralDownloadConfig = Preconditions.checkNotNull(generalDownloadConfig, "generalDownloadConfig");
        this.mIgnoreRightAvailabilityForTesting = builder.mIgnoreRightAvailabilityForTesting;
        this.mSessionContext = builder.mSessionContext;
        this.mSeasonAllTitleIds = builder.mSeasonAllTitleIds;

        // Only INTERNAL_STORAGE and SD_CARD are accepted; any other location fails build with
        // IllegalStateException.
        Preconditions.checkState(this.mDownloadLocation == UserDownloadLocation.INTERNAL_STORAGE
                || this.mDownloadLocation == UserDownloadLocation.SD_CARD, "Unsupported download location: %s",
                this.mDownloadLocation);
    }

    /**
     * Returns a newly-created Builder for a UserDownloadRequest.
     */
    public static Builder newBuilder() {
        // Owning package name starts as the AIV package name from the shared AppUidManager until a
        // caller overwrites it.
        return new Builder(Downloads.Holder.sInstance.mSharedComponents.mAppUidManager);
    }

    /**
     * Creates a UserDownload from the given UserDownloadMetadata and this UserDownloadRequest.
     * IllegalUserDownloadRequestException will be thrown if the download action is not valid.
     *
     * @param userDownloadMetadata - Current UserDownloadMetadata of this title.
     * @return Newly created UserDownload instance.
     * @throws IllegalUserDownloadRequestException If the download action is missing or invalid.
     */
    public UserDownload convertToUserDownload(final UserDownloadMetadata userDownloadMetadata)
            throws IllegalUserDownloadRequestException {
        Preconditions.checkNotNull(userDownloadMetadata, "userDownloadMetadata");

        // Runs before the builder is touched, so an invalid action throws and leaves nothing
        // half-built.
        if (!hasValidDownloadAction(mDownloadAction, mIgnoreRightAvailabilityForTesting)) {
            throw new IllegalUserDownloadRequestException(
                    String.format(Locale.US, "DownloadAction invalid for title: %s", mTitleId));
        }

        final UserDownload.Builder builder = UserDownload.newBuilder(this.mTitleId, mSessionContext);
        builder.mTitleAliasSet = Preconditions.checkNotNull(this.mAllTitleIds, "titleAliasSet");
        builder.mAudioFormat = Preconditions.checkNotNull(this.mAudioFormat, "audioFormat");
        builder.mAudioTrackIds = Preconditions.checkNotNull(this.mAudioTrackIds, "audioTrackIds");
        builder.mDownloadQuality = Preconditions.checkNotNull(this.mMediaQuality, "downloadQuality");
        // Queue time is when this conversion runs, not when the request was built.
        builder.mQueueTimeMs = System.currentTimeMillis();
        // A converted download starts with no session and in QUEUEING.
        builder.setSessionId(Optional.absent());
        builder.setState(UserDownloadState.QUEUEING);
        builder.mOwningAppPackageName = Preconditions.checkNotNull(this.mOwningAppPackageName, "packageName");
        builder.mOwningAppSpecificId = Preconditions.checkNotNull(this.mOwningAppSpecificId, "owningAppSpecificId");
        builder.mVisibility = this.mVisibility;
        builder.mTimeToDownloadMetrics = UserDownload.TimeToDownloadMetrics.UNSTARTED;
        builder.mErrorKPIMetrics = UserDownload.ErrorKPIMetrics.UNSTARTED;

        // retrieve the target location
        final File relativeFile = mDownloadLocationConfig.getRelativePathFromTitleId(this.mTitleId);
        // With a root directory override the path is the root plus the relative path, and the
        // requested location is kept. No relative file is recorded.
        if (mDownloadRootDir.isPresent()) {
            final File absoluteFile = new File(mDownloadRootDir.get(), relativeFile.getPath());
            builder.setStoragePath(this.mDownloadLocation, absoluteFile, Optional.<File>absent());
        } else {
            // Without an override the config picks the path, and the location it returns may
            // differ from the one requested.
            final Pair<UserDownloadLocation, File> bestDownloadPathPair =
                    mDownloadLocationConfig.getBestAvailableAbsolutePath(this.mDownloadLocation, relativeFile);
            builder.setStoragePath(bestDownloadPathPair.first, bestDownloadPathPair.second,
                    Optional.of(relativeFile));
        }
        // get() and a non-null type are already guaranteed by hasValidDownloadAction above.
        builder.mDownloadType = Preconditions.checkNotNull(
                mDownloadAction.get().mEntitlementData.mUserDownloadType, "type");
        builder.setTitleMetadata(userDownloadMetadata);
        builder.setAudioTrackMetadataList(mAudioTrackMetadataList);
        // The flag is read on each conversion, so a change affects only downloads converted later.
        if (mGeneralDownloadConfig.mSingleFileDownloadEnabled.getValue()) {
            builder.setDownloadStoreType(DownloadStoreType.SINGLE_FILE);
        } else {
            builder.setDownloadStoreType(DownloadStoreType.FRAGMENTED);
        }

        return builder.build();
    }

    /**
     * Every alias is added under contentType, and only an alias equal to titleId is flagged true.
     * If titleId is not among the aliases it is added on its own, flagged true. So titleId "A"
     * with aliases {"A","B"} gives (A,true),(B,false); aliases {"B"} give (B,false),(A,true); no
     * aliases give only (A,true).
     */
    public static void addTitleIdAliasesToMap(final Multimap<ContentType, OfferId> map,
            final String titleId, final ImmutableSet<String> titleIdAlias,
            final ContentType contentType) {
        boolean isActualTitleIdPresentInAlias = false;
        for (final String alias : titleIdAlias) {
            final boolean isActualTitleId = Objects.equal(alias, titleId);
            isActualTitleIdPresentInAlias = (isActualTitleIdPresentInAlias || isActualTitleId);
            // Every entry gets the same fixed string in both of the other two fields.
            map.put(contentType, new OfferId(alias, "Unknown:Default", "Unknown:Default", isActualTitleId));
        }
        if (!isActualTitleIdPresentInAlias) {
            map.put(contentType, new OfferId(titleId, "Unknown:Default", "Unknown:Default", true));
        }
    }

    /**
     * Builds the offer IDs of the title, its aliases and, if known, its season and series
     * as a multi map keyed by content type.
     *
     * @param userDownloadMetadata The title information based on the UserDownloadMetadata which is
     *           currently known or retrieved from external systems.
     * @return The offer IDs grouped by content type.
     */
    public ImmutableMultimap<ContentType, OfferId> getAllOfferIds(UserDownloadMetadata userDownloadMetadata) {
        Preconditions.checkNotNull(userDownloadMetadata, "userDownloadMetadata");

        final ContentType contentType = userDownloadMetadata.mContentType;
        final String titleId = mTitleId;
        final ImmutableSet<String> allTitleIds = mAllTitleIds;
        final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadata = userDownloadMetadata.mSeasonMetadata;
        final ImmutableSet<String> seasonAllTitleIds = mSeasonAllTitleIds;

        Preconditions.checkNotNull(contentType, "contentType");
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(allTitleIds, "allTitleIds");
        Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
        Preconditions.checkNotNull(seasonAllTitleIds, "seasonAllTitleIds");
        // HashMultimap keeps no duplicate key/value pairs and no insertion order.
        final Multimap<ContentType, OfferId> allTitleIdsMap = HashMultimap.create();

        //Add Title, Title alias to the title metadata bundle.
        addTitleIdAliasesToMap(allTitleIdsMap, titleId, allTitleIds, contentType);

        //If season information is available, add the season and series to the metadata bundle.
        if (seasonMetadata.isPresent()) {
            // The season ID and its aliases always go under SEASON, whatever the title's content
            // type. With the builder's empty default alias set only the season ID itself is added.
            addTitleIdAliasesToMap(allTitleIdsMap, seasonMetadata.get().mSeasonAsin, seasonAllTitleIds,
                    ContentType.SEASON);

            //No aliases exist for series ASIN, do not place it in the title request bundle
            allTitleIdsMap.put(ContentType.SERIES, new OfferId(seasonMetadata.get().mSeriesAsin, "Unknown:NoItem",
                    "Unknown:NoItem", true));
        }

        // Copied into an immutable multimap so callers cannot change the result.
        final ImmutableMultimap<ContentType, OfferId> offerIdValues = ImmutableSetMultimap.copyOf(allTitleIdsMap);
        return offerIdValues;
    }

    // A download action is valid when it is present, its download right is available
    // (unless ignored for testing) and it carries a download type.
    private static boolean hasValidDownloadAction(final Optional<DownloadAction> downloadAction,
            final boolean shouldIgnoreIsDownloadRightAvailable) {
        // A null Optional throws NullPointerException; only an absent one returns false.
        Preconditions.checkNotNull(downloadAction, "downloadAction");
        if (!downloadAction.isPresent() || null == downloadAction.get()
                || (!shouldIgnoreIsDownloadRightAvailable && !downloadAction.get().mIsDownloadRightAvailable)) {
            return false;
        }

        // A missing download type makes the action invalid even when the right is available.
        if (downloadAction.get().mEntitlementData.mUserDownloadType != null) {
            return true;
        }
        return false;
    }

    /**
     * A builder class to create instances of UserDownloadRequest.
     */
    public static class Builder {
        public User mUser;
        public String mTitleId;
        public ImmutableSet<String> mAllTitleIds;
        /**
         * Defaults to empty, so a request without season aliases still passes the null check in
         * getAllOfferIds.
         */
        public ImmutableSet<String> mSeasonAllTitleIds = ImmutableSet.of();
        public MediaQuality mMediaQuality;
        public AudioFormat mAudioFormat;
        public ImmutableList<String> mAudioTrackIds = ImmutableList.of();
        public UserDownloadLocation mDownloadLocation;
        public Optional<String> mDownloadRootDir;
        public DownloadVisibility mVisibility;
        public String mOwningAppPackageName;
        public Optional<String> mOwningAppSpecificId = Optional.absent();
        public Map<String, String> mSessionContext;
        public boolean mIgnoreRightAvailabilityForTesting = false;
        public ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
        // Provides the AIV package name.
        public AppUidManager mAppUidManager;
        public Optional<DownloadAction> mDownloadAction;
        /**
         * setUser reads this, so it must be set before setUser for the profile to reach the
         * session context.
         */
        public Optional<String> mProfileId = Optional.absent();

        /**
         * Sets up the Builder.
         */
        public Builder(final AppUidManager appUidManager) {
            Preconditions.checkNotNull(appUidManager, "appUidManager");
            mAppUidManager = appUidManager;
            // Defaults are internal storage and no root directory override.
            mDownloadLocation = UserDownloadLocation.INTERNAL_STORAGE;
            mDownloadRootDir = Optional.absent();
            mAudioTrackMetadataList = ImmutableList.of();
            mOwningAppPackageName = mAppUidManager.getAIVPackageName();
        }

        /**
         * Sets the storage location (e.g. internal storage, SD card)
         * where the download will be persisted.
         * @param downloadLocation
         *          The storage location where the download will be stored.
         * @return The container Builder instance.
         */
        public Builder setStorageLocation(final UserDownloadLocation downloadLocation) {
            // Once a root directory override is set, any explicit location is refused, even the
            // current one. Set the location first.
            Preconditions.checkState(!mDownloadRootDir.isPresent(), "Not allowed to specify explicit download "
                    + "location (%s) if download root directory override is in use", downloadLocation);

            Preconditions.checkNotNull(downloadLocation, "downloadLocation");
            mDownloadLocation = downloadLocation;
            return this;
        }

        /**
         * Provide User object
         * @param userDownload - user to set
         * @return The container builder instance
         */
        public Builder setUser(final User userDownload) {
            Preconditions.checkNotNull(userDownload, "user");
            mUser = userDownload;
            // A new session context is built on each call and replaces any earlier one. It always
            // holds the account ID and holds the profile ID only when one is present.
            final String accountDirectedId = userDownload.mAccountId;
            final String profileDirectedId = mProfileId.orNull();
            Preconditions.checkNotNull(accountDirectedId, "accountDirectedId");
            final HashMap<String, String> sessionContext = new HashMap<>();
            sessionContext.put("accountDirectedId", accountDirectedId);
            if (profileDirectedId != null) {
                sessionContext.put("profileDirectedId", profileDirectedId);
            }
            mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
            return this;
        }

        /**
         * Creates a UserDownloadRequest from the values set on this Builder.
         * @return The newly created UserDownloadRequest.
         */
        public UserDownloadRequest build() {
            return new UserDownloadRequest(this);
        }
    }

    /**
     * An exception that captures an illegal configuration of a download request.
     */
    public static class IllegalUserDownloadRequestException extends Exception {
        /**
         * The argument becomes the exception message.
         */
        public IllegalUserDownloadRequestException(final String downloadName) {
            super(downloadName);
        }
    }

    /**
     * An exception that captures a duplicate download request.
     */
    public static class DuplicateUserDownloadRequestException extends Exception {
        public DuplicateUserDownloadRequestException(final String downloadName) {
            super(downloadName);
        }
    }
}
