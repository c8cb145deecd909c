/*
 * Lets JavaScript ask whether the device has a phone radio, by checking that TelephonyManager
 * reports a phone type other than PHONE_TYPE_NONE.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import android.content.Context
import android.telephony.TelephonyManager
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class StreamOnWifiOnlyNativeModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val logger by piiAwareLogger()

    override fun getName(): String {
        return "StreamOnWifiOnlyNativeModule"
    }

    @ReactMethod
    fun isCellularDataAvailable(promise: Promise) {
        logger.info("StreamOnWifiOnlyNativeModule#isCellularDataAvailable")

        val telephony = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // This reflects radio hardware, not whether mobile data is currently enabled or connected;
        // the promise is resolved with this value and never rejected here.
        val isCellularDevice = telephony.phoneType != TelephonyManager.PHONE_TYPE_NONE
        logger.info("isCellularDevice: $isCellularDevice")
        promise.resolve(isCellularDevice)
    }
}
