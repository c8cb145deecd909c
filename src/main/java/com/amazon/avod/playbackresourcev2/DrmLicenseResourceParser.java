/*
 * Turns a streamed DRM license response into a PlaybackResourcesV2Wrapper for one title id. It
 * parses the body with DrmLicenseResourcesResponse.Parser and copies whichever of
 * PlayReadyLicenseV2 or WidevineLicenseV2 is present onto a PlaybackResourcesV2 builder. Any
 * response error is filed under a single resource key.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Objects;

public class DrmLicenseResourceParser implements JacksonJsonStreamParser
{
    public final String mTitleId;
    public final DrmLicenseResourcesResponse.Parser mDrmLicenseResourcesResponseParser;

    public DrmLicenseResourceParser(@Nonnull final String titleId)
    {
        // The inner response parser uses the shared object mapper.
        final DrmLicenseResourcesResponse.Parser drmLicenseResourcesResponseParser = new DrmLicenseResourcesResponse.Parser(JacksonCache.OBJECT_MAPPER);
        this.mTitleId = Objects.requireNonNull(titleId);
        this.mDrmLicenseResourcesResponseParser = Preconditions.checkNotNull(drmLicenseResourcesResponseParser, "drmLicenseResourcesResponseParser");
    }

    @Override
    public Object parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
    {
        final DrmLicenseResourcesResponse response = mDrmLicenseResourcesResponseParser.parse(parser);

        final PlaybackResourcesV2.Builder builder = new PlaybackResourcesV2.Builder();
        builder.mTitleId = Objects.requireNonNull(mTitleId);
    
        // Optional.transform is used for its side effect: an absent license skips the setter and
        // leaves that builder field untouched.
        response.mPlayReadyLicense.transform(builder::setPlayReadyLicense);
        response.mWidevineLicense.transform(builder::setWidevineLicense);

        final ImmutableMap.Builder<ResourceV2, Prsv2Error> errorsBuilder = ImmutableMap.builder();
    
        final Optional<Prsv2Error> error = response.mError;
        if (error.isPresent())
        {
            // There is one error slot, keyed by which license arrived: a present mPlayReadyLicense
            // gives PlayReadyLicense, otherwise Widevine2License, including when neither license
            // was returned.
            errorsBuilder.put(response.mPlayReadyLicense.isPresent() ? ResourceV2.PlayReadyLicense : ResourceV2.Widevine2License, error.get());
        }
        // Without an error the map is empty rather than null.
        final ImmutableMap<ResourceV2, Prsv2Error> errors = errorsBuilder.build();
        builder.mErrorsByResource = Objects.requireNonNull(errors);

        return new PlaybackResourcesV2Wrapper(builder.build());
    }
}
