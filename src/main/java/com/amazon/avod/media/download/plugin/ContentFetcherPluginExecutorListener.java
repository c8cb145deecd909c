/*
 * Callback pair that a ContentFetcherPluginExecutor calls for each plugin, onDownloadStart when
 * its download begins and onDownloadComplete with the elapsed TimeSpan when it ends.
 */
package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.TimeSpan;

/**
 * Told when each content fetcher plugin of a {@link ContentFetcherPluginExecutor} starts and
 * completes its download.
 */
public interface ContentFetcherPluginExecutorListener {
    void onDownloadStart(ContentFetcherPlugin plugin);

    /**
     * @param plugin the plugin that completed
     * @param duration how long its download took
     */
    void onDownloadComplete(ContentFetcherPlugin plugin, TimeSpan duration);
}
