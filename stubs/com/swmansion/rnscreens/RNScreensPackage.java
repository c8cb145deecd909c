// Stand-in for the screens package of React Native (its modules and views need the React Native runtime).
package com.swmansion.rnscreens;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class RNScreensPackage implements ReactPackage {
}
