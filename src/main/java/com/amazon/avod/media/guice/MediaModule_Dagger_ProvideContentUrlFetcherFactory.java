/*
 * Dagger factory that binds ContentUrlFetcher to the AVODContentUrlFetcher from its provider: get
 * fetches that instance and the module returns the same object under the interface type.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.media.service.AVODContentUrlFetcher;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideContentUrlFetcherFactory implements Factory {
    public final MediaModule_Dagger module;
    public final Provider<AVODContentUrlFetcher> contentUrlFetcherProvider;

    public MediaModule_Dagger_ProvideContentUrlFetcherFactory(MediaModule_Dagger module, Provider<AVODContentUrlFetcher> contentUrlFetcherProvider) {
        this.module = module;
        this.contentUrlFetcherProvider = contentUrlFetcherProvider;
    }

    @Override
    public Object get() {
        ContentUrlFetcher fetcher = this.module.provideContentUrlFetcher(this.contentUrlFetcherProvider.get());
        // A null fetcher triggers a NullPointerException with this message instead of reaching the
        // caller.
        Objects.requireNonNull(fetcher, "Cannot return null from a non-@Nullable @Provides method");
        return fetcher;
    }
}
