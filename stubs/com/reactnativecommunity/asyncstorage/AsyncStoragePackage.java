// Stand-in for the async-storage package of React Native (its modules and views need the React Native runtime).
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

/**
 * Contributes no modules or views here.
 */
public class AsyncStoragePackage implements ReactPackage {
}
