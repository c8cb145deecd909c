/*
 * A Runnable that puts omegaScreenFragment into the activity's fragment container, tagged by class
 * name, attaching the container first if it is missing. The commit is not flushed, so the swap
 * happens asynchronously.
 */
package com.amazon.imdb.tv.mobile.app.rn

import android.view.View
import com.amazon.imdb.tv.mobile.app.omega.OmegaScreenFragment

internal class ShowOmegaScreenTask constructor(activity: PlatformReactNativeActivity) : Runnable {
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

    val omegaScreenFragmentTA = activity!!.supportFragmentManager.beginTransaction()
    // Replacing the fragment drops whatever fragment the container held before.
    omegaScreenFragmentTA.replace(
      fragmentContainer!!.id,
      activity!!.omegaScreenFragment, OmegaScreenFragment::class.java.name
    )
    omegaScreenFragmentTA.commit()
  }
}
