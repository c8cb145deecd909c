package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * A plugin to fetch content related to a title for download, or inspect content for content
 * playback.
 */
public interface ContentFetcherPlugin {

    /**
     * @return an intialized first action to perform for this plugin
     */
    @Nonnull
    ContentFetcherPluginAction getFirstAction();

    /**
     * Called during cleanup if the first action is unable to finish
     * Giving plugins a chance to cleanup files and fail gracefully
     *
     * @return an optional, initialized cleanup action to perform for this plugin
     */
    @Nonnull
    Optional<ContentFetcherPluginAction> getCleanupAction();

    /**
     * @return an object to synchronize on for thread-safe fetching of this plugin
     */
    @Nonnull
    Object getLock();

    /**
     * Returns true if the plugin already returns output for the given session configuration, false
     * otherwise. If true, then calling {@link ContentFetcherPlugin#getFirstAction()} is a no-op.
     * <p />
     * This method must be thread safe.
     */
    boolean isComplete();

    /**
     * Initializes the plugin based on given context
     */
    void init(@Nonnull ContentFetcherPluginContext context);
}
