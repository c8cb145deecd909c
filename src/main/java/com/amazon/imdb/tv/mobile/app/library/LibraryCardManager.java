/*
 * Contract for pushing library cards as a Kotlin-style suspending call.
 */
package com.amazon.imdb.tv.mobile.app.library;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface LibraryCardManager {
    Object pushLibraryCards(Continuation<? super Unit> continuation);
}
