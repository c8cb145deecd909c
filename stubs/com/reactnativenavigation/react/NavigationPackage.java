// Stand-in for react-native-navigation's NavigationPackage (its navigation module drives JS screens and needs the React Native runtime).
package com.reactnativenavigation.react;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

/**
 * The navigation library's package; its module and views do not run here.
 */
public class NavigationPackage implements ReactPackage {
    /**
     * @param reactNativeHost the host whose instance the navigation module would drive
     */
    public NavigationPackage(ReactNativeHost reactNativeHost) {
    }
}
