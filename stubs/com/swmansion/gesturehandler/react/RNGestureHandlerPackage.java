// Stand-in for the gesture-handler package of React Native (its modules and views need the React Native runtime).
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class RNGestureHandlerPackage implements ReactPackage {
}
