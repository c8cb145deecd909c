/*
 * Declares how an Intent's URI is parsed into DeeplinkInfo, sent on as a map and cleared, plus a
 * separate ref tag getter.
 */
package com.amazon.imdb.tv.mobile.app.deeplink

import android.content.Intent
import com.facebook.react.bridge.WritableMap

interface DeeplinkManager {

    /**
     * Mutable vars let one instance be filled in place; deeplinkIngested starts false.
     */
    data class DeeplinkInfo (
        var deeplinkContentId: String? = null,
        var deeplinkContentType: String? = null,
        var deeplinkDestination: String? = null,
        var deeplinkRefTag: String? = null,
        var deeplinkResumeTime: Double? = null,
        var deeplinkHomepage: Boolean? = null,
        var deeplinkIngested: Boolean = false
    )

    fun getDeeplinkInfoFromIntent(intent: Intent): DeeplinkInfo

    fun emitDeeplinkInfo(deeplinkInfo: DeeplinkInfo)

    fun getDeeplinkInfoMap(): WritableMap

    fun getNexusReftag(): String

    fun resetDeeplinkData()

}
