/*
 * Holds the results of one playback resource response as required, non-null values: optional
 * resources such as license, URL, subtitle and rendition data, per-resource errors, and an
 * entitlement flag. The constructor null-checks every reference argument and stores most of them
 * in public final fields, so callers can read those fields directly. The four interface getters
 * return some of the same fields, and the live lookback getter derives its value from the title
 * rendition.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.PlayReadyLicense;
import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseResource;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.xray.XRayFragmentBase;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import java.util.concurrent.TimeUnit;

/**
 * Immutable container for playback resource entries.
 */
public class PlaybackResources implements PlaybackResourcesInterface {
    /**
     * Fields are public final and use Guava Optional or immutable collection types; an absent
     * value is Optional.absent(), never null, because the constructor rejects null.
     */
    public final Optional<EntitlementType> mEntitlementType;
    public final Optional<PRSException> mError;
    public final ImmutableList<Subtitle> mSubtitles;
    public final ImmutableList<Subtitle> mForcedNarratives;
    public final ImmutableMultimap<String, String> mTrickplayUrls;
    public final boolean mIsEntitled;
    public final Optional<GetPresetsOutput> mSubtitlePresets;
    public final Optional<CuepointPlaylist> mCuepointPlaylist;
    public final Optional<AudioVideoUrls> mAudioVideoUrls;
    public final Optional<PlayReadyLicense> mPlayReadyLicense;
    public final Optional<WidevineLicenseResource> mWidevineLicenseResource;
    public final Optional<SyeUrlResponse> mGetSyeUrlResponse;
    /**
     * Errors keyed by the resource they belong to, held separately from the single overall error
     * in mError.
     */
    public final ImmutableMap<Resource, PRSException> mErrorsByResource;
    public final Optional<ResponseTitleRendition> mResponseTitleRendition;

    /**
     * Takes every resource as an Optional or an immutable collection so that a partial response
     * can be represented; arguments are checked in order and the first null stops construction.
     */
    public PlaybackResources(
            final Optional<EntitlementType> entitlementType,
            final Optional<PRSException> error,
            final ImmutableList<Subtitle> subtitles,
            final ImmutableList<Subtitle> forcedNarratives,
            final ImmutableMultimap<String, String> trickplayUrls,
            final boolean isEntitled,
            final Optional<GetPresetsOutput> subtitlePresets,
            final Optional<CuepointPlaylist> cuepointPlaylist,
            final Optional<AudioVideoUrls> audioVideoUrls,
            final Optional<PlayReadyLicense> playReadyLicense,
            final Optional<WidevineLicenseResource> widevineLicenseResource,
            final Optional<SyeUrlResponse> getSyeUrlResponse,
            final Optional<PlaybackSettings> settings,
            final ImmutableMap<Resource, PRSException> errorsByResource,
            final Optional<ResponseTitleRendition> responseTitleRendition,
            final Optional<XRayFragmentBase> xRayMetadata)
    {
        // Each checkNotNull throws NullPointerException carrying the argument's name, so a missing
        // value must be passed as Optional.absent() rather than null; isEntitled is a primitive
        // and needs no check.
        mEntitlementType = Preconditions.checkNotNull(entitlementType, "entitlementType");
        mError = Preconditions.checkNotNull(error, "error");
        mSubtitles = Preconditions.checkNotNull(subtitles, "subtitles");
        mForcedNarratives = Preconditions.checkNotNull(forcedNarratives, "forcedNarratives");
        mTrickplayUrls = Preconditions.checkNotNull(trickplayUrls, "trickplayUrls");
        mIsEntitled = isEntitled;
        mSubtitlePresets = Preconditions.checkNotNull(subtitlePresets, "subtitlePresets");
        mCuepointPlaylist = Preconditions.checkNotNull(cuepointPlaylist, "cuepointPlaylist");
        mAudioVideoUrls = Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        mPlayReadyLicense = Preconditions.checkNotNull(playReadyLicense, "playReadyLicense");
        mWidevineLicenseResource = Preconditions
                .checkNotNull(widevineLicenseResource, "widevineLicenseResource");
        mGetSyeUrlResponse = Preconditions.checkNotNull(getSyeUrlResponse, "syeUrls");
        Preconditions.checkNotNull(settings, "playbackSettings");
        mErrorsByResource = Preconditions.checkNotNull(errorsByResource, "errorsByResource");
        mResponseTitleRendition = Preconditions
                .checkNotNull(responseTitleRendition, "responseTitleRendition");
        Preconditions.checkNotNull(xRayMetadata, "xRayMetadata");
    }

    /**
     * Returns the stored Optional as is, so an absent value reaches the caller as absent.
     */
    @Override
    public Optional<AudioVideoUrls> getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    /**
     * Converts the rendition's lookback from seconds to milliseconds, so 90 seconds becomes new
     * LiveLookbackMetadata(90000); if the rendition or its liveLookbackSec is absent, it returns
     * the shared LOOKBACK_UNAVAILABLE value instead of null. The isPresent checks run first
     * because get() on an absent Optional throws IllegalStateException.
     */
    @Override
    public LiveLookbackMetadata getLiveLookbackMetadata() {
        return (mResponseTitleRendition.isPresent() &&
                mResponseTitleRendition.get().liveLookbackSec.isPresent()) ?
                new LiveLookbackMetadata(TimeUnit.SECONDS.toMillis(mResponseTitleRendition.get()
                        .liveLookbackSec.get().longValue())) : LiveLookbackMetadata.LOOKBACK_UNAVAILABLE;
    }

    @Override
    public Optional<ResponseTitleRendition> getResponseTitleRendition() {
        return mResponseTitleRendition;
    }

    /**
     * Returns the value passed to the constructor as getSyeUrlResponse.
     */
    @Override
    public Optional<SyeUrlResponse> getSyeUrls() {
        return mGetSyeUrlResponse;
    }
}
