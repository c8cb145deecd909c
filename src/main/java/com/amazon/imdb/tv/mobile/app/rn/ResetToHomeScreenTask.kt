/*
 * Resets the activity's fragment container to the home screen. It makes sure the container exists,
 * removes the current fragment and flushes that removal synchronously. Then it replaces the
 * container's content with homeScreenFragment, tagged by class name, and flushes again so the home
 * screen is in place when run returns.
 */
package com.amazon.imdb.tv.mobile.app.rn

import android.view.View
import com.amazon.imdb.tv.mobile.app.homescreen.HomeScreenFragment

/**
 * The activity is held in a nullable var set in init, and every use goes through !!.
 */
internal class ResetToHomeScreenTask constructor(activity: PlatformReactNativeActivity) : Runnable {
  private var activity: PlatformReactNativeActivity? = null

  init {
    this.activity = activity
  }

  override fun run() {
    // A missing container is attached to the main layout and looked up again.
    var fragmentContainer: View? = activity!!.findViewById(activity!!.FRAGMENT_CONTAINER_ID)
    if (fragmentContainer == null) {
      activity!!.attachFragmentContainerToMainLayout()
      fragmentContainer = activity!!.findViewById(activity!!.FRAGMENT_CONTAINER_ID)
    }

    if (activity!!.supportFragmentManager.findFragmentById(activity!!.FRAGMENT_CONTAINER_ID) != null) {
      val fragment = activity!!.supportFragmentManager.findFragmentById(activity!!.FRAGMENT_CONTAINER_ID)
      val fragmentTA = activity!!.supportFragmentManager.beginTransaction()
      fragmentTA.remove(fragment!!)
      fragmentTA.commit()

      // Flushing here completes the removal before the replacing transaction starts.
      activity!!.supportFragmentManager.executePendingTransactions()
    }
    val mainFragmentTA = activity!!.supportFragmentManager.beginTransaction()
    // The target is FRAGMENT_CONTAINER_ID, the container looked up above.
    mainFragmentTA.replace(
      activity!!.FRAGMENT_CONTAINER_ID,
      activity!!.homeScreenFragment, HomeScreenFragment::class.java.name
    )
    mainFragmentTA.commit()
    activity!!.supportFragmentManager.executePendingTransactions()
  }


}
