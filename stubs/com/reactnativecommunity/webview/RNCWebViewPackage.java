// Stand-in for the webview package of React Native (its modules and views need the React Native runtime).
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class RNCWebViewPackage implements ReactPackage {
}
