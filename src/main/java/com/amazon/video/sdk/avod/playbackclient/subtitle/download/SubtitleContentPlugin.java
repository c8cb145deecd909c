package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginResponseHolder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Plugin to download subtitle presets to the device.
 */
public class SubtitleContentPlugin implements ContentFetcherPlugin {

    /**
     * The lock is static, so every plugin instance in the process returns the same lock and their
     * actions are synchronized against each other.
     */
    public static final Object PLUGIN_CACHE_LOCK = new Object();

    public final SubtitlePresetsAction mFirstAction;
    public final SubtitlePluginResponseHolder mSubtitlePluginResponseHolder;

    public ContentFetcherPluginContext mPluginContext;

    /**
     * Creates a new instance of {@link SubtitleContentPlugin}.
     */
    public SubtitleContentPlugin(final SubtitlePresetsAction firstAction, final SubtitlePluginResponseHolder subtitleResponseHolder) {
        mFirstAction = Preconditions.checkNotNull(firstAction, "firstAction");
        mSubtitlePluginResponseHolder = Preconditions.checkNotNull(subtitleResponseHolder, "subtitleResponseHolder");
    }

    /**
     * Get the initial download action of the plugin.
     */
    @Override
    public ContentFetcherPluginAction getFirstAction() {
        return mFirstAction;
    }

    /**
     * This plugin has no cleanup action.
     */
    @Override
    public Optional<ContentFetcherPluginAction> getCleanupAction() {
        return Optional.<ContentFetcherPluginAction>absent();
    }

    /**
     * Get the lock object for synchronization of the actions.
     */
    @Override
    public Object getLock() {
        return PLUGIN_CACHE_LOCK;
    }

    /**
     * Initializes the plugin with its context and resets the response holder.
     *
     * @param pluginContext
     * Reference to Context of the plugin.
     */
    @Override
    public void init(final ContentFetcherPluginContext pluginContext) {
        mPluginContext = Preconditions.checkNotNull(pluginContext, "pluginContext");
        // The action receives the context only here, not at construction, so it depends on init
        // having run first.
        mFirstAction.mPluginContext = mPluginContext;

        // The holder is shared with the action, so each init clears whatever an earlier run left
        // in it.
        mSubtitlePluginResponseHolder.reset();
    }

    /**
     * Always reports the plugin as not complete.
     */
    @Override
    public boolean isComplete() {
        return false;
    }

    /**
     * A {@link Provider} for {@link SubtitleContentPlugin}.
     */
    public static class PluginProvider implements Provider<SubtitleContentPlugin> {

        public final DownloadService mDownloadService;

        public PluginProvider(final DownloadService downloadService) {
            Preconditions.checkNotNull(downloadService, "downloadService cannot be null");
            this.mDownloadService = downloadService;
        }

        @Override
        public SubtitleContentPlugin get() {
            SubtitlePluginResponseHolder subtitlePluginResponseHolder;
            SubtitlePresetsAction action;

            // Each get() builds a fresh holder, action and plugin; only the lock is shared across
            // instances. The same holder is passed to both the action and the plugin, which is how
            // clear() reads the load source held for that action.
            subtitlePluginResponseHolder = new SubtitlePluginResponseHolder();
            action = new SubtitlePresetsAction(mDownloadService, subtitlePluginResponseHolder);

            return new SubtitleContentPlugin(action, subtitlePluginResponseHolder);
        }
    }

    /**
     * Deletes the subtitles directory when the content was loaded from the network.
     */
    public void clear() {
        // Only network loads delete the directory; any other source leaves it in place.
        // mPluginContext is null until init runs, so calling this before init throws
        // NullPointerException.
        if(mSubtitlePluginResponseHolder.mLoadSource == PluginLoadStatus.Source.NETWORK) {
            File cachedDirectory = new File(mPluginContext.mStoragePath, "subtitles");
            boolean result = DiskUtils.deleteFile(cachedDirectory);
            // A failed delete is only logged. clear() neither throws nor retries.
            if(!result) {
                DLog.warnf("There was an error deleting the subtitles directory!");
            }
        }
    }
}
