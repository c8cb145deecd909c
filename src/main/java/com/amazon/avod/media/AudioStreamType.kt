/*
 * Maps stream formats to their 4CC codes and back.
 */
package com.amazon.avod.media

/**
 * The audio stream formats, each with its four character code (4CC), best first.
 */
enum class AudioStreamType(@JvmField val fourCC: String) {
    ATMOS("ATMO"),
    DDP("EC-3"),
    AACL("AACL"),
    AACH("AACH"),
    AACHV2("ACH2");

    companion object {
        /**
         * Matching ignores case; an unknown or null code returns null.
         */
        fun fromFourCC(fourCC: String?): AudioStreamType? =
            values().firstOrNull { it.fourCC.equals(fourCC, ignoreCase = true) }
    }
}
