package com.amazon.video.sdk.sonar;

/**
 * Provider interface for class that provides SonarFeatureConfig
 */
public interface SonarFeatureConfigProvider {
}
