package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The element VastWrapper documentation
 */
public class VastWrapper implements VastAdData {
    // REQUIRED
    @Nonnull
    public final VastAdSystem mAdSystem;
    // REQUIRED, URI
    @Nonnull
    public final URI mVASTAdTagURI;
    // OPTIONAL, URI
    @Nonnull
    public final List<URI> mErrors;
    // REQUIRED, URI
    @Nonnull
    public final List<URI> mImpressions;
    // OPTIONAL, Multiple
    @Nonnull
    public final List<VastWrapperCreative> mCreatives;
    // OPTIONAL
    @Nonnull
    public final List<VastExtension> mExtensions;

    /**
     *
     * @param adSystem
     * @param vastAdTagURI
     * @param errors
     * @param impressions
     * @param creatives
     * @param extensions
     */
    public VastWrapper(
            // REQUIRED
            @Nonnull final VastAdSystem adSystem,
            // REQUIRED, URI
            @Nonnull final URI vastAdTagURI,
            // OPTIONAL, URI
            @Nullable final List<URI> errors,
            // REQUIRED, URI
            @Nonnull final List<URI> impressions,
            // OPTION, Multiple
            @Nullable final List<VastWrapperCreative> creatives,
            // OPTIONAL
            @Nullable final List<VastExtension> extensions) {
        // Only adSystem, vastAdTagURI and impressions are checked, and each null throws
        // NullPointerException naming the argument. errors, creatives and extensions are stored as
        // given, so they hold null when null is passed.
        checkNotNull(adSystem, "adSystem");
        mAdSystem = adSystem;
        // TODO: Need to do more validation on this VastAdTagURI, internally this class only checked
        //          for the node value not existing, this could be empty string or something completely wrong
        checkNotNull(vastAdTagURI, "VASTAdTagURI");
        mVASTAdTagURI = vastAdTagURI;
        mErrors = errors;
        checkNotNull(impressions, "impressions");
        mImpressions = impressions;
        mCreatives = creatives;
        mExtensions = extensions;
    }

    @Override
    @Nonnull
    public VastAdSystem getAdSystem() {
        return mAdSystem;
    }

    // TODO: Fix collection immutability
    @Override
    @Nonnull
    public List<URI> getErrors() {
        // Returns the stored list, which is null when null was passed in.
        return mErrors;
    }

    // TODO: Fix collection immutability
    @Override
    @Nonnull
    public List<VastExtension> getExtensions() {
        return mExtensions;
    }

    /**
     * Returns the stored URI list directly, so callers share it. VastInline instead builds a new
     * list on each call.
     */
    @Override
    @Nonnull
    public List<URI> getImpressions() {
        // TODO: Deep copy on this stuff ...and all other collections returned by a getter method
        return mImpressions;
    }
}
