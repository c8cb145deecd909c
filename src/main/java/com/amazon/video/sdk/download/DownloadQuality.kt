/*
 * Defines four download quality levels and maps each one-to-one onto the media layer's
 * MediaQuality through a bidirectional map, which the conversion function reads.
 */
package com.amazon.video.sdk.download

import com.amazon.avod.media.MediaQuality
import com.google.common.collect.ImmutableBiMap

/**
 * Set of possible download quality
 */
enum class DownloadQuality {
    Lowest, Low, Medium, High;

    companion object {
        /**
         * Converts [DownloadQuality]s to [MediaQuality]s.
         */
        internal val rothkoToLegacy: ImmutableBiMap<DownloadQuality, MediaQuality> =
            ImmutableBiMap.of(
                Lowest, MediaQuality.LOWEST,
                Low, MediaQuality.LOW,
                Medium, MediaQuality.MEDIUM,
                High, MediaQuality.HIGH
            )

        /**
         * Converts [DownloadQuality] to [MediaQuality]
         */
        fun downloadQualityToMediaQuality(downloadQuality: DownloadQuality): MediaQuality {
            // The bimap lookup returns null for a value with no entry, and that null becomes an
            // IllegalArgumentException naming the value; each of the four current constants has an
            // entry.
            return rothkoToLegacy[downloadQuality]
                ?: throw IllegalArgumentException("cannot convert type: %s".format(downloadQuality))
        }
    }
}
