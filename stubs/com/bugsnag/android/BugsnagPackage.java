// Stand-in for the Bugsnag crash reporting package of React Native (its modules and views need the React Native runtime).
package com.bugsnag.android;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class BugsnagPackage implements ReactPackage {
}
