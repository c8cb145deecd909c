/*
 * Feature holding a mutable Sonar config and a client defaulting to the MediaSystem holder's
 * instance.
 */
package com.amazon.video.sdk.sonar

import com.amazon.avod.media.MediaSystem
import com.amazon.video.sdk.Feature

open class SonarFeatureImpl(
    var _sonarFeatureConfig: SonarFeatureConfig,
    val sonarClientSDK: SonarClientSDK = MediaSystem.Holder.sInstance.sonarClientSDK
) : Feature
