package com.amazon.imdb.tv.mobile.app.socialshare

import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.facebook.react.bridge.ReactApplicationContext
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties

/**
 * Bundles the Branch object and link properties with the React context that the link listener uses
 * to open the share chooser.
 */
class SocialShare(private val buo: BranchUniversalObject,
                  private val lp: LinkProperties,
                  val context: ReactApplicationContext,
                  metricsLogger :MetricsLogger
) {
    companion object {
    }
}
