/*
 * Mutable, single-threaded builder for AudioVideoUrls. Fields are set directly or through the
 * checking setters, and build() then passes all of them to the AudioVideoUrls constructor. A
 * second constructor copies every field of an existing AudioVideoUrls so one value can be changed
 * and rebuilt. The time-shift config defaults to TimeShiftPolicyConfig.getInstance(), while the
 * content URLs, the track metadata and the override map start null and must be set before build().
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Builder for {@link AudioVideoUrls}.
 */
@NotThreadSafe
public class AudioVideoUrlsBuilder {
    public ImmutableList<ContentUrl> mContentUrls;
    public ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
    public String mEncodeId;
    public Map<String, String> mPlaybackSettingsOverride;
    public FailoverManager mFailoverManager;
    public ReturnedTitleRendition mReturnedTitleRendition;
    /**
     * Taken when the builder is created, so build() can pass the constructor's non-null check
     * without this field being set explicitly.
     */
    public TimeShiftPolicyConfig mTimeShiftPolicyConfig = TimeShiftPolicyConfig.getInstance();
    public CuepointPlaylistInfo mCuepointPlaylistInfo = null;
    public String mAuxCacheKey = null;
    public String mSessionToken;
    public boolean mIsFromValidationEndpoint = false;

    /**
     * Construct an empty {@link AudioVideoUrlsBuilder}.
     */
    public AudioVideoUrlsBuilder() {

    }

    /**
     * Validation happens in the AudioVideoUrls constructor, so calling build() before setting the
     * content URLs, metadata list or override map throws NullPointerException there.
     */
    public AudioVideoUrls build() {
        return new AudioVideoUrls(
            mContentUrls,
            mAudioTrackMetadataList,
            mEncodeId,
            mPlaybackSettingsOverride,
            mFailoverManager,
            mReturnedTitleRendition,
            mTimeShiftPolicyConfig,
            mCuepointPlaylistInfo,
            mAuxCacheKey,
            mSessionToken,
            mIsFromValidationEndpoint);
    }

    @Nonnull
    public AudioVideoUrlsBuilder setAudioTrackMetadataList(
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        mAudioTrackMetadataList = audioTrackMetadataList;
        return this;
    }

    @Nonnull
    public AudioVideoUrlsBuilder setContentUrls(@Nonnull final ImmutableList<ContentUrl> contentUrls) {
        Preconditions.checkNotNull(contentUrls, "contentUrls");
        mContentUrls = contentUrls;
        // An empty list fails here with IllegalStateException, before build() is ever called.
        Preconditions.checkState(!mContentUrls.isEmpty(), "ContentUrls cannot be empty.");
        return this;
    }

    @Nonnull
    public AudioVideoUrlsBuilder setPlaybackSettingsOverride(@Nonnull final Map<String, String> PlaybackSettingsOverride) {
        Preconditions.checkNotNull(PlaybackSettingsOverride, "playbackSettingsOverride");
        mPlaybackSettingsOverride = PlaybackSettingsOverride;
        return this;
    }

    /**
     * The copy passes through the same checks as build(). Because the source's fields are final
     * and were already checked by its constructor, copying a valid AudioVideoUrls never fails; the
     * immutable lists are shared, not duplicated.
     */
    public AudioVideoUrlsBuilder(@Nonnull final AudioVideoUrls audioVideoUrls) {
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        setContentUrls(audioVideoUrls.mContentUrls);
        setAudioTrackMetadataList(audioVideoUrls.mAudioTrackMetadataList);
        mEncodeId = audioVideoUrls.mEncodeId;
        setPlaybackSettingsOverride(audioVideoUrls.mPlaybackSettingsOverride);
        mFailoverManager = audioVideoUrls.mFailoverManager;
        mReturnedTitleRendition = audioVideoUrls.mReturnedTitleRendition;
        mTimeShiftPolicyConfig = Preconditions.checkNotNull(audioVideoUrls.mTimeShiftPolicyConfig, "timeShiftPolicyConfig");
        mCuepointPlaylistInfo = audioVideoUrls.mCuepointPlaylistInfo;
        mAuxCacheKey = audioVideoUrls.mAuxCacheKey;
        mSessionToken = audioVideoUrls.mSessionToken;
        mIsFromValidationEndpoint = audioVideoUrls.mIsFromValidationEndpoint;
    }

}
