/*
 * Lets JavaScript flip one feature flag in the shared FeatureFlagManager map by name, matching the
 * name against the FeatureFlag enum constants. Changes go straight into that map.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.mobile.app.featureflag.FeatureFlag
import com.amazon.imdb.tv.mobile.app.featureflag.FeatureFlagManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FeatureFlagModule(reactApplicationContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactApplicationContext) {
    override fun getName() = "FeatureFlagModule"

    @ReactMethod
    fun toggleFeatureFlag(flagName: String) {
        // Gets the matching feature flag, returns null if not found
        val flag = FeatureFlag.values().find { it.name == flagName }
        // A name that matches no constant leaves flag null, so the call does nothing and reports
        // nothing back.
        flag?.let {
            val current = FeatureFlagManager.featureFlagMap[it]
            // A flag absent from the map counts as false, so its first toggle stores true.
            FeatureFlagManager.featureFlagMap[it] = !(current ?: false)
        }
    }

}
