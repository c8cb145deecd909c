package com.amazon.avod.sonarclientsdk.bootstrap

import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.http.ServiceClient
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.bolthttp.Request
import com.amazon.pvsonaractionservice.BootstrapResponse
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * This is a Runnable task for executing a bootstrap request. It is responsible for initiating and scheduling
 * bootstraps.
 *
 * @property bootstrapRequest The request that will be used to execute a Bootstrap Request to either the PVSonarActionService
 * or the PVNE endpoint.
 * @property scheduledExecutorService The executor used to schedule the bootstrap
 * @property httpServiceClient The client that will be used to execute the given bootstrapRequest
 * @property sonarContext The shared instance of the context required for the SDK's lifecycle.
 */
class BootstrapTask(
    val bootstrapRequest: Request<BootstrapResponse>,
    val scheduledExecutorService: ScheduledThreadPoolExecutor,
    val httpServiceClient: ServiceClient,
    val networkConnectionManager: NetworkConnectionManager,
    val sonarContext: SonarInternalContext) : Runnable {
    /**
     * The amount of time remaining until the bootstrap should be updated
     * @return The remaining time-to-live in milliseconds; zero or negative once the bootstrap has expired
     */
    private fun getTimeToLiveMillis() : Long  =
            BootstrapSynchronizer.bootstrapStoredTimeMillis
                    .minus(System.currentTimeMillis())
                    .plus(sonarContext.bootstrapResponse.ttlSeconds.times(1000))

    /**
     * Executes the given [Request<BootstrapResponse>]
     */
    fun bootstrap() {
        // A null mValue keeps the old response and stored time. The TTL stays expired, so the
        // reschedule in run() waits one full TTL of the last response before retrying.
        httpServiceClient.executeSync(bootstrapRequest).mValue?.let {
            sonarContext.bootstrapResponse = it
            // The TTL is measured from when the response arrived, not from when the request was
            // sent.
            BootstrapSynchronizer.bootstrapStoredTimeMillis = System.currentTimeMillis()
        }

        // The counter is reported whether or not a response arrived.
        reportMetric(ComponentMethod.PROCESS)
    }

    private fun reportMetric(method: ComponentMethod) {
        sonarContext.metricReporter.reportCounter(MetricComponents.BOOTSTRAP, method)
    }

    /**
     * Only execute the bootstrap if there is a functioning data connection and the bootstrap has expired
     */
    override fun run() {
        // Without a data connection nothing is scheduled, so the task only runs again if something
        // resubmits it.
        when (networkConnectionManager.hasDataConnection()) {
            true -> {
                // For example, stored 1,000,000, now 1,500,000 and ttlSeconds 3600 give 3,100,000
                // ms remaining.
                val timeToLive = getTimeToLiveMillis()
                when {
                    (timeToLive > 0L) -> when {
                        // Any pending task in this executor's queue skips scheduling, which stops
                        // repeated triggers from stacking delayed runs.
                        scheduledExecutorService.queue.isEmpty() ->
                            scheduledExecutorService.schedule(
                                this,
                                timeToLive,
                                TimeUnit.MILLISECONDS)
                    }
                    else -> {
                        // The fetch is synchronous on the executor thread. The next delay is
                        // recomputed after it, with no queue check.
                        bootstrap()
                        val remaining = getTimeToLiveMillis()
                        scheduledExecutorService.schedule(
                            this,
                            if (remaining > 0L) remaining else sonarContext.bootstrapResponse.ttlSeconds.toLong().times(1000L),
                            TimeUnit.MILLISECONDS)
                    }
                }
            }
            false -> {}
        }
    }

}
