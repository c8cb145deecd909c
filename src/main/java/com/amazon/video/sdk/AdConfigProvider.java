package com.amazon.video.sdk;

/**
 * Supplies the {@link AdConfig} when the SDK needs it.
 */
public interface AdConfigProvider {
    /**
     * @return the current ad configuration.
     */
    AdConfig getAdConfig();
}
