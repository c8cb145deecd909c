/*
 * Routes every PresentationCache call to one of two LimitedInstancePresentationCache instances
 * chosen per VideoSpecification: specs that support concurrent playback go to the concurrent
 * cache, all others to the standard one. Both caches are built lazily by initialize(), which each
 * public cache method calls first, so the singleton needs no separate setup step. Cache sizes
 * depend on playback configuration and, when certain features are enabled, on the media system's
 * DRM and renderer capabilities. Reading those capabilities can block until the media system
 * finishes initializing.
 */
package com.amazon.avod.playbackclient.presentation;

import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playbackclient.config.HydraConfig;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PresentationCacheManager implements PresentationCache {
    /**
     * Stays null when concurrent playback is disabled, when no software DRM renderer scheme
     * exists, or when the configured maximum is not positive; concurrent specs are then rejected.
     */
    public LimitedInstancePresentationCache mConcurrentPresentationCache;
    /**
     * Guarded by mMutex; once it is true, neither cache is rebuilt.
     */
    public boolean mInitialized = false;
    public final Object mMutex = new Object();
    public final MediaSystem mMediaSystem = MediaSystem.Holder.sInstance;
    public final HydraConfig mHydraConfig = HydraConfig.SingletonHolder.INSTANCE;
    public LimitedInstancePresentationCache mStandardPresentationCache;

    // One slot, plus one for preinit with multi-session DRM, plus one for embedded playback
    public final int computeMaxCacheSize() {
        int cacheSize;
        PlaybackConfig playbackConfig = PlaybackConfig.SingletonHolder.INSTANCE;
        // Waits for media-system initialization only when continuous-play preinit is enabled.
        // Example: with preinit on, multi-session DRM supported and embedded playback on, the size
        // is 2 + 1 = 3; with everything off, it is 1.
        if (playbackConfig.mIsContinuousPlayPreinitEnabled.getValue().booleanValue()) {
            MediaSystem mediaSystem = this.mMediaSystem;
            mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
            cacheSize = mediaSystem.mBaseDrmSystem.get().isMultiSessionDrmSupported() ? 2 : 1;
        } else {
            cacheSize = 1;
        }
        if (playbackConfig.mIsEmbeddedPlaybackEnabled.getValue().booleanValue()) {
            return cacheSize + 1;
        }
        return cacheSize;
    }

    @Nonnull
    public final PresentationCache getPresentationCache(@Nonnull VideoSpecification videoSpecification) {
        if (videoSpecification.mIsConcurrentPlaybackSupported) {
            LimitedInstancePresentationCache limitedInstancePresentationCache = this.mConcurrentPresentationCache;
            // Fails with a NullPointerException carrying this message rather than falling back to
            // the standard cache.
            Preconditions.checkNotNull(limitedInstancePresentationCache, String.format("Video spec %s is intended for concurrent playback but concurrent presentation cache is null. Probably bad call pattern", videoSpecification));
            return limitedInstancePresentationCache;
        }
        // After initialize() this is never null.
        return this.mStandardPresentationCache;
    }

    public final void initialize() {
        // Concurrent first calls build the caches only once; the media-system waits happen while
        // the lock is held, so other callers wait too.
        synchronized (this.mMutex) {
            if (!this.mInitialized) {
                this.mStandardPresentationCache = new LimitedInstancePresentationCache(computeMaxCacheSize());
                int maxPlayers;
                // maxPlayers stays 0 unless concurrent playback is enabled and at least one
                // software DRM renderer scheme exists.
                if (this.mHydraConfig.mIsHydraPlaybackEnabled.getValue().booleanValue()) {
                    MediaSystem mediaSystem = this.mMediaSystem;
                    mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
                    // Concurrent playback needs a software DRM renderer scheme
                    if (!mediaSystem.mRendererSchemeController.getSoftwareDrmRendererSchemes().isEmpty()) {
                        maxPlayers = this.mHydraConfig.getMaxPlayers();
                    } else {
                        maxPlayers = 0;
                    }
                } else {
                    maxPlayers = 0;
                }
                if (maxPlayers > 0) {
                    this.mConcurrentPresentationCache = new LimitedInstancePresentationCache(maxPlayers);
                }
                // Set only after both caches are decided, so if sizing throws, the next call runs
                // initialization again.
                this.mInitialized = true;
            }
        }
    }

    @Override
    public void preparePresentationAsync(@Nonnull VideoSpecification videoSpecification, @Nonnull VideoOptions videoOptions, @Nullable File file, @Nonnull VideoPresentationEventListener videoPresentationEventListener) {
        initialize();
        getPresentationCache(videoSpecification).preparePresentationAsync(videoSpecification, videoOptions, file, videoPresentationEventListener);
    }

    @Nonnull
    @Override
    public CachedVideoPresentation getPresentation(@Nonnull VideoSpecification videoSpecification, @Nonnull VideoOptions videoOptions, @Nullable File file, @Nonnull VideoPresentationEventListener videoPresentationEventListener) throws PrepareFailedException {
        initialize();
        return getPresentationCache(videoSpecification).getPresentation(videoSpecification, videoOptions, file, videoPresentationEventListener);
    }

    @Override
    public void onPresentationPreparedOrErrored(@Nonnull VideoSpecification videoSpecification) {
        // Only this entry point checks the spec for null before initializing.
        Objects.requireNonNull(videoSpecification);
        initialize();
        getPresentationCache(videoSpecification).onPresentationPreparedOrErrored(videoSpecification);
    }

    @Override
    public void destroyPresentationAsync(@Nonnull VideoSpecification videoSpecification, boolean launchingNextEpisode) {
        initialize();
        getPresentationCache(videoSpecification).destroyPresentationAsync(videoSpecification, launchingNextEpisode);
    }

    /**
     * Private; the single instance comes from SingletonHolder.INSTANCE.
     */
    private PresentationCacheManager() {
    }

    public static class SingletonHolder {
        public static final PresentationCacheManager INSTANCE = new PresentationCacheManager();

        private SingletonHolder() {
        }
    }
}
