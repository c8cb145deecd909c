// Stand-in for the safe-area-context package of React Native (its modules and views need the React Native runtime).
package com.th3rdwave.safeareacontext;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class SafeAreaContextPackage implements ReactPackage {
}
