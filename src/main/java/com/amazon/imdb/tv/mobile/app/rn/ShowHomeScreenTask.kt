/*
 * A Runnable that shows homeScreenFragment, tagged by class name. It targets the window's content
 * view (android.R.id.content) rather than FRAGMENT_CONTAINER_ID, attaching the container if that
 * lookup fails. It then flushes the commit so the fragment is in place when run returns.
 */
package com.amazon.imdb.tv.mobile.app.rn

import android.view.ViewGroup
import com.amazon.imdb.tv.mobile.app.homescreen.HomeScreenFragment

internal class ShowHomeScreenTask constructor(activity: PlatformReactNativeActivity) : Runnable {
  private var activity: PlatformReactNativeActivity? = null

  init {
    this.activity = activity
  }

  override fun run() {
    var fragmentContainer: ViewGroup? = activity!!.findViewById(android.R.id.content)
    if (fragmentContainer == null) {
      activity!!.attachFragmentContainerToMainLayout()
      fragmentContainer = activity!!.findViewById(android.R.id.content)
    }

    val mainFragmentTA = activity!!.supportFragmentManager.beginTransaction()
    mainFragmentTA.replace(
      fragmentContainer!!.id,
      activity!!.homeScreenFragment, HomeScreenFragment::class.java.name
    )
    mainFragmentTA.commit()
    activity!!.supportFragmentManager.executePendingTransactions()
  }
}
