/*
 * Dagger factory for the BaseDrmSystem binding. Each get() takes a DrmSystemImpl from its provider
 * and passes it to the module's provideBaseDrmSystem. If the module returns null, get() throws a
 * NullPointerException.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.playready.DrmSystemImpl;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class DrmModule_Dagger_ProvideBaseDrmSystemFactory implements Factory<BaseDrmSystem> {
    public final DrmModule_Dagger module;
    public final Provider<DrmSystemImpl> systemProvider;

    public DrmModule_Dagger_ProvideBaseDrmSystemFactory(final DrmModule_Dagger module, final Provider<DrmSystemImpl> systemProvider) {
        this.module = module;
        this.systemProvider = systemProvider;
    }

    public BaseDrmSystem get() {
        return (BaseDrmSystem) Objects.requireNonNull(this.module.provideBaseDrmSystem(this.systemProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
