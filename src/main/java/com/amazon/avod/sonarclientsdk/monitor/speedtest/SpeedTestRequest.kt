/*
 * Runs one speed-test download and turns its outcome into a SpeedTestDownloadEvent, as a Callable
 * that can be handed to an executor. The call builds an AUXILIARY-tier request whose save callback
 * drains the body, submits it to the adapter and waits for the result.
 */
package com.amazon.avod.sonarclientsdk.monitor.speedtest

import com.amazon.avod.media.downloadservice.BasicDownloadRequest
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter
import com.amazon.avod.media.downloadservice.DownloadRequestPriority
import com.amazon.avod.media.downloadservice.PriorityTier
import com.amazon.avod.media.downloadservice.SaveCallback
import java.util.concurrent.Callable

class SpeedTestRequest(
    private val fileUrl: String,
    private val expectedBytesToDownload: Int,
    private val downloadTimeoutNanos: Long,
    private val blockingDownloadAdapter: BlockingDownloadAdapter
) : Callable<SpeedTestDownloadEvent> {
    override fun call(): SpeedTestDownloadEvent {
        val basicDownloadRequest = BasicDownloadRequest(
            fileUrl,
            SaveCallback(SpeedTestSaveCallback()::read),
            blockingDownloadAdapter,
            downloadTimeoutNanos,
            DownloadRequestPriority(
                PriorityTier.AUXILIARY,
                expectedBytesToDownload,
                0
            ),
            true,
            false
        )

        val result = blockingDownloadAdapter.submitRequestAndBlock(basicDownloadRequest, false)
        val statistics = result.mStatistics
        // With statistics, the recorded size is the bytes actually processed rather than
        // expectedBytesToDownload. Without them, the URL-only event is used, which reports 400.
        return if (statistics != null) {
            SpeedTestDownloadEvent(statistics, SpeedTestFileInformationHolder(fileUrl, statistics.mBytesProcessed), result.mType)
        } else {
            SpeedTestDownloadEvent(fileUrl)
        }
    }
}
