/*
 * Supplies BlockingDownloadAdapter objects from the module's no-argument
 * provideBlockingDownloadAdapter, calling it anew on every get and holding no Providers of its
 * own.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideBlockingDownloadAdapterFactory implements Factory<BlockingDownloadAdapter> {
    private final SonarModule_Dagger module;

    public SonarModule_Dagger_ProvideBlockingDownloadAdapterFactory(SonarModule_Dagger module) {
        this.module = module;
    }

    public static Factory<BlockingDownloadAdapter> create(SonarModule_Dagger module) {
        return new SonarModule_Dagger_ProvideBlockingDownloadAdapterFactory(module);
    }

    @Override // javax.inject.Provider
    public BlockingDownloadAdapter get() {
        // Objects.requireNonNull turns a null adapter into a NullPointerException with the quoted
        // message, so a consumer of this Provider never receives null.
        return Objects.requireNonNull(this.module.provideBlockingDownloadAdapter(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
