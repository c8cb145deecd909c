/*
 * Collects everything needed to queue a new title download, checks the required values, and turns
 * them into a PlaybackDownload. A caller creates a Builder with the location config, the general
 * config and the SSAI flag, then fills the remaining public fields and passes the builder to the
 * request constructor. The constructor copies the fields, rejects nulls in the required ones, and
 * accepts only internal storage or SD card as the location. convertToPlaybackDownload serializes
 * the session context to JSON and resolves a storage path, either under an explicit root dir or
 * through the location config. It then picks single-file or fragmented storage and builds a
 * download in the QUEUEING state with no session id.
 */
package com.amazon.avod.userdownload;

import android.util.Pair;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Object to hold all attributes for a PlaybackDownloadRequest and can be used to create PlaybackDownload object.
 */
public class PlaybackDownloadRequest
{
    /**
     * Not null-checked by the constructor, yet used both as the download key and to derive the
     * relative storage path during conversion.
     */
    public final String mTitleId;
    public final Optional<String> mPlayerSDKPlaybackToken;
    public final Optional<String> mPlayerSDKAudioStreamMatchers;
    public final Optional<String> mPlayerSDKTimedTextStreamMatchers;
    public final PlaybackDownloadLocationConfig mPlaybackDownloadLocationConfig;
    public final GeneralDownloadConfig mGeneralDownloadConfig;
    public final MediaQuality mMediaQuality;
    public final AudioFormat mAudioFormat;
    public final UserDownloadLocation mDownloadLocation;
    /**
     * When present, the root is used exactly as given and joined with the title's relative path;
     * when absent, the location config chooses the root.
     */
    public final Optional<String> mDownloadRootDir;
    /**
     * Copied without a null check; a null value only fails later, in convertToPlaybackDownload.
     */
    public ImmutableList<String> mAudioTrackIds;
    /**
     * Must be non-null by the time convertToPlaybackDownload runs, where it is written out as a
     * JSON string.
     */
    public final Map<String, String> mSessionContext;
    public final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
    /**
     * When true, conversion always picks fragmented storage, whatever the single-file setting
     * says.
     */
    public final boolean mShouldEnableFragmentDownloaderForSSAI;

    /**
     * Simple builder class for constructing a {@link PlaybackDownloadRequest}.
     */
    public static class Builder
    {
        public PlaybackDownloadLocationConfig mPlaybackDownloadLocationConfig;
        public GeneralDownloadConfig mGeneralDownloadConfig;
        public boolean mShouldEnableFragmentDownloaderForSSAI;
        /**
         * Defaults to an empty list, so a caller that selects no audio tracks does not have to set
         * this field.
         */
        public ImmutableList<String> mAudioTrackIds = ImmutableList.of();
        public Optional<String> mDownloadRootDir;
        public Optional<String> mPlayerSDKPlaybackToken;
        public Optional<String> mPlayerSDKAudioStreamMatchers;
        public Optional<String> mPlayerSDKTimedTextStreamMatchers;
        public MediaQuality mMediaQuality;
        public String mTitleId;
        public AudioFormat mAudioFormat;
        /**
         * Defaults to internal storage; the request constructor accepts only INTERNAL_STORAGE or
         * SD_CARD.
         */
        public UserDownloadLocation mDownloadLocation = UserDownloadLocation.INTERNAL_STORAGE;
        /**
         * Has no default and stays null unless the caller sets it, which makes conversion throw
         * NullPointerException.
         */
        public Map<String, String> mSessionContext;

        public ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

        /**
         * Mandatory constructor that sets required members {@link PlaybackDownloadLocationConfig}
         * and {@link GeneralDownloadConfig}, along with defaults for the optional values.
         *
         * @param playbackDownloadLocationConfig The {@link PlaybackDownloadLocationConfig} to use.
         * @param generalDownloadConfig Config deciding whether single file downloads are enabled.
         * @param shouldEnableFragmentDownloaderForSSAI Whether should use FragmentedStore when the title is SSAI.
         */
        public Builder(@Nonnull final PlaybackDownloadLocationConfig playbackDownloadLocationConfig,
                       @Nonnull final GeneralDownloadConfig generalDownloadConfig,
                       boolean shouldEnableFragmentDownloaderForSSAI)
        {
            // The optional fields start absent or empty, so the request constructor's null check
            // on mDownloadRootDir passes, and the player SDK values are never null unless a caller
            // overwrites them.
            mAudioTrackMetadataList = ImmutableList.of();
            mDownloadRootDir = Optional.absent();
            mPlayerSDKPlaybackToken = Optional.absent();
            mPlayerSDKAudioStreamMatchers = Optional.absent();
            mPlayerSDKTimedTextStreamMatchers = Optional.absent();

            // checkNotNull returns its argument, so a null config fails right away with the
            // parameter name as the message.
            this.mPlaybackDownloadLocationConfig =
                    Preconditions.checkNotNull(playbackDownloadLocationConfig, "playbackDownloadLocationConfig");
            this.mGeneralDownloadConfig =
                    Preconditions.checkNotNull(generalDownloadConfig, "generalDownloadConfig");
            this.mShouldEnableFragmentDownloaderForSSAI = shouldEnableFragmentDownloaderForSSAI;
        }
    }

    /**
     * Process any runtime checks and initialize a {@link PlaybackDownloadRequest} class.
     */
    public PlaybackDownloadRequest(@Nonnull final Builder builder) {
        mTitleId = builder.mTitleId;
        mPlaybackDownloadLocationConfig = Preconditions.checkNotNull(builder.mPlaybackDownloadLocationConfig,
                "builder.mPlaybackDownloadLocationConfig");
        // mMediaQuality and mAudioFormat have no builder defaults, so the caller must set both
        // before this constructor runs; otherwise it throws NullPointerException here.
        mMediaQuality = Preconditions.checkNotNull(builder.mMediaQuality, "builder.mMediaQuality");
        mAudioFormat = Preconditions.checkNotNull(builder.mAudioFormat, "builder.mAudioFormat");
        mAudioTrackIds = builder.mAudioTrackIds;
        mDownloadLocation = Preconditions.checkNotNull(builder.mDownloadLocation, "builder.mDownloadLocation");
        mDownloadRootDir = Preconditions.checkNotNull(builder.mDownloadRootDir, "builder.mDownloadRootDir");
        mAudioTrackMetadataList = builder.mAudioTrackMetadataList;
        mGeneralDownloadConfig = Preconditions.checkNotNull(builder.mGeneralDownloadConfig,
                "builder.mGeneralDownloadConfig");
        mSessionContext = builder.mSessionContext;
        mPlayerSDKPlaybackToken = builder.mPlayerSDKPlaybackToken;
        mPlayerSDKAudioStreamMatchers = builder.mPlayerSDKAudioStreamMatchers;
        mPlayerSDKTimedTextStreamMatchers = builder.mPlayerSDKTimedTextStreamMatchers;
        mShouldEnableFragmentDownloaderForSSAI = builder.mShouldEnableFragmentDownloaderForSSAI;
        // Runs after every field is assigned. A null location has already been rejected above, so
        // this only throws for a location other than the two accepted ones.
        Preconditions.checkState(mDownloadLocation == UserDownloadLocation.INTERNAL_STORAGE ||
                mDownloadLocation == UserDownloadLocation.SD_CARD,
                "Unsupported download location: %s", mDownloadLocation);
    }

    /**
     * Conversion method to transition from {@link PlaybackDownloadRequest} to {@link PlaybackDownload}.
     */
    @Nonnull
    public PlaybackDownload convertToPlaybackDownload() throws IllegalPlaybackDownloadRequestException {
        // The download is keyed by the title id; PlaybackDownloads.newBuilder creates its key the
        // same way.
        final PlaybackDownload.Builder playbackDownloadBuilder =
                new PlaybackDownload.Builder(new PlaybackDownload.DownloadKey(mTitleId), mPlaybackDownloadLocationConfig);

        // The session context is persisted as a JSON string.
        final String sessionContext;
        try {
            // A null session context throws NullPointerException here, and the catch below does
            // not wrap it; only Jackson serialization failures become IllegalArgumentException.
            Preconditions.checkNotNull(mSessionContext, "sessionContext");
            // For example, a map holding key "k" with value "v" is stored as the string {"k":"v"}.
            sessionContext = JacksonCache.OBJECT_MAPPER.writeValueAsString(mSessionContext);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("sessionContext", e);
        }
        playbackDownloadBuilder.mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
        playbackDownloadBuilder.mAudioFormat = Preconditions.checkNotNull(mAudioFormat, "audioFormat");
        playbackDownloadBuilder.mAudioTrackIds = Preconditions.checkNotNull(mAudioTrackIds, "audioTrackIds");
        playbackDownloadBuilder.mDownloadQuality = Preconditions.checkNotNull(mMediaQuality, "downloadQuality");
        // Each new download starts with no session id and in QUEUEING, which is one of
        // UserDownloadState.WORK_NEEDED_STATES.
        playbackDownloadBuilder.setSessionId(Optional.<String>absent());
        playbackDownloadBuilder.setState(UserDownloadState.QUEUEING);
        playbackDownloadBuilder.mPlayerSDKPlaybackToken = mPlayerSDKPlaybackToken;
        playbackDownloadBuilder.mPlayerSDKAudioStreamMatchers = mPlayerSDKAudioStreamMatchers;
        playbackDownloadBuilder.mPlayerSDKTimedTextStreamMatchers = mPlayerSDKTimedTextStreamMatchers;

        // Locate the storage path for the download on filesystem.
        final File relativePath = mPlaybackDownloadLocationConfig.getRelativePathFromTitleId(mTitleId);
        // With an explicit root "/data/dl" and a relative path "t", the file becomes "/data/dl/t".
        // The requested location is kept as given, and no separate relative path is recorded.
        if (mDownloadRootDir.isPresent()) {
            final File path = new File(mDownloadRootDir.get(), relativePath.getPath());
            playbackDownloadBuilder.setStoragePath(mDownloadLocation, path, Optional.<File>absent());
        } else {
            // Compute an appropriate root dir and set the resultant absolute path.
            Pair<UserDownloadLocation, File> bestAvailablePath =
                mPlaybackDownloadLocationConfig.getBestAvailableAbsolutePath(mDownloadLocation, relativePath);
            playbackDownloadBuilder.setStoragePath(bestAvailablePath.first, bestAvailablePath.second,
                Optional.of(relativePath));
        }

        playbackDownloadBuilder.setAudioTrackMetadataList(mAudioTrackMetadataList);

        // Of the four combinations, single-file storage is chosen only when the config enables it
        // and the SSAI flag is false; the other three all pick fragmented storage.
        if (mGeneralDownloadConfig.mSingleFileDownloadEnabled.getValue() && !mShouldEnableFragmentDownloaderForSSAI) {
            // Single-file downloads will be disabled when this PlaybackDownloadRequest is deduced to be a SSAI download request
            playbackDownloadBuilder.setDownloadStoreType(DownloadStoreType.SINGLE_FILE);
        } else {
            // Only support FragmentedStore for SSAI title
            playbackDownloadBuilder.setDownloadStoreType(DownloadStoreType.FRAGMENTED);
        }

        return playbackDownloadBuilder.build();
    }

    public static class IllegalPlaybackDownloadRequestException extends Exception {}
    public static class DuplicatePlaybackDownloadRequestException extends Exception {}
}
