/*
 * Registers the held ad visibility observer on its own owner's lifecycle, as a Runnable so the
 * registration can be posted to and run on whichever thread executes it.
 */
package com.amazon.avod.playback.session.iva.simid;

import javax.annotation.Nonnull;

/**
 * Adds an ad visibility observer to its lifecycle owner's lifecycle.
 */
public final class AddVisibilityObserverRunnable
      implements Runnable
{
   public final AdVisibilityLifecycleObserver mObserver;

   public AddVisibilityObserverRunnable(@Nonnull final AdVisibilityLifecycleObserver adVisibilityLifecycleObserver)
   {
      mObserver = adVisibilityLifecycleObserver;
   }

   @Override
   public final void run()
   {
      AdVisibilityLifecycleObserver observer = mObserver;
      // The observer supplies both the lifecycle, through its owner field, and itself as the
      // observer, so it is always added to its own owner's lifecycle.
      observer.mLifecycleOwner.getLifecycle().addObserver(observer);
   }
}
