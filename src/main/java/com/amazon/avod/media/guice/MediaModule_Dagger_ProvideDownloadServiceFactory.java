/*
 * Dagger factory with no provider inputs: each get asks the module for the download service, which
 * is the single PrioritizingDownloadService.SingletonHolder.INSTANCE, and throws
 * NullPointerException if that is null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.downloadservice.DownloadService;

import dagger.internal.Factory;

import java.util.Objects;

public final class MediaModule_Dagger_ProvideDownloadServiceFactory implements Factory {
    public final MediaModule_Dagger module;

    public MediaModule_Dagger_ProvideDownloadServiceFactory(MediaModule_Dagger module) {
        this.module = module;
    }

    @Override
    public Object get() {
        DownloadService service = this.module.provideDownloadService();
        Objects.requireNonNull(service, "Cannot return null from a non-@Nullable @Provides method");
        return service;
    }
}
