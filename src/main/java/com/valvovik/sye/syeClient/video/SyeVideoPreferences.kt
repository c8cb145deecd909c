/*
 * Stores a preferred maximum bitrate and height, defaulting to 0, serialized as a JSON object with
 * two keys.
 */
package com.valvovik.sye.syeClient.video

import org.json.JSONObject

class SyeVideoPreferences(override var maxBitrate: Int = 0, override var maxHeight: Int = 0) : ISyeVideoPreferences {

    /**
     * Null input leaves both values at 0; non-null input needs both keys present as numbers, or
     * JSONException propagates.
     */
    constructor(jsonString: String?) : this() {
        if (jsonString != null) {
            val json = JSONObject(jsonString)
            this.maxBitrate = json.getInt(BITRATE_KEY)
            this.maxHeight = json.getInt(HEIGHT_KEY)
        }
    }

    fun toJson(): String {
        val json = JSONObject()
        json.put(BITRATE_KEY, maxBitrate)
        json.put(HEIGHT_KEY, maxHeight)
        return json.toString()
    }

    companion object {
        private const val BITRATE_KEY = "maxBitrate"
        private const val HEIGHT_KEY = "maxHeight"
    }
}
