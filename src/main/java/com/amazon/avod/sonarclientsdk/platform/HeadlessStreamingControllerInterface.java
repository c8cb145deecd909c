/*
 * Declares the calls for a controller that fills a VideoCacheManager with titles outside normal
 * playback: set it up, configure the cache's expiry, purge count and location, cache titles by id
 * and URL type, and clear the cache.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;

public interface HeadlessStreamingControllerInterface {

    void initialize(final VideoCacheManager videoCacheManager);

    void configure(final TimeSpan expirationTimeSpan, final int purgeCount, final String downloadLocation);

    void cacheTitle(final String titleId, final UrlType urlType);

    void clearCache();
}
