// Stand-in for the performance package of React Native (its modules and views need the React Native runtime).
package com.shopify.reactnativeperformance;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class ReactNativePerformancePackage implements ReactPackage {
}
