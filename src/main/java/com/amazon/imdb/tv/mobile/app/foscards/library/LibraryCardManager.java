package com.amazon.imdb.tv.mobile.app.foscards.library;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface LibraryCardManager
{
   /**
    * Coroutine-style signature: returns the result or a suspension marker, resuming through
    * $completion.
    */
   public Object pushLibraryCards(Continuation<? super Unit> $completion);
}
