/*
 * Declares a final provider class that adds no members of its own to SonarFeatureConfigProvider.
 */
package com.amazon.video.sdk.sonar;

public final class SonarFeatureConfigDataProvider implements SonarFeatureConfigProvider {
}
