package com.amazon.video.sdk.sonar;

/**
 * API to interact with the Sonar SDK.
 */
public interface SonarClientSDK {
}
