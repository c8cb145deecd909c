// Stand-in for the React Native runtime's MainReactPackage (its core modules and views need the JS engine and bridge).
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

/**
 * The runtime's own modules and views; none of them run here.
 */
public class MainReactPackage implements ReactPackage {
    /**
     * @param config the runtime's main package config, unused here
     */
    public MainReactPackage(Object config) {
    }
}
