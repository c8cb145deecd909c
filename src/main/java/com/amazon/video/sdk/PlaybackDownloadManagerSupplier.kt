/*
 * Reads the download manager from the PlaybackDownloads singleton on each get, so callers see
 * whichever instance the holder holds at that moment.
 */
package com.amazon.video.sdk

import com.amazon.avod.userdownload.PlaybackDownloads
import com.amazon.avod.userdownload.internal.PlaybackDownloadManager
import com.google.common.base.Supplier

/**
 * Supplier of the PlaybackDownloadManager
 */
object PlaybackDownloadManagerSupplier : Supplier<PlaybackDownloadManager> {
  override fun get(): PlaybackDownloadManager {
    return PlaybackDownloads.Holder.sInstance.mPlaybackDownloadManager
  }
}
