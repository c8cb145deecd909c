/*
 * Immutable request value for the player-resources cache, built either from discrete values or by
 * unpacking a VideoSpecification. Both convenience constructors funnel into the full constructor,
 * which rejects nulls in the required fields and stores every value in a public final field.
 * equals and hashCode use the same eight fields, so two requests that differ only in ads, ePrivacy
 * consent, session type or the playback-invoked flag count as the same key.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * POJO to represent a request to the PlayerResourcesCache.
 */
public class PlayerResourcesCacheRequest {
    public final String mTitleId;
    public final VideoMaterialType mVideoMaterialType;
    /**
     * May be null; equality compares it with Objects.equals, so two null track ids match.
     */
    public final String mAudioTrackId;
    public final String mPlaybackToken;
    public final PlaybackEnvelope mPlaybackEnvelope;
    public final ConsumptionType mConsumptionType;
    /**
     * Stored as passed and compared by content, so changing the map after a request is used as a
     * hash key changes its hashCode.
     */
    public final Map<String, String> mSessionContext;
    public final ContentSessionType mContentSessionType;
    /**
     * Excluded from equals and hashCode, so a customer-invoked request and a cache prefetch for
     * the same content compare equal.
     */
    public final boolean mHasPlaybackBeenInvoked;
    /**
     * Excluded from equals, hashCode and toString, like mEPrivacyConsent below.
     */
    public final boolean mShowAds;
    public final EPrivacyConsentData mEPrivacyConsent;
    /**
     * Null when the renderer scheme string in the VideoSpecification is not recognised, because
     * fromSchemeString(...).orNull() turns an absent result into null.
     */
    public final RendererSchemeType mRendererSchemeType;

    /**
     * Constructs a PlayerResourcesCacheRequest for content cache.
     *
     * @param videoSpec       {@link VideoSpecification} specified by the customer.
     * @param consumptionType Type of consumption requested by the customer.
     * @param sessionContext  Session context for the request.
     */
    public PlayerResourcesCacheRequest(@Nonnull final VideoSpecification videoSpec,
                                       @Nonnull final ConsumptionType consumptionType,
                                       @Nonnull final Map<String, String> sessionContext) {
        // Fixes the session type to CONTENT_CACHE and hasPlaybackBeenInvoked to false, marking the
        // request as a prefetch rather than a customer-started playback.
        this(videoSpec, consumptionType, sessionContext,
                ContentSessionType.CONTENT_CACHE, /* hasPlaybackBeenInvoked= */ false);
    }

    /**
     * Constructs a PlayerResourcesCacheRequest.
     *
     * @param videoSpec       {@link VideoSpecification} specified by the customer.
     * @param consumptionType Type of consumption requested by the customer.
     * @param sessionContext  Session context for the request.
     * @param sessionType {@link ContentSessionType} for the request.
     * @param hasPlaybackBeenInvoked Indicates whether this content is requested by content cache or
     *                               by a customer.
     */
    public PlayerResourcesCacheRequest(@Nonnull final VideoSpecification videoSpec,
                                       @Nonnull final ConsumptionType consumptionType,
                                       @Nonnull final Map<String, String> sessionContext,
                                       @Nonnull final ContentSessionType sessionType,
                                       final boolean hasPlaybackBeenInvoked) {
        // The null check on videoSpec sits inside the first argument because no statement may come
        // before this(...). Arguments are evaluated left to right, so a null spec fails here
        // before any of its other fields are read. The content type is converted to a
        // VideoMaterialType and the renderer scheme string is parsed.
        this(
                Preconditions.checkNotNull(videoSpec, "videoSpecification").mTitleId,
                VideoMaterialTypeUtils.fromPlayersContentType(videoSpec.mContentType),
                videoSpec.mPrimaryAudioTrackId,
                videoSpec.mPlaybackToken,
                consumptionType,
                videoSpec.mPlaybackEnvelope,
                Preconditions.checkNotNull(sessionContext, "sessionContext"),
                Preconditions.checkNotNull(sessionType, "contentSessionType"),
                hasPlaybackBeenInvoked,
                videoSpec.mShowAds,
                videoSpec.mEPrivacyConsent,
                RendererSchemeType.fromSchemeString(videoSpec.mRendererSchemeTypeString).orNull());
    }

    /**
     * titleId, videoMaterialType, consumptionType, sessionContext, sessionType and ePrivacyConsent
     * must be non-null, or a NullPointerException carrying the parameter name is thrown.
     * audioTrackId, playbackToken, playbackEnvelope and rendererSchemeType may be null.
     */
    public PlayerResourcesCacheRequest(@Nonnull final String titleId,
            @Nonnull final VideoMaterialType videoMaterialType,
            final String audioTrackId,
            final String playbackToken,
            @Nonnull final ConsumptionType consumptionType,
            final PlaybackEnvelope playbackEnvelope,
            @Nonnull final Map<String, String> sessionContext,
            @Nonnull final ContentSessionType sessionType,
            final boolean hasPlaybackBeenInvoked,
            final boolean showAds,
            @Nonnull final EPrivacyConsentData ePrivacyConsent,
            final RendererSchemeType rendererSchemeType) {
        Preconditions.checkNotNull(titleId, "titleId");
        this.mTitleId = titleId;
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        this.mVideoMaterialType = videoMaterialType;
        this.mAudioTrackId = audioTrackId;
        this.mPlaybackToken = playbackToken;
        this.mPlaybackEnvelope = playbackEnvelope;
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        this.mConsumptionType = consumptionType;
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        this.mSessionContext = sessionContext;
        Preconditions.checkNotNull(sessionType, "contentSessionType");
        this.mContentSessionType = sessionType;
        this.mHasPlaybackBeenInvoked = hasPlaybackBeenInvoked;
        this.mShowAds = showAds;
        Preconditions.checkNotNull(ePrivacyConsent, "ePrivacyConsent");
        this.mEPrivacyConsent = ePrivacyConsent;
        this.mRendererSchemeType = rendererSchemeType;
    }

    /**
     * Compares fields in a fixed order and returns on the first mismatch. mTitleId and
     * mSessionContext cannot be null after construction, so equals is called on them directly. The
     * nullable fields go through Objects.equals. The two enum-typed fields are compared by
     * reference with !=.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof PlayerResourcesCacheRequest)) {
            return false;
        }

        final PlayerResourcesCacheRequest other = (PlayerResourcesCacheRequest) object;

        if (!mTitleId.equals(other.mTitleId)) {
            return false;
        }

        if (mVideoMaterialType != other.mVideoMaterialType) {
            return false;
        }

        if (!mSessionContext.equals(other.mSessionContext)) {
            return false;
        }

        if (!Objects.equals(mPlaybackToken, other.mPlaybackToken)) {
            return false;
        }

        if (!Objects.equals(mPlaybackEnvelope, other.mPlaybackEnvelope)) {
            return false;
        }

        if (!Objects.equals(mConsumptionType, other.mConsumptionType)) {
            return false;
        }

        if (mRendererSchemeType != other.mRendererSchemeType) {
            return false;
        }

        if (!Objects.equals(mAudioTrackId, other.mAudioTrackId))  {
            return false;
        }

        return true;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal requests always hash alike.
     * Arrays.hashCode counts a null element, such as a missing audio track id, as 0 instead of
     * throwing.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mTitleId, mVideoMaterialType, mSessionContext,
                mPlaybackToken, mPlaybackEnvelope, mConsumptionType, mAudioTrackId,
                mRendererSchemeType
        });
    }

    /**
     * Shows the session type and the playback-invoked flag even though equality ignores them,
     * which helps tell apart requests that are equal as keys.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("titleId", mTitleId);
        toStringHelper.add("videoMaterialType", mVideoMaterialType);
        toStringHelper.add("playbackToken", mPlaybackToken);
        toStringHelper.add("playbackEnvelope", mPlaybackEnvelope);
        toStringHelper.add("sessionContext", mSessionContext);
        toStringHelper.add("contentSessionType", mContentSessionType);
        toStringHelper.add("hasPlaybackBeenInvoked", mHasPlaybackBeenInvoked);
        toStringHelper.add("audioTrackId", mAudioTrackId);
        toStringHelper.add("consumptionType", mConsumptionType);
        toStringHelper.add("rendererSchemeType", mRendererSchemeType);
        return toStringHelper.toString();
    }
}
