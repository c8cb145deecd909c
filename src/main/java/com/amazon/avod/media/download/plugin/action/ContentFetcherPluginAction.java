package com.amazon.avod.media.download.plugin.action;

import java.util.concurrent.Callable;

/**
 * Interface for a post-processing plugin to implements.
 */
public interface ContentFetcherPluginAction extends Callable<ContentPluginActionResult> {

    /***
     * Return next action
     * @return Next action
     */
    ContentFetcherPluginAction next();
}
