/*
 * Hosts a FrameLayout whose id survives recreation, dispatches the props sent from JS once per
 * fresh creation, and leaves restored state to the child fragment manager. Web screens and account
 * switching run on the host activity; playback runs as a child fragment inside the frame.
 */
package com.amazon.imdb.tv.mobile.app.navigation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.amazon.imdb.tv.mobile.app.contact.ContactUsActivity
import com.amazon.imdb.tv.mobile.app.deletion.AccountDeletionActivity
import com.amazon.imdb.tv.mobile.app.navigation.model.NavigationProps
import com.amazon.imdb.tv.mobile.app.player.ui.PlaybackFragment
import com.amazon.imdb.tv.mobile.app.rn.ReactNativeActivity

/**
 * The fragment behind the native screen JS opens: [NavigationProps.activityName] names it. The
 * web screens start for result (request code 2), so closing them reaches JS as a
 * DismissModalEvent; "AccountSwitch" turns a guest into a full account; anything else plays
 * the props' title in a [PlaybackFragment].
 */
class NavigationController : Fragment() {

    /**
     * Holds the frame's id; it is saved so a restored child fragment finds the same container.
     */
    private var contentId = View.NO_ID

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A saved NO_ID is rejected by takeIf, so a fresh id is generated instead.
        contentId = savedInstanceState?.getInt(CONTENT_ID_KEY, View.NO_ID)?.takeIf { it != View.NO_ID }
            ?: View.generateViewId()
        val content = FrameLayout(inflater.context).apply { id = contentId }
        // On recreation the child fragment manager restores any PlaybackFragment itself, and
        // returning here keeps a web screen or account switch from starting twice.
        if (savedInstanceState != null) return content
        // Throws when the arguments lack navigationProps.
        val props: NavigationProps = requireArguments().getParcelable("navigationProps")!!
        val activity = requireActivity()
        // Cases compare against class simple names, so renaming either activity changes the string
        // JS must send.
        when (props.activityName) {
            ContactUsActivity::class.java.simpleName ->
                activity.startActivityForResult(Intent(activity, ContactUsActivity::class.java), MODAL_REQUEST_CODE)
            AccountDeletionActivity::class.java.simpleName ->
                activity.startActivityForResult(Intent(activity, AccountDeletionActivity::class.java), MODAL_REQUEST_CODE)
            // The host must be a ReactNativeActivity or this cast throws.
            ACCOUNT_SWITCH -> (activity as ReactNativeActivity).performAccountSwitch()
            else -> childFragmentManager.beginTransaction()
                .add(content.id, PlaybackFragment().apply {
                    arguments = Bundle().apply { putParcelable("startPlaybackProps", props.startPlaybackProps) }
                })
                .commit()
        }
        return content
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CONTENT_ID_KEY, contentId)
    }

    companion object {
        private const val CONTENT_ID_KEY = "contentId"
        const val MODAL_REQUEST_CODE = 2
        const val ACCOUNT_SWITCH = "AccountSwitch"
    }
}
