// Stand-in for the video package of React Native (its modules and views need the React Native runtime).
package com.brentvatne.react;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class ReactVideoPackage implements ReactPackage {
}
