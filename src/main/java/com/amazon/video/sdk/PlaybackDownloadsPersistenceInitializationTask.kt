/*
 * Runs the playback download manager's own initialize on the current PlaybackDownloads singleton,
 * as an application initialization task.
 */
package com.amazon.video.sdk

import com.amazon.avod.core.ApplicationComponentsBase
import com.amazon.avod.userdownload.PlaybackDownloads

/**
 * Initialize playback download manager persistence
 */
object PlaybackDownloadsPersistenceInitializationTask : ApplicationComponentsBase.InitializationTask {
  override fun initialize() {
    PlaybackDownloads.Holder.sInstance.mPlaybackDownloadManager.initialize()
  }
}
