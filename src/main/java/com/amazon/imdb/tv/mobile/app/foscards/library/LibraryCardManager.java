package com.amazon.imdb.tv.mobile.app.foscards.library;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface LibraryCardManager
{
   /**
    * Coroutine-style signature: returns the result or a suspension marker, resuming through
    * completion.
    */
   public Object pushLibraryCards(Continuation<? super Unit> completion);

   /** Removes every library card from the home screen. */
   public Object deleteLibraryCards(Continuation<? super Unit> completion);

   /** Replaces the library cards with the parent card alone. */
   public Object pushEmptyParentLibraryCard(Continuation<? super Unit> completion);
}
