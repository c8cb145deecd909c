/*
 * Hooks external storage discovery into the shared StorageHelper after its main initialization
 * latch completes, running on whatever thread executes it. It registers a storage listener on the
 * status receiver and runs any published SD card discovery task on the discovery executor. It then
 * completes the external storage latch.
 */
package com.amazon.video.sdk

import com.amazon.avod.acos.StorageHelper
import com.amazon.avod.fileio.ExternalStorageStatusChangeReceiver
import com.google.common.base.Preconditions
import java.util.concurrent.TimeUnit

/**
 * Waits for storage initialization, then discovers external storage
 */
object ExternalStorageDiscoveryTask: Runnable {
  override fun run() {
    StorageHelper.Holder.sInstance.mInitializationLatch.waitOnInitializationUninterruptibly()
    val storageHelper = StorageHelper.Holder.sInstance
    storageHelper.mExternalStorageInitializationLatch.start(30L, TimeUnit.SECONDS)
    val receiver: ExternalStorageStatusChangeReceiver = storageHelper.mExternalStorageStatusChangeReceiver
    val listener = storageHelper.ExternalStorageListener()
    Preconditions.checkNotNull(listener, "listener")
    receiver.mListeners.add(listener)
    // Read under the same state lock that guards its publication; an absent task gives null and
    // nothing is queued.
    val task = synchronized(storageHelper.mExternalStorageStateLock) {
      storageHelper.mDiscoverSdCardStatusTask.orNull()
    }
    if (task != null) {
      storageHelper.mDiscoverExternalStorageExecutor.execute(task)
    }
    storageHelper.mExternalStorageInitializationLatch.complete()
  }
}
