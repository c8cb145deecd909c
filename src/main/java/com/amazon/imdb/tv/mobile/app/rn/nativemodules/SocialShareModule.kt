/*
 * Exposes a React Native method that builds a Branch share link for a piece of content and hands
 * the result to SocialShare. startShare fills the content object and link properties held by the
 * SocialShare instance and adds a web link to the details page as a control parameter. It then
 * asks Branch for a short URL asynchronously, and the listener passes the URL or error on to
 * SocialShare.onShareLinkCreated.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import android.net.Uri
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.socialshare.SocialShare
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.util.LinkProperties

class SocialShareModule(reactApplicationContext: ReactApplicationContext, metricsLogger: MetricsLogger, translationManager: TranslationManager) : ReactContextBaseJavaModule(reactApplicationContext) {

    private var buo = BranchUniversalObject()
    private var lp = LinkProperties()
    /**
     * The primary constructor builds fresh defaults for these three fields; the second constructor
     * replaces all three after the primary one has run.
     */
    private var sc = SocialShare(buo, lp, reactApplicationContext, metricsLogger)
    private var translationManager = translationManager

    override fun getName(): String {
        return "SocialShareModule"
    }

    /**
     * startShare reads sc.buo and sc.lp, not buo and lp, so the objects passed here reach a share
     * only through sc.
     */
    constructor(reactApplicationContext: ReactApplicationContext, metricsLogger: MetricsLogger, buo: BranchUniversalObject, lp: LinkProperties, sc: SocialShare, translationManager: TranslationManager) : this(reactApplicationContext, metricsLogger, translationManager) {
        this.buo = buo
        this.lp = lp
        this.sc = sc
    }

    /**
     * This is the entry point from JS.
     */
    @ReactMethod
    fun startShare(contentId: String, contentImage: String, contentTitle: String, contentDescription: String, contentType: String) {
        // These local copies are captured by the listener below, so the callback uses the
        // instances present when this call began.
        val sc = this.sc
        val translationManager = this.translationManager
        // The same content object is reused by every call and has its fields set again for this
        // share.
        sc.buo
                .setCanonicalIdentifier("social_share")
                .setTitle(contentTitle)
                .setContentDescription(contentDescription)
                .setContentImageUrl(contentImage)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)

        // Web fallback link opening the details page of the shared content
        val desktopUrl = Uri.parse("https://tv-app.example/deeplink").buildUpon()
                .appendQueryParameter("destination", "Details")
                .appendQueryParameter("contentId", contentId)
                .appendQueryParameter("type", contentType)
                .appendQueryParameter("ref_tag", "social_share")
                .build().toString()

        // The $desktop_url key is escaped so the literal dollar sign reaches Branch; with content
        // id 12 and type Movie, the desktop link ends in
        // ?destination=Details&contentId=12&type=Movie&ref_tag=social_share.
        sc.lp
                .addControlParameter("\$desktop_url", desktopUrl)
                .addControlParameter("ref_tag", "social_share")
                .addControlParameter("destination", "Details")
                .addControlParameter("type", contentType)
                .addControlParameter("contentId", contentId)

        val linkCreateListener = Branch.BranchLinkCreateListener { url, error ->
            sc.onShareLinkCreated(url, error, desktopUrl, contentId, translationManager, contentTitle)
        }
        sc.buo.generateShortUrl(sc.context, sc.lp, linkCreateListener)
    }
}
