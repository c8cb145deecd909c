// Stand-in for the svg package of React Native (its modules and views need the React Native runtime).
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class SvgPackage implements ReactPackage {
}
