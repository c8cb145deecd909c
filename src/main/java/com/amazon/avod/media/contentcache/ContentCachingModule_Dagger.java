/*
 * Dagger module that answers requests for VideoCacheManager by returning the injected
 * PrioritizingVideoCacheManager unchanged.
 */
package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;

import dagger.Module;
import dagger.Provides;

@Module
public class ContentCachingModule_Dagger {

    @Provides
    public VideoCacheManager provideCacheManager(final PrioritizingVideoCacheManager videoCacheManager) {
        return videoCacheManager;
    }
}
