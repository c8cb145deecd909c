/*
 * Exposes to JavaScript, as DeviceInfoModule, whether the device counts as a tablet, read from a
 * boolean resource.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.mobile.app.R
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DeviceInfoModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun isTablet(promise: Promise) {
        // The value comes from whichever R.bool.isTablet variant Android selects for the current
        // configuration.
        promise.resolve(reactContext.resources.getBoolean(R.bool.isTablet))
    }

    override fun getName() = "DeviceInfoModule"

}
