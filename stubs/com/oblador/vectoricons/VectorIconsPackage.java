// Stand-in for the vector-icons package of React Native (its modules and views need the React Native runtime).
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class VectorIconsPackage implements ReactPackage {
}
