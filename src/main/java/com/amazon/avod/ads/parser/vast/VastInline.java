package com.amazon.avod.ads.parser.vast;

import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This element represents the InLine advertisement which includes an Ad and its associated media:
 * math, video, audio files, wrappers, etc.
 */
public class VastInline implements VastAdData {
    @Nonnull
    public final VastAdSystem mAdSystem;
    @Nonnull
    public final List<URI> mErrors;
    @Nonnull
    public final List<VastExtension> mExtensions;
    @Nonnull
    public final List<VastImpression> mImpressions;
    @Nonnull
    public final List<VastInlineCreative> mCreatives;

    // TODO: No root classes decided for these things yet
    public final List<URI> mSurvey;

    /**
     *
     * @param adSystem
     * @param adTitle -- Not used (deprecated in 3.0), but "required"
     * @param impressions
     * @param creatives -- TODO: need to decide if we want the root creative type, maybe VastCreative, or if we have to differentiate wrapper/inline
     * @param adId IMPLIED -- Not sure what implied means yet
     * @param adDescription DEPRECATED -- Remove when everything else is done and ads are more stable
     * @param pricing DEPRECATED -- Remove when everything else is done and ads are more stable
     * @param survey
     * @param errors
     * @param extensions
     */
    public VastInline(
            // REQUIRED
            @Nonnull final VastAdSystem adSystem,
            // REQUIRED
            @Nonnull final String adTitle,
            // REQUIRED, URI
            @Nonnull final List<VastImpression> impressions,
            // REQUIRED, Multiple
            @Nonnull final List<VastInlineCreative> creatives,
            // IMPLIED
            @Nullable final String adId,
            // NOT USED, DEPRECATED
            @Nullable final String adDescription,
            // OPTIONAL, DEPRECATED
            @Nullable final VastPricing pricing,
            // OPTIONAL, URI
            @Nonnull final List<URI> survey,
            // OPTIONAL, URI
            @Nonnull final List<URI> errors,
            // OPTIONAL
            @Nonnull final List<VastExtension> extensions) {
        // Only adSystem, adTitle, impressions and creatives are checked, and a null one throws
        // NullPointerException. adTitle is checked but not kept, and survey, errors and extensions
        // are stored as given.
        checkNotNull(adSystem, "adSystem");
        mAdSystem = adSystem;
        checkNotNull(adTitle, "adTitle");
        checkNotNull(impressions, "impressions");
        mImpressions = impressions;
        checkNotNull(creatives, "creatives");
        mCreatives = creatives;
        mSurvey = survey;
        mErrors = errors;
        mExtensions = extensions;
    }

    @Override
    @Nonnull
    public VastAdSystem getAdSystem() {
        return mAdSystem;
    }

    @Override
    @Nonnull
    public List<URI> getErrors() {
        // Returns the stored list itself, so callers share it with this object.
        return mErrors;
    }

    @Override
    @Nonnull
    public List<VastExtension> getExtensions() {
        return mExtensions;
    }

    @Override
    @Nonnull
    public List<URI> getImpressions() {
        // Builds a new list on each call, sized to match, so changing it leaves mImpressions
        // untouched. Order follows mImpressions: two impressions give two URIs in the same order.
        List<URI> impressionUrls = Lists.newArrayListWithCapacity(mImpressions.size());
        for (VastImpression impression : mImpressions) {
            impressionUrls.add(impression.mUri);
        }
        return impressionUrls;
    }
}
