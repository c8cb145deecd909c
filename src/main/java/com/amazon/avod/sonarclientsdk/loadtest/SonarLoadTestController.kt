/*
 * Runs a load test through the headless streaming controller, gated on the load-test flag of the
 * config stored by initialize. initialize must run first: until it stores a config, process,
 * removeInstance and updatePreferences never reach the controller. process stores the context used
 * for metrics and counts CREATE on every call. When the flag is on, it also counts PROCESS and
 * caches the configured title, updatePreferences passes a duration, bitrate cap and CDN on to the
 * controller, and removeInstance clears its cache.
 */
package com.amazon.avod.sonarclientsdk.loadtest

import com.amazon.avod.core.constants.UrlType
import com.amazon.avod.media.contentcache.VideoCacheManager
import com.amazon.avod.perf.Profiler
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.platform.HeadlessStreamingControllerInterface
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.amazon.avod.util.DLog

import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Runs Sonar load tests through the headless streaming controller when enabled in the config.
 */
class SonarLoadTestController(private val headlessStreamingController: HeadlessStreamingControllerInterface) : SonarComponent {

    /**
     * Null until process runs, so reportMetric sends nothing before the first process call.
     */
    private var sonarContext: SonarInternalContext? = null

    private val scheduledExecutorService: ScheduledThreadPoolExecutor =
        ScheduledExecutorBuilder.newBuilder(SonarLoadTestController::class.java.simpleName).apply {
            withFixedThreadPoolSize(1)
            withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
        }.build()

    private var config: SonarConfigInterface? = null

    private fun initializeLoadTest(titleId: String, type: UrlType) {
        config?.takeIf { it.isSonarLoadTestEnabled }?.also {
            headlessStreamingController.cacheTitle(titleId, type)
        }
    }

    private fun reportMetric(method: ComponentMethod) {
        // No counter is sent while sonarContext or its metricReporter is null.
        sonarContext?.metricReporter?.reportCounter(MetricComponents.LOAD_TEST_CONTROLLER, method)
    }

    fun initialize(config: SonarConfigInterface, videoCacheManager: VideoCacheManager) {
        DLog.logf("Sonar: Initialize SonarLoadTestController with $headlessStreamingController ")
        // The controller is initialized before any config is stored, so the load-test flag does
        // not gate this call.
        headlessStreamingController.initialize(videoCacheManager)
        this.config = config
    }

    override fun process(sonarContext: SonarInternalContext) {
        this.sonarContext = sonarContext
        reportMetric(ComponentMethod.CREATE)

        config?.takeIf { it.isSonarLoadTestEnabled }?.also {
            reportMetric(ComponentMethod.PROCESS)
            // The title and URL type come from the stored config, and initializeLoadTest checks
            // the same flag again before caching.
            initializeLoadTest(config!!.loadTestTargetTitleId, config!!.loadTestUrlType)
        }
    }

    override fun removeInstance() {
        config?.takeIf { it.isSonarLoadTestEnabled }?.also {
            headlessStreamingController.clearCache()
        }
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        // The flag is read from the config stored by initialize, while the values come from
        // sonarConfig, so a new config with the flag off is still applied if the stored one has it
        // on.
        config?.takeIf { it.isSonarLoadTestEnabled }?.also {
            headlessStreamingController.configure(
                sonarConfig.sonarLoadTestDuration,
                sonarConfig.sonarLoadTestMaxBitrateKbps,
                sonarConfig.loadTestTargetCDN
            )
        }
    }
}
