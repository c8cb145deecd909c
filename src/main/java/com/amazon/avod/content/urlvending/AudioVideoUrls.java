/*
 * Immutable bundle of the data returned for one playback request: a non-empty list of content
 * URLs, the audio track metadata, playback setting overrides, the time-shift policy and several
 * optional fields. The constructor rejects null for both lists, the override map and the
 * time-shift config, and it rejects an empty URL list; the other references may be null.
 * AudioVideoUrlsBuilder gathers these values and calls this constructor from build().
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Content URLs of a title together with audio track metadata and related playback data. */
public class AudioVideoUrls {
    public final ImmutableList<ContentUrl> mContentUrls;
    public final String mEncodeId;
    public final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
    /**
     * The map reference is stored as passed and not copied here, so later changes made through the
     * caller's map are visible through this field.
     */
    public final Map<String, String> mPlaybackSettingsOverride;
    public final FailoverManager mFailoverManager;
    public final ReturnedTitleRendition mReturnedTitleRendition;
    public final TimeShiftPolicyConfig mTimeShiftPolicyConfig;
    public final CuepointPlaylistInfo mCuepointPlaylistInfo;
    public final String mAuxCacheKey;
    public final String mSessionToken;
    public final boolean mIsFromValidationEndpoint;

    public AudioVideoUrls(
        @Nonnull final ImmutableList<ContentUrl> contentUrls,
        @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
        @Nullable final String encodeId,
        @Nonnull final Map<String, String> PlaybackSettingsOverride,
        @Nullable final FailoverManager failoverManager,
        @Nullable final ReturnedTitleRendition returnedTitleRendition,
        @Nonnull final TimeShiftPolicyConfig timeShiftPolicyConfig,
        @Nullable final CuepointPlaylistInfo cuepointPlaylistInfo,
        @Nullable final String auxCacheKey,
        @Nullable final String sessionToken,
        final boolean fromValidationEndpoint) {

        mContentUrls = Preconditions.checkNotNull(contentUrls, "ContentUrls cannot be null.");
        // An empty list throws IllegalStateException, not IllegalArgumentException; a null list
        // has already failed on the line above with NullPointerException.
        Preconditions.checkState(!contentUrls.isEmpty(), "ContentUrls cannot be empty.");
        mAudioTrackMetadataList = Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        mEncodeId = encodeId;
        mPlaybackSettingsOverride = Preconditions.checkNotNull(PlaybackSettingsOverride, "playbackSettingsOverride");
        mFailoverManager = failoverManager;
        mReturnedTitleRendition = returnedTitleRendition;
        mTimeShiftPolicyConfig = Preconditions.checkNotNull(timeShiftPolicyConfig, "timeShiftPolicyConfig");
        mCuepointPlaylistInfo = cuepointPlaylistInfo;
        mAuxCacheKey = auxCacheKey;
        mSessionToken = sessionToken;
        mIsFromValidationEndpoint = fromValidationEndpoint;
    }

    @Override
    public String toString() {
        // The aux cache key, session token, time-shift config and validation-endpoint flag do not
        // appear in this output.
        return MoreObjects.toStringHelper(this)
                .add("urls", mContentUrls)
                .add("encodeId", mEncodeId)
                .add("audioTrackMetadataList", mAudioTrackMetadataList)
                .add("playbackSettingsOverride", mPlaybackSettingsOverride)
                .add("failoverManager", mFailoverManager)
                .add("returnedTitleRendition", mReturnedTitleRendition)
                .add("cuepointPlaylistInfo", mCuepointPlaylistInfo)
                .toString();
    }
}
