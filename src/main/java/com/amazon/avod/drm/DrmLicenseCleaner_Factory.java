/*
 * Dependency-injection factory that builds a new DrmLicenseCleaner on every get() call from three
 * providers.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.playready.PlayReadyLicensingService;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class DrmLicenseCleaner_Factory implements Factory {
    public final Provider<BaseDrmSystem> drmSystemProvider;
    public final Provider<PlayReadyLicensingService> licensingServiceProvider;
    public final Provider<ExecutorService> executorProvider;

    public DrmLicenseCleaner_Factory(Provider<BaseDrmSystem> drmSystemProvider, Provider<PlayReadyLicensingService> licensingServiceProvider, Provider<ExecutorService> executorProvider) {
        this.drmSystemProvider = drmSystemProvider;
        this.licensingServiceProvider = licensingServiceProvider;
        this.executorProvider = executorProvider;
    }

    /**
     * Pulls each dependency from its provider at call time; whether instances are shared depends
     * on those providers.
     */
    @Override
    public Object get() {
        return new DrmLicenseCleaner(this.drmSystemProvider.get(), this.licensingServiceProvider.get(), this.executorProvider.get());
    }
}
