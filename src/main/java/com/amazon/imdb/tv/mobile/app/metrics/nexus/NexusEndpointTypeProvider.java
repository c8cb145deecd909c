package com.amazon.imdb.tv.mobile.app.metrics.nexus;

import androidx.annotation.NonNull;

import com.amazon.client.metrics.nexus.EndpointTypeProvider;

/**
 * Implements the Android NEXUS EndpointTypeProvider. NEXUS uses this to determine which set of
 * data endpoints to use.
 */
public final class NexusEndpointTypeProvider implements EndpointTypeProvider
{
    /**
     * Gets the set of endpoints to use, which is always the production set.
     *
     * @return The EndpointType set to use for the build.
     */
    @NonNull
    @Override
    public EndpointTypeProvider.EndpointType getEndpointType()
    {
        // Returned unconditionally, so every build, including debug or test ones, uses the
        // production endpoints.
        return EndpointTypeProvider.EndpointType.PROD;
    }
}
