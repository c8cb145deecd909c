// Stand-in for react-native-navigation's NavigationReactNativeHost (its screens are JS and need the React Native runtime).
package com.reactnativenavigation.react;

import com.facebook.react.ReactNativeHost;
import com.reactnativenavigation.NavigationApplication;

/**
 * The React Native host of a navigation application.
 */
public abstract class NavigationReactNativeHost extends ReactNativeHost {
    public NavigationReactNativeHost(NavigationApplication application) {
        super(application);
    }
}
