/*
 * Dagger factory for the VideoCacheManager binding: each get asks the provider for a
 * PrioritizingVideoCacheManager, passes it to the module method, and throws NullPointerException
 * on a null result.
 */
package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

/**
 * Implements the raw Factory type, so get returns Object and callers must cast.
 */
@SuppressWarnings({"rawtypes", "unchecked", "cast"})
public final class ContentCachingModule_Dagger_ProvideCacheManagerFactory implements Factory {
    public final ContentCachingModule_Dagger module;

    public final Provider<PrioritizingVideoCacheManager> managerProvider;

    public ContentCachingModule_Dagger_ProvideCacheManagerFactory(
            final ContentCachingModule_Dagger module, final Provider<PrioritizingVideoCacheManager> managerProvider) {

        this.module = module;
        this.managerProvider = managerProvider;
    }

    @Override
    public Object get() {
        return Objects.requireNonNull(
                module.provideCacheManager(managerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
