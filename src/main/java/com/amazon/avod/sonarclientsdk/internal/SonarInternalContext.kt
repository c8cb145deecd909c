/*
 * Holds the state shared by Sonar components, passed to them through process. The var fields such
 * as bootstrapResponse and sessionId can be reassigned, while the network accessor, download
 * adapter and metric reporter stay fixed.
 */
package com.amazon.avod.sonarclientsdk.internal

import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter
import com.amazon.avod.sonarclientsdk.platform.NetworkPropertyAccessor
import com.amazon.avod.sonarclientsdk.platform.metrics.SonarMetricReporter
import com.amazon.pvsonaractionservice.BootstrapResponse

data class SonarInternalContext(
        var bootstrapResponse: BootstrapResponse,
        var sessionId: String? = null,
        val networkPropertyAccessor: NetworkPropertyAccessor,
        val blockingDownloadAdapter: BlockingDownloadAdapter,
        val metricReporter: SonarMetricReporter,
        var player: String,
        var deviceTypeId: String,
        var deviceId: String,
        var titleId: String? = null,
        var appVersionName: String? = null
)
