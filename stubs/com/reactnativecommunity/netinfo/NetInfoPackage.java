// Stand-in for the netinfo package of React Native (its modules and views need the React Native runtime).
package com.reactnativecommunity.netinfo;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class NetInfoPackage implements ReactPackage {
}
