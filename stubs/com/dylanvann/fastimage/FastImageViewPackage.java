// Stand-in for the fast-image package of React Native (its modules and views need the React Native runtime).
package com.dylanvann.fastimage;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class FastImageViewPackage implements ReactPackage {
}
