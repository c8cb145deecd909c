package com.amazon.video.sdk;

/**
 * Features offered by {@link PlayerSdk}.
 *
 * @see PlayerSdk
 */
public enum PlayerSdkFeature {
    /**
     * Feature implementation for playing content.
     */
    Player,

    /**
     * A feature implementation used to manage local content.
     */
    LocalContentManager,

    /**
     * Feature implementation used to download content locally.
     */
    Download,
    /**
     * Sonar feature.
     */
    Sonar
}
