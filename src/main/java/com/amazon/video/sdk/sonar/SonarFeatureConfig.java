package com.amazon.video.sdk.sonar;

/**
 * Sonar feature configuration.
 */
public interface SonarFeatureConfig {
}
