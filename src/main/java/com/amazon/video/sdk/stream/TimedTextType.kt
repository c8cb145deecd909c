/*
 * Enum of timed text types, with case-insensitive parsing from strings.
 */
package com.amazon.video.sdk.stream

import java.util.Locale

/**
 * POJO, Enum class representing timed text types
 */
enum class TimedTextType {
    Caption,
    SDH,
    Subtitle,
    Mandatory;

    companion object {
        fun from(findValue: String?): TimedTextType {
            // Lowercasing with Locale.US makes "Sdh" and "SDH" both map to SDH; null, empty or
            // unrecognised input falls back to Caption.
            return when (findValue?.lowercase(Locale.US) ?: "") {
                "caption" -> Caption
                "sdh" -> SDH
                "subtitle" -> Subtitle
                "mandatory" -> Mandatory
                else -> Caption
            }
        }
    }
}
