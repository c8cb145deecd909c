/*
 * Unregisters the held ad visibility observer from its own owner's lifecycle, as a Runnable so the
 * removal can be posted to and run on whichever thread executes it.
 */
package com.amazon.avod.playback.session.iva.simid;

import javax.annotation.Nonnull;

/**
 * Removes an ad visibility observer from its lifecycle owner's lifecycle.
 */
public final class RemoveVisibilityObserverRunnable
      implements Runnable
{
   public final AdVisibilityLifecycleObserver mObserver;

   public RemoveVisibilityObserverRunnable(@Nonnull final AdVisibilityLifecycleObserver adVisibilityLifecycleObserver)
   {
      mObserver = adVisibilityLifecycleObserver;
   }

   @Override
   public final void run()
   {
      AdVisibilityLifecycleObserver observer = mObserver;
      // The observer supplies both the lifecycle, through its owner field, and itself, so it is
      // removed from the lifecycle it was added to.
      observer.mLifecycleOwner.getLifecycle().removeObserver(observer);
   }
}
