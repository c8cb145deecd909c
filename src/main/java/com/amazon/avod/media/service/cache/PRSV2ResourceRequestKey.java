/*
 * Carries the inputs of one PRS request so they can serve as a cache key. The constructor rejects
 * null arguments and requires a video specification for PLAYER requests. equals and hashCode use
 * the same ten fields and leave out the playback experiences, so two keys that differ only in
 * experiences count as the same entry. PrsVersion and RequestType label requests;
 * PlayerResourcesCache uses them to build its REX report text.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackExperience;
import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Class that represents the key of an PRS request.
 * Attributes should match the PRS request input
 */
public class PRSV2ResourceRequestKey {
    public final String mTitleId;
    public final VideoMaterialType mVideoMaterialType;
    public final ConsumptionType mConsumptionType;
    /**
     * Compared by content in equals, so two separately built maps with the same entries give equal
     * keys.
     */
    public final Map<String, String> mSessionContext;
    /**
     * mForValidation = true means that the response is not expected to be reused for playback. The response is only used to validate
     * playback will be allowed.
     */
    public final boolean mForValidation;
    public final PlaybackEnvelope mPlaybackEnvelope;
    public final XRayPlaybackMode mXRayPlaybackMode;
    public final EPrivacyConsentData mEPrivacyConsent;
    public final RequestType mRequestType;
    public final VideoSpecification mVideoSpecification;
    /**
     * Not part of equals or hashCode; it is read only by isRapidRecapRequested and toString.
     */
    public final List<PlaybackExperience> mPlaybackExperiences;

    public PRSV2ResourceRequestKey(
            @Nonnull final String titleId,
            @Nonnull final VideoMaterialType videoMaterialType,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final Map<String, String> sessionContext,
            final boolean forValidation,
            @Nonnull final PlaybackEnvelope playbackEnvelope,
            @Nonnull final XRayPlaybackMode xRayPlaybackMode,
            @Nonnull final EPrivacyConsentData ePrivacyConsent,
            @Nonnull final RequestType requestType,
            @Nullable final VideoSpecification videoSpecification,
            @Nonnull final List<PlaybackExperience> playbackExperiences) {

        mTitleId = checkNotNull(titleId, "titleId");
        mVideoMaterialType = checkNotNull(videoMaterialType, "videoMaterialType");
        mConsumptionType = checkNotNull(consumptionType, "consumptionType");
        mSessionContext = checkNotNull(sessionContext, "sessionContext");
        mForValidation = checkNotNull(forValidation, "forValidation");
        mPlaybackEnvelope = checkNotNull(playbackEnvelope, "playbackEnvelope");
        mXRayPlaybackMode = checkNotNull(xRayPlaybackMode, "xRayPlaybackMode");
        mEPrivacyConsent = checkNotNull(ePrivacyConsent, "ePrivacyConsent");
        mRequestType = checkNotNull(requestType, "requestType");
        // Throws IllegalStateException when a PLAYER request has no video specification. A CLIENT
        // request may pass null, so this is the only field that can be null.
        checkState(requestType != RequestType.PLAYER || videoSpecification != null,
                "must provide videoSpec for PLAYER requests");
        mVideoSpecification = videoSpecification;
        mPlaybackExperiences = checkNotNull(playbackExperiences, "playbackExperiences");
    }

    /**
     * True when the list holds RapidRecap at least once; an empty list gives false.
     */
    public boolean isRapidRecapRequested() {
        return mPlaybackExperiences.contains(PlaybackExperience.RapidRecap);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal keys get equal hashes. The boolean
        // is boxed for the array, and a null video specification hashes as 0.
        return Arrays.hashCode(new Object[] {mTitleId,
                mVideoMaterialType,
                mConsumptionType,
                mSessionContext,
                mForValidation,
                mPlaybackEnvelope, mXRayPlaybackMode, mEPrivacyConsent, mRequestType, mVideoSpecification});
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PRSV2ResourceRequestKey)) {
            return false;
        }
        final PRSV2ResourceRequestKey req = (PRSV2ResourceRequestKey) obj;
        // Enum fields are compared by identity. Only the video specification goes through
        // Objects.equals because it is the only field that may be null; the constructor has
        // already checked the others for null.
        return mTitleId.equals(req.mTitleId)
                && mVideoMaterialType == req.mVideoMaterialType
                && mConsumptionType == req.mConsumptionType
                && mForValidation == req.mForValidation
                && mPlaybackEnvelope.equals(req.mPlaybackEnvelope)
                && mXRayPlaybackMode == req.mXRayPlaybackMode
                && mEPrivacyConsent.equals(req.mEPrivacyConsent)
                && mRequestType == req.mRequestType
                && Objects.equals(mVideoSpecification, req.mVideoSpecification)
                && mSessionContext.equals(req.mSessionContext);
    }

    /**
     * Defines whether the entry can be used for validation
     * <p>
     * Items that are only fetched for validation purposes do not have a job type, so zip up all of the inputs, types and resources
     * in order to later determine how a material resources object that came from the cache should be used.
     */
    public boolean isForValidation() {
        return mForValidation;
    }

    public String getTitleId() {
        return mTitleId;
    }

    public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    public ConsumptionType getConsumptionType() {
        return mConsumptionType;
    }

    public Map<String, String> getSessionContext() {
        return mSessionContext;
    }

    public PlaybackEnvelope getPlaybackEnvelope() {
        return mPlaybackEnvelope;
    }

    @Override
    public String toString() {
        // The playback envelope and video specification are left out of the string, but they still
        // take part in equality.
        final MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("titleId", mTitleId);
        toString.add("videoMaterialType", mVideoMaterialType);
        toString.add("consumptionType", mConsumptionType);
        toString.add("sessionContext", mSessionContext);
        toString.add("isForValidation", mForValidation);
        toString.add("xRayPlaybackMode", mXRayPlaybackMode);
        toString.add("ePrivacyConsent", mEPrivacyConsent);
        toString.add("requestType", mRequestType);
        toString.add("playbackExperiences", mPlaybackExperiences);

        return toString.toString();
    }

    /**
     * PLAYER requests must carry a video specification, as the constructor checks; CLIENT requests
     * need not.
     */
    public enum RequestType {
        CLIENT,
        PLAYER,
        ;
    }

    /**
     * Used as a label: for example, PlayerResourcesCache reports the text "PRSv1 PLAYER" for its
     * network fetches.
     */
    public enum PrsVersion {
        PRSv1,
        PRSv2,
        ;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    /**
     * Returns null for CLIENT keys built without a specification.
     */
    public VideoSpecification getVideoSpecification() {
        return mVideoSpecification;
    }
}
