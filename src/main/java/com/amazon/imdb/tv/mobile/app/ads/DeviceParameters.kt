/*
 * Builds the ad-request device description from Android build constants and a fixed app id.
 */
package com.amazon.imdb.tv.mobile.app.ads

import android.os.Build

object DeviceParameters {

    private const val DEVELOPER_APP_ID_VALUE = "com.amazon.imdb.tv.mobile.app"

    /**
     * Builds the device parameters describing this device.
     */
    fun getDeviceParameters(): com.amazon.imdb.tv.type.DeviceParameters {
        // Make and model are sent inside literal single quotes, so model X becomes 'X'.
        return com.amazon.imdb.tv.type.DeviceParameters.builder()
            .deviceOS("Android")
            .deviceMake("'${Build.MANUFACTURER}'")
            .deviceModel("'${Build.MODEL}'")
            .appId(DEVELOPER_APP_ID_VALUE)
            .build()
    }
}
