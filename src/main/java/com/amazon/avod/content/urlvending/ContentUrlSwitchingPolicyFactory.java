/*
 * Builds SmoothStreamingContentUrlSwitchingPolicy instances that share every CdnSwitchConfig limit
 * except tries per resource. That limit differs between the manifest policy and the fragment
 * policy.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException.ContentError;
import com.google.common.collect.ImmutableMap;

/**
 * Creates the {@link ContentUrlSwitchingPolicy} used while downloading a manifest or fragments,
 * with the limits of {@link CdnSwitchConfig}.
 */
public class ContentUrlSwitchingPolicyFactory {
    /**
     * Bound to the shared CdnSwitchConfig.INSTANCE when the factory is created.
     */
    public final CdnSwitchConfig mCdnSwitchConfig = CdnSwitchConfig.INSTANCE;

    public ContentUrlSwitchingPolicy newContentUrlSwitchingPolicyForManifest() {
        return newPolicy(mCdnSwitchConfig.getMaxNumberTriesPerManifest());
    }

    public ContentUrlSwitchingPolicy newContentUrlSwitchingPolicyForFragment() {
        return newPolicy(mCdnSwitchConfig.getMaxNumberTriesPerFragment());
    }

    private ContentUrlSwitchingPolicy newPolicy(final int maxTriesPerResource) {
        // Only CDN_ERROR and NETWORK_ERROR get per-error try limits; other ContentError values
        // have no entry in this map.
        final ImmutableMap<ContentError, Integer> maxTriesPerError = ImmutableMap.of(
                ContentError.CDN_ERROR, mCdnSwitchConfig.getMaxNumberTriesForCdnError(),
                ContentError.NETWORK_ERROR, mCdnSwitchConfig.getMaxNumberTriesForNetworkError());
        // A new policy is built on every call, and the factory never caches one.
        return new SmoothStreamingContentUrlSwitchingPolicy(maxTriesPerResource, maxTriesPerError,
                mCdnSwitchConfig.getWindowToRememberErrors(), mCdnSwitchConfig.getMaxNumberOfCDNSwitchesPerWindow(),
                mCdnSwitchConfig.getWindowToRememberCDNSwitches());
    }
}
