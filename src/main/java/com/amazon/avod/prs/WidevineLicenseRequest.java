/*
 * Holds the title id, response listener, session context and resource parameters for a Widevine
 * license request, exposed through the PrsV2DrmLicenseRequest getters.
 * GetWidevineLicensePlayerRequest reads the title id, params and session context from it to build
 * its query, JSON body and authentication.
 */
package com.amazon.avod.prs;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Contains all parameters required to make a PRS V2 Widevine license request.
 * Provides {@link ResourceParams} required for use in a PRS V2 Widevine license request.
 */
public class WidevineLicenseRequest implements PrsV2DrmLicenseRequest {
    public final String mTitleId;
    public final PlaybackResourcesResponseListener mResponseListener;
    public final Map<String, String> mSessionContext;
    public final ResourceParams mParams;

    /**
     * Only the builder is checked; a null title id or params reaches the request builder
     * unchanged.
     */
    private WidevineLicenseRequest(final Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        // Shares the builder's map and params references, so the caller's later changes are
        // visible here.
        mParams = builder.mParams;
        mSessionContext = builder.mSessionContext;
        mResponseListener = builder.mResponseListener;
        mTitleId = builder.mTitleId;
    }

    @Override
    public ResourceParams getParams() {
        return mParams;
    }

    @Override
    public PlaybackResourcesResponseListener getResponseListener() {
        return mResponseListener;
    }

    @Override
    public Map<String, String> getSessionContext() {
        return mSessionContext;
    }

    @Override
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * Public fields are assigned directly; each build() copies their current values, so one
     * builder can make several requests.
     */
    public static class Builder {
        public String mTitleId;
        public PlaybackResourcesResponseListener mResponseListener;
        public Map<String, String> mSessionContext;
        public ResourceParams mParams;

        public WidevineLicenseRequest build() {
            return new WidevineLicenseRequest(this);
        }
    }
}
