/*
 * Carries one failed fragment acquisition as an AcquisitionFailure event. The timestamp goes to
 * SonarEvent in nanoseconds, while the url, asset type, bitrate and chunk size stay on this class
 * as read-only properties for the code that processes the event.
 */
package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType

/**
 * A fragment download that failed: its url, the kind of stream it belongs to, the bitrate of the
 * quality level and the chunk size in bytes.
 */
class FragmentAcquisitionFailureEvent(
    timestampInNanoseconds: Long,
    val url: String,
    val assetType: AssetType,
    val bitrate: Int,
    val chunkSizeInBytes: Long
) : SonarEvent(SonarEventType.AcquisitionFailure, timestampInNanoseconds) {

    /**
     * The stream types a failed fragment is reported under.
     */
    enum class AssetType {
        VIDEO,
        SUBTITLE,
        IMAGE,
        UNSUPPORTED
    }
}
