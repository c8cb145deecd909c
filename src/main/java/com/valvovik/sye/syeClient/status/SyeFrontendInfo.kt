/*
 * Builds a domain name and URL pair from a JSON object string, treating the literal text null as
 * no info.
 */
package com.valvovik.sye.syeClient.status

import org.json.JSONException
import org.json.JSONObject

data class SyeFrontendInfo(val domainName: String, val url: String) {
    companion object {
        @JvmStatic
        fun parseJson(jsonString: String): SyeFrontendInfo? {
            // Only the exact text null means absent; an empty string, or an object missing either
            // key, makes JSONObject or getString throw JSONException.
            if (jsonString == "null") return null
            val obj = JSONObject(jsonString)
            val domainName = obj.getString("domainName")
            val url = obj.getString("url")
            return try {
                SyeFrontendInfo(
                    domainName,
                    url
                )
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }

    }
}
