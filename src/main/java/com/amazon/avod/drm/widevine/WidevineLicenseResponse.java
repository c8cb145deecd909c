/*
 * Carries a Widevine license string and its HDCP resolution limit. Of the constructor's arguments,
 * only the license and hdcpLimit are stored, and toString returns the license string itself.
 */
package com.amazon.avod.drm.widevine;

import com.google.common.collect.ImmutableList;

/**
 * Holds a Widevine license and its HDCP enforcement resolution.
 */
public final class WidevineLicenseResponse {

    public final int mHdcpEnforcementResolutionPixels;
    public final String mWidevineLicense;

    public WidevineLicenseResponse(final String widevineLicense,
                                   final ImmutableList<String> keyUrls,
                                   final String keySystem,
                                   final int hdcpLimit,
                                   final String contentId) {
        mWidevineLicense = widevineLicense;
        mHdcpEnforcementResolutionPixels = hdcpLimit;
    }

    public int getHdcpEnforcementResolutionPixels() {
        return mHdcpEnforcementResolutionPixels;
    }

    @Override
    public String toString() {
        // Returns the raw license, so it is null when the object was built with a null license.
        return mWidevineLicense;
    }
}
