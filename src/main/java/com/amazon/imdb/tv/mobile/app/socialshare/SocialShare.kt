/*
 * Holds the Branch content object, the link properties and the React context for one share. It
 * hands the result of Branch link creation to a SocialShareLinkCreateListener, which shows the
 * share chooser.
 */
package com.amazon.imdb.tv.mobile.app.socialshare

import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.facebook.react.bridge.ReactApplicationContext
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.BranchError
import io.branch.referral.util.LinkProperties

class SocialShare(val buo: BranchUniversalObject,
                  val lp: LinkProperties,
                  val context: ReactApplicationContext,
                  metricsLogger :MetricsLogger
) {
    /**
     * Opens the share chooser for the created link, or for [fallbackUrl] when Branch reports an
     * error.
     */
    fun onShareLinkCreated(url: String?, error: BranchError?, fallbackUrl: String, contentId: String,
                           translationManager: TranslationManager, contentTitle: String) {
        // A new listener is built on every call and carries this object so it can reach the React
        // context.
        SocialShareLinkCreateListener(fallbackUrl, this, contentId, translationManager, contentTitle)
            .onLinkCreate(url, error)
    }

    companion object {
    }
}
