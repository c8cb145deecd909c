/*
 * initialize() must be called before any connectivity change arrives. After that,
 * onConnectionChange submits the bootstrap task to the executor whenever the new network state has
 * full access.
 */
package com.amazon.avod.sonarclientsdk.platform

import com.amazon.avod.connectivity.ConnectivityChangeListener
import com.amazon.avod.connectivity.DetailedNetworkInfo
import com.google.common.base.Preconditions
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Submits the bootstrap task again when the device regains full network access, so an expired
 * bootstrap is refreshed once the connection is back.
 */
class PrivateConnectionChangeListener(
    private val scheduledExecutorService: ScheduledThreadPoolExecutor,
    private val bootstrapTask: Runnable
) : ConnectivityChangeListener {
    private var isInitialized = false

    fun initialize() {
        isInitialized = true
    }

    override fun onConnectionChange(oldDetailedNetworkInfo: DetailedNetworkInfo, newDetailedNetworkInfo: DetailedNetworkInfo) {
        // Throws IllegalStateException if initialize() was not called first, so a listener
        // registered too early fails at once instead of submitting work.
        Preconditions.checkState(isInitialized, "onConnectionChange should not be called before initialization")
        if (newDetailedNetworkInfo.hasFullNetworkAccess()) {
            // The task is submitted on every change that ends with full access, not only on a
            // change from no access, so a series of such changes can submit it several times.
            scheduledExecutorService.submit(bootstrapTask)
        }
    }
}
