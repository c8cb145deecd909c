/*
 * Dagger factory that exposes the license cleaner as a MediaComponent. Each get() takes a
 * DrmLicenseCleaner from its provider and hands it to the module's provideLicenseCleaner. A null
 * result is rejected with a NullPointerException rather than returned.
 */
package com.amazon.avod.drm;

import com.amazon.avod.media.framework.MediaComponent;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class DrmModule_Dagger_ProvideLicenseCleanerFactory implements Factory<MediaComponent> {
    public final Provider<DrmLicenseCleaner> cleanerProvider;
    public final DrmModule_Dagger module;

    public DrmModule_Dagger_ProvideLicenseCleanerFactory(final DrmModule_Dagger module, final Provider<DrmLicenseCleaner> cleanerProvider) {
        this.module = module;
        this.cleanerProvider = cleanerProvider;
    }

    public MediaComponent get() {
        return (MediaComponent) Objects.requireNonNull(this.module.provideLicenseCleaner(this.cleanerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
