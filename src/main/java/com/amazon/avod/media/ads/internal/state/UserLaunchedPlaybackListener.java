package com.amazon.avod.media.ads.internal.state;

/**
 * Told when the user launched the playback (pressed play) while ads were still being fetched.
 */
public interface UserLaunchedPlaybackListener {
    /**
     * Skips the ads that are not ready yet when they would hold the playback back.
     */
    void skipAdsIfNecessary();
}
