package com.amazon.video.sdk.content;

import com.amazon.video.sdk.Feature;

import java.util.List;

/**
 * Feature used to cache and remove content from cache.
 */

public interface LocalContentManager extends Feature {
    /**
     * Cache content configurations.
     * This function caches content configurations that are passed in param- contentConfigList.
     * This function returns immediately with no guarantee of successful caching of content
     * for current and/or future playbacks.
     * It is treated as request and works based on best effort by the PlayerResourceCache and
     * playback caching services.
     * The number of concurrent playbacks is also taken into consideration.
     * In case any validation failures like missing or invalid parameter, format or state,
     * errors would continue silently.
     *
     * @param contentConfigList List of content specific configs to be passed for cache
     */
    void cache(List<? extends CacheContentConfig> contentConfigList);

    /**
     * Clear content configurations from cache.
     * This function requests for the cache to be cleared.
     * Once the function returns, there's no guarantee that the cache is removed.
     * It is triggered and works as best effort by the PlayerResourceCache and playback caching services.
     * The number of concurrent playbacks is also taken into consideration.
     */
    void clearCache();
}
