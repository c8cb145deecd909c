/*
 * Reports every profile as a non-child profile, with no check of the current user.
 */
package com.amazon.imdb.tv.metrics.minerva

import com.amazon.minerva.client.common.compliance.ChildProfileVerifier

internal class MinervaMetricsManagerChildProfileVerifier : ChildProfileVerifier {
    override fun isChildProfile(): Boolean = false
}
