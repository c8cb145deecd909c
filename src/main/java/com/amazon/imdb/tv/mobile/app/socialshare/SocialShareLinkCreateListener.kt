/*
 * Turns the outcome of Branch link creation into an Android share sheet that offers the created
 * URL, or the fallback URL. The chooser is started from the current React activity, and the chosen
 * target comes back through a broadcast that carries the content ID.
 */
package com.amazon.imdb.tv.mobile.app.socialshare

import android.app.PendingIntent
import android.content.Intent
import com.amazon.imdb.tv.mobile.app.rn.ReactNativeActivity
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.ShareIntentReceiver
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import io.branch.referral.Branch
import io.branch.referral.BranchError

class SocialShareLinkCreateListener(
        private val fallbackUrl: String,
        private val share: SocialShare,
        private val contentId: String,
        private val translationManager:TranslationManager,
        private val contentTitle:String
) : Branch.BranchLinkCreateListener {

    override fun onLinkCreate(urlTemp: String?, error: BranchError?) {

        // On a link creation error, share the fallback URL instead
        val url = error?.let{ err->
            fallbackUrl
        }?:urlTemp!!

        val context = share.context
        // The cast throws unless the current activity is a ReactNativeActivity, so this must run
        // while that activity is current.
        val reactApp = context.currentActivity as ReactNativeActivity
        var sharingIntent: Intent
        sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND

        // The translated message's first two format arguments receive contentTitle and then url.
        val shareMessage = String.format(translationManager.getString(IMDbTVStrings.SOCIAL_SHARE_MESSAGE),contentTitle, url)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        sharingIntent.type = "text/plain"

        val broadcastIntent = Intent(reactApp.applicationContext, ShareIntentReceiver::class.java)
        broadcastIntent.putExtra("contentId", contentId)
        // The chooser reports the picked target through this broadcast, which carries the
        // contentId to ShareIntentReceiver. It must be mutable for the chooser to fill in the
        // chosen component.
        val pendingIntent = PendingIntent.getBroadcast(reactApp.applicationContext, 100, broadcastIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        sharingIntent = Intent.createChooser(sharingIntent, null, pendingIntent.intentSender)

        reactApp.startActivity(sharingIntent)
    }
}
