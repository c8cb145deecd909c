package com.amazon.avod.media.download.plugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Factory for {@link ContentFetcherPluginExecutor}
 */
public class ContentFetcherPluginExecutorFactory {

    /**
     * Creates an executor for the given plugins.
     *
     * @param context The plugin context
     * @param plugins The plugins to run
     * @return the plugin executor object
     */
    @Nonnull
    public ContentFetcherPluginExecutor newPluginExecutor(@Nonnull ContentFetcherPluginContext context,
                                                          @Nonnull final Set<? extends ContentFetcherPlugin> plugins) {
        // The set's iteration order becomes the order in which the executor runs the plugins.
        final ArrayList<ContentFetcherPlugin> finalPluginList = Lists.newArrayListWithCapacity(plugins.size());
        for (final ContentFetcherPlugin plugin : plugins) {
            // Each plugin is initialized before the executor exists. If init throws, the exception
            // propagates and no executor is returned.
            plugin.init(context);
            finalPluginList.add(plugin);
        }
        return new ContentFetcherPluginExecutor(finalPluginList);
    }
}
