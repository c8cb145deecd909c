/*
 * Drains a download stream into one reused 16384-byte buffer and throws the data away, so only the
 * transfer itself is measured. The loop reads until fileSize bytes are consumed, or stops early at
 * end of stream or on a logged IOException. A fileSize of zero or less reads nothing.
 */
package com.amazon.avod.sonarclientsdk.monitor.speedtest

import com.amazon.avod.util.DLog
import java.io.IOException
import java.io.InputStream

class SpeedTestSaveCallback {
    private val storage = ByteArray(MEM_TRANSFER_FRAGMENT_SIZE_BYTES)

    fun read(inputDataStream: InputStream, fileSize: Int) {
        DLog.logf("Speed Test file contains  $fileSize bytes to download")

        var remainingBytes = fileSize

        while (remainingBytes > 0) {
            var readSizeBytes = MEM_TRANSFER_FRAGMENT_SIZE_BYTES
            // The last chunk is trimmed to what remains: for 40000 bytes, the reads request 16384,
            // 16384 and then 7232. A short read simply leaves more for the next pass.
            if (remainingBytes <= MEM_TRANSFER_FRAGMENT_SIZE_BYTES) {
                readSizeBytes = remainingBytes
            }
            try {
                val readBytes = inputDataStream.read(storage, 0, readSizeBytes)
                // End of stream reached before the expected size
                if (readBytes < 0) {
                    return
                }
                remainingBytes -= readBytes
            } catch (e: IOException) {
                DLog.exceptionf(e, "unable to save input data streams")
                return
            }
        }
        return
    }
    companion object {
        private const val MEM_TRANSFER_FRAGMENT_SIZE_BYTES = 16384
    }
}
