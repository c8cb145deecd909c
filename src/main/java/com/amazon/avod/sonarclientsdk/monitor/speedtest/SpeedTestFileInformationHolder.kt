/*
 * Pairs a speed-test file's absolute URL with its byte count as an immutable value.
 */
package com.amazon.avod.sonarclientsdk.monitor.speedtest

data class SpeedTestFileInformationHolder(
    val mAbsoluteUrl: String,
    val mBytes: Long
)
