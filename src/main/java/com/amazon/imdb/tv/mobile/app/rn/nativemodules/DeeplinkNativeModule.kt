package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/*
    Exposes a method to JS to fetch data of the deeplink if it was launched.
    Then sets deeplink complete after it is opened.
 */
class DeeplinkNativeModule(
    reactApplicationContext: ReactApplicationContext,
    private val deeplinkManager: DeeplinkManager
) : ReactContextBaseJavaModule(reactApplicationContext) {

    override fun getName() = "DeeplinkNativeModule"

    @ReactMethod
    fun isDeeplinkInfoAvailable(promise: Promise) {
        // Resolves with whatever map the manager returns. The data stays until JS calls
        // setDeeplinkComplete.
        promise.resolve(deeplinkManager.getDeeplinkInfoMap())
    }

    @ReactMethod
    fun setDeeplinkComplete() {
        // Clears the stored deeplink, so later availability checks no longer return it.
        deeplinkManager.resetDeeplinkData()
    }
}
