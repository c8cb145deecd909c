/*
 * Gathers the dependencies for content downloading and builds the DownloadTaskFactory from them.
 * The constructor creates a BitrateSelectorFactory from the caller's quality, session, heuristic,
 * network, store and device inputs plus three config singletons, null-checks every input and
 * derived object, then passes the selector factory with the executor, parser, content store,
 * buffer pool and config into a new DownloadTaskFactory. The event bus, file system, download
 * service and session configuration are kept as public fields next to that factory. Construction
 * is all the work; after it the object only exposes these final fields.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.smoothstream.quality.BitrateSelectorFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

/**
 * <p>
 * Holds the dependencies for content access and builds the {@link DownloadTaskFactory}
 * </p>
 *
 */
public class ContentAccessorFactory {
    /**
     * Event bus kept for callers and also handed to the DownloadTaskFactory.
     */
    public final ContentManagementEventBus mEventDispatcher;
    /**
     * Kept as a field only; it is not passed to either factory built here.
     */
    public final FileSystem mFileSystem;
    public final ContentSessionConfiguration mSessionConfiguration;
    public final DownloadService mDownloadService;
    public final DownloadTaskFactory mDownloadTaskFactory;
    
    /**
     * 
     * @param eventDispatcher EventDispatcher object
     * @param defaultConfiguration {@link DefaultQualityConfiguration} instance.
     * @param downloadService {@link DownloadService} instance.
     * @param executor {@link ExecutorService} instance
     * @param fileSystem File System
     * @param parser {@link Mp4FragmentParser} instance
     * @param contentStore {@link SmoothStreamingContentStore} instance.
     * @param networkHistoryManager {@link NetworkHistoryManager} instance.
     * @param deviceCapability {@link DeviceCapability} instance.
     * @param sessionConfiguration {@link ContentSessionConfiguration} instance
     * @param heuristicConfig {@link SmoothStreamingHeuristicConfig} instance
     * @param bufferPool {@link SurgingResourcePool}&lt {@link GrowableBuffer}&gt instance
     * @param heuristicsPlaybackConfig a heuristic playback config for short buffer heuristics
     */
    public ContentAccessorFactory(final ContentManagementEventBus eventDispatcher, 
            final DefaultQualityConfiguration defaultConfiguration,
            final DownloadService downloadService,
            final ExecutorService executor,
            final FileSystem fileSystem,
            final Mp4FragmentParser parser,
            final SmoothStreamingContentStore contentStore,
            final NetworkHistoryManager networkHistoryManager,
            final DeviceCapability deviceCapability,
            final ContentSessionConfiguration sessionConfiguration,
            final SmoothStreamingHeuristicConfig heuristicConfig,
            final SurgingResourcePool<GrowableBuffer> bufferPool,
            final HeuristicsPlaybackConfig heuristicsPlaybackConfig) {
        // Config singletons are read here rather than passed in, and feed both the bitrate
        // selector factory and the download task factory.
        final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        final MediaQualityConfig mediaQualityConfig = MediaQualityConfig.INSTANCE;
        final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig = LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE;
        // Built before the null checks below, from the caller's arguments and the singletons
        // above.
        final BitrateSelectorFactory bitrateSelectorFactory =
                new BitrateSelectorFactory(defaultConfiguration, sessionConfiguration, heuristicConfig,
                        smoothStreamingPlaybackConfig, networkHistoryManager, mediaQualityConfig,
                        contentStore, deviceCapability, heuristicsPlaybackConfig);

        // Guava's checkNotNull throws NullPointerException with the given name and returns the
        // value, so validation and assignment happen in one step.
        mEventDispatcher = Preconditions.checkNotNull(eventDispatcher, "eventBus");
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mSessionConfiguration = Preconditions.checkNotNull(sessionConfiguration, "sessionConfiguration");

        // These arguments are not stored, but are still checked so a missing dependency fails here
        // instead of later inside the task factory.
        Preconditions.checkNotNull(defaultConfiguration, "defaultConfiguration");
        Preconditions.checkNotNull(executor, "executor");
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(contentStore, "contentStore");
        Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        Preconditions.checkNotNull(deviceCapability, "deviceCapability");
        Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
        Preconditions.checkNotNull(bufferPool, "bufferPool");
        Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        Preconditions.checkNotNull(bitrateSelectorFactory, "bitrateSelectorFactory");
        // The stored session configuration and event bus are passed, the same objects exposed
        // through this factory's fields.
        mDownloadTaskFactory = new DownloadTaskFactory(bitrateSelectorFactory, defaultConfiguration,
                downloadService, executor, parser, contentStore, smoothStreamingPlaybackConfig,
                liveStreamingPlaybackConfig, bufferPool, mSessionConfiguration, mEventDispatcher);
    }
}
