// Stand-in for the linear-gradient package of React Native (its modules and views need the React Native runtime).
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class LinearGradientPackage implements ReactPackage {
}
