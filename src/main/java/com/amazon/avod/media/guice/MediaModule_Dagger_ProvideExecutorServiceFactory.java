/*
 * Dagger factory that takes the MediaSystemSharedContext from its provider on each get and returns
 * the ExecutorService that context exposes, so injected users share whatever executor the shared
 * context holds.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideExecutorServiceFactory implements Factory {
    public final MediaModule_Dagger module;
    public final Provider<MediaSystemSharedContext> contextProvider;

    public MediaModule_Dagger_ProvideExecutorServiceFactory(MediaModule_Dagger module, Provider<MediaSystemSharedContext> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        ExecutorService service = this.module.provideExecutorService(this.contextProvider.get());
        // Throws NullPointerException with this message if the shared context has no executor.
        Objects.requireNonNull(service, "Cannot return null from a non-@Nullable @Provides method");
        return service;
    }
}
