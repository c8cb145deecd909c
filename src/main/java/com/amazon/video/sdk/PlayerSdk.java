package com.amazon.video.sdk;

import com.amazon.video.sdk.content.LocalContentManager;
import com.amazon.video.sdk.player.Player;
import com.amazon.video.sdk.player.PlayerConfig;

/**
 * The entry point to the Player SDK. It gives access to the SDK configuration and to the
 * features of the SDK.
 *
 * @see PlayerSdkFeature
 */
public interface PlayerSdk {

    /**
     * Get SDK Configuration.
     *
     * @return SDK configuration object.
     */
    PlayerSdkConfig getSdkConfig();

    /**
     * Get feature {@link Player}.
     *
     * @param playerConfig Player configuration object.
     * @return Player implementation object.
     */
    Player getPlayerFeature(final PlayerConfig playerConfig);

    /**
     * Get feature {@link LocalContentManager}.
     *
     * @return LocalContentManager implementation object.
     */
    LocalContentManager getLocalContentManagerFeature();
}
