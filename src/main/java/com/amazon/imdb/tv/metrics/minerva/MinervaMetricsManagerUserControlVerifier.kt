/*
 * Always reports usage collection as enabled, without reading any user setting.
 */
package com.amazon.imdb.tv.metrics.minerva

import com.amazon.minerva.client.common.compliance.UserControlVerifier

internal class MinervaMetricsManagerUserControlVerifier : UserControlVerifier {
    override fun isUsageCollectionEnabled(): Boolean = true
}
