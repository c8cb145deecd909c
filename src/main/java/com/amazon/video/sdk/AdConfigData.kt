/*
 * Holds an advertising ID and an opt-out flag as an AdConfig. Equality and hashing compare both
 * fields, and a companion holds one shared default instance.
 */
package com.amazon.video.sdk

class AdConfigData(
    override val advertisingId: String,
    override val optOut: Boolean
) : AdConfig {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdConfigData) return false

        if (advertisingId != other.advertisingId) return false
        if (optOut != other.optOut) return false

        return true
    }

    override fun hashCode(): Int {
        var result = advertisingId.hashCode()
        result = 31 * result + (if (optOut) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "AdConfigData(advertisingId=$advertisingId, optOut=$optOut)"
    }

    companion object {
        /**
         * The default ID is the literal string "null", not a null reference, and the default opts
         * out.
         */
        @JvmStatic
        val defaultConfig = AdConfigData("null", true)
    }
}
