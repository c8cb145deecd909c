// Stand-in for the default-preference package of React Native (its modules and views need the React Native runtime).
package com.kevinresol.react_native_default_preference;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class RNDefaultPreferencePackage implements ReactPackage {
}
