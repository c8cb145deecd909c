/*
 * Enum of timed text subtypes, with case-insensitive parsing from strings.
 */
package com.amazon.video.sdk.stream

import java.util.Locale

/**
 * POJO, Enum class representing timed text subtypes
 */
enum class TimedTextSubtype {
    Commentary,
    Descriptive,
    Dialog;

    companion object {
        fun from(findValue: String?): TimedTextSubtype {
            // Lowercasing with Locale.US keeps matching independent of the device locale; null,
            // empty or unknown input such as "forced" becomes Dialog, while "COMMENTARY" becomes
            // Commentary.
            return when (findValue?.lowercase(Locale.US) ?: "") {
                "dialog" -> Dialog
                "commentary" -> Commentary
                "descriptive" -> Descriptive
                else -> Dialog
            }
        }
    }
}
