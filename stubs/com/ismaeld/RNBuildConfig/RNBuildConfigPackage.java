// Stand-in for the build-config package of React Native (its module needs the React Native runtime).
package com.ismaeld.RNBuildConfig;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class RNBuildConfigPackage implements ReactPackage {
    /**
     * @param buildConfigClass the app's BuildConfig, whose fields the module would give to JS
     */
    public RNBuildConfigPackage(Class<?> buildConfigClass) {
    }
}
