// Stand-in for the masked-view package of React Native (its modules and views need the React Native runtime).
package org.reactnative.maskedview;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class RNCMaskedViewPackage implements ReactPackage {
}
