/*
 * Maps each audio codec to its four-character code and audio tech class. fromFourCC scans the
 * values in declaration order, ignoring case, so "ec-3" resolves to DDP, and returns null for
 * unknown codes.
 */
package com.amazon.video.sdk.stream

enum class AudioCodec(val fourCC: String, @JvmField val tech: AudioTech) {
    ATMOS (fourCC = "ATMO", tech = AudioTech.SPATIAL),
    DDP   (fourCC = "EC-3", tech = AudioTech.SURROUND),
    AACL  (fourCC = "AACL", tech = AudioTech.STEREO),
    AACH  (fourCC = "AACH", tech = AudioTech.STEREO),
    AACHV2(fourCC = "ACH2", tech = AudioTech.STEREO);

    companion object {
        fun fromFourCC(fourCC: String) : AudioCodec? {
            for (codec in values()) {
                if (codec.fourCC.equals(fourCC, true)) {
                    return codec
                }
            }

            return null
        }
    }
}
