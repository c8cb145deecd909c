/*
 * Dagger factory that builds a new StartUpStore on every get() call. Each call takes a fresh
 * MetricsLogger from the injected provider, and the factory caches neither.
 */
package com.amazon.imdb.tv.mobile.app.rn.startup;

import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StartUpStore_Factory implements Factory {
    public final Provider<MetricsLogger> metricsLoggerProvider;

    public StartUpStore_Factory(Provider<MetricsLogger> metricsLoggerProvider) {
        this.metricsLoggerProvider = metricsLoggerProvider;
    }

    @Override  // dagger.internal.Factory
    public Object get() {
        MetricsLogger metricsLogger = this.metricsLoggerProvider.get();
        return new StartUpStore(metricsLogger);
    }
}
