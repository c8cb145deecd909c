/*
 * Wraps one speed-test download as a content event of the DOWNLOAD session type, offering its URL,
 * bandwidth, timings, byte count, a response code and headers as read-only properties. Each
 * property is worked out again on every read from the held statistics, file holder and result
 * type, so nothing is cached. A URL-only constructor builds a placeholder event for when a
 * download produced no statistics.
 */
package com.amazon.avod.sonarclientsdk.monitor.speedtest

import com.amazon.avod.content.ContentSessionType
import com.amazon.avod.content.PlayableContent
import com.amazon.avod.content.event.ContentEventBase
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter.BlockingDownloadResult
import com.amazon.avod.media.downloadservice.DownloadStatistics
import com.google.common.base.Optional
import com.google.common.collect.ImmutableMap

class SpeedTestDownloadEvent(
    private val downloadStatistics: DownloadStatistics,
    private val speedTestFileInformationHolder: SpeedTestFileInformationHolder,
    private val type: BlockingDownloadResult.ResultType
) : ContentEventBase(
    PlayableContent("SpeedTestFile", false, false, Optional.absent()),
    ContentSessionType.DOWNLOAD
) {
    /**
     * Placeholder for a download without statistics: it uses statistics from a default builder,
     * zero bytes and CANCELLED, so responseCode reports 400.
     */
    constructor(url: String) : this(
        DownloadStatistics.DownloadStatisticsBuilder().build(),
        SpeedTestFileInformationHolder(url, 0),
        BlockingDownloadResult.ResultType.CANCELLED
    )

    val url: String get() {
        return speedTestFileInformationHolder.mAbsoluteUrl
    }

    val bandwidthBps: Long get() {
        return downloadStatistics.mBandwidthBps
    }

    val timeToLastByteInNanos: Long get() {
        return downloadStatistics.mTotalTimeInNanoseconds
    }

    val timeToFirstByteInNanos: Long get() {
        return downloadStatistics.mLatencyInNanoseconds
    }

    val fragmentSizeBytes: Long get() {
        return downloadStatistics.mBytesProcessed
    }

    val responseCode: Int get() {
        val responseCode: Int
        // Only SUCCESS maps to 200; every other result type, including CANCELLED, reports 400.
        responseCode = when (type) {
            BlockingDownloadResult.ResultType.SUCCESS -> 200
            else -> 400
        }
        return responseCode
    }

    /**
     * Builds a fresh map on each read; a null header map gives an empty result.
     */
    val responseHeaders: ImmutableMap<String, String> get() {
        val headersImmutableMapBuilder: ImmutableMap.Builder<String, String> = ImmutableMap.Builder()
        // Entries with a null key are skipped, and each header's value list is joined with ";", so
        // values ["a", "b"] become "a;b".
        downloadStatistics.mUnformattedHeaders?.entries?.forEach { (key, value) ->
            key?.let {
                headersImmutableMapBuilder.put(it, value.joinToString(";"))
            }
        }
        return headersImmutableMapBuilder.build()
    }
}
