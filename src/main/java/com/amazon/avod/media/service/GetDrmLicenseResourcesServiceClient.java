package com.amazon.avod.media.service;

import com.amazon.avod.prs.GetDrmLicenseResources;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Retrieve drm license resources
 */
public class GetDrmLicenseResourcesServiceClient {
    public final GetDrmLicenseResources mGetDrmLicenseResources;

    /**
     * Create an instance of the service client
     */
    public GetDrmLicenseResourcesServiceClient(@Nonnull final GetDrmLicenseResources getDrmLicenses) {
        // Fails fast on null, so the field is never null once the object is built.
        mGetDrmLicenseResources = Preconditions.checkNotNull(getDrmLicenses, "getDrmLicenseResources");
    }
}
