/*
 * A Runnable that puts accountSwitchFragment into the activity's fragment container, tagged by
 * class name, attaching the container first if it is missing. The commit is not flushed, so the
 * fragment appears only once the fragment manager runs its pending transactions.
 */
package com.amazon.imdb.tv.mobile.app.rn

import android.view.View
import com.amazon.imdb.tv.mobile.app.accountSwitch.AccountSwitchFragment

internal class ShowAccountSwitchTask constructor(activity: PlatformReactNativeActivity) : Runnable {
  private var activity: PlatformReactNativeActivity? = null

  init {
    this.activity = activity
  }

  override fun run() {
    var fragmentContainer: View?
    fragmentContainer = activity!!.findViewById(activity!!.FRAGMENT_CONTAINER_ID)
    if (fragmentContainer == null) {
      activity!!.attachFragmentContainerToMainLayout()
      fragmentContainer = activity!!.findViewById(activity!!.FRAGMENT_CONTAINER_ID)
    }

    val accountSwitchFragmentTA = activity!!.supportFragmentManager.beginTransaction()
    // Uses the id of the container found or attached above.
    accountSwitchFragmentTA.replace(
      fragmentContainer!!.id,
      activity!!.accountSwitchFragment, AccountSwitchFragment::class.java.name
    )
    accountSwitchFragmentTA.commit()
  }
}
