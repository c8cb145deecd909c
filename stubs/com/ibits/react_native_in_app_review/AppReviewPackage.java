// Stand-in for the in-app-review package of React Native (its modules and views need the React Native runtime).
package com.ibits.react_native_in_app_review;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class AppReviewPackage implements ReactPackage {
}
