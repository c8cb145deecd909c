package com.amazon.video.sdk;

/**
 * A feature offered by the {@link PlayerSdk}.
 *
 * @see PlayerSdkFeature
 */
public interface Feature {
}
