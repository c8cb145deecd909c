/*
 * Builds a MetricsLogger for Dagger from two providers held in public fields. Each get call asks
 * both providers for their current values and passes them to a new MetricsLogger, so nothing is
 * cached here.
 */
package com.amazon.imdb.tv.mobile.app.metrics;

import com.amazon.imdb.tv.identity.IdentityManager;
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MetricsLogger_Factory implements Factory<MetricsLogger>
{
    public final Provider<ARTNativeMetricsManager> artNativeMetricsManagerProvider;
    public final Provider<IdentityManager> identityManagerProvider;

    public MetricsLogger_Factory(Provider<ARTNativeMetricsManager> artNativeMetricsManagerProvider,
            Provider<IdentityManager> identityManagerProvider)
    {
        this.artNativeMetricsManagerProvider = artNativeMetricsManagerProvider;
        this.identityManagerProvider = identityManagerProvider;
    }

    @Override
    public MetricsLogger get()
    {
        // The metrics manager is fetched before the identity manager, so providers that create on
        // demand build them in this order.
        final ARTNativeMetricsManager metricsManager = artNativeMetricsManagerProvider.get();
        final IdentityManager identityManager = identityManagerProvider.get();
        return new MetricsLogger(metricsManager, identityManager);
    }
}
