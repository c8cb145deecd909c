/*
 * No-op card push that completes at once.
 */
package com.amazon.imdb.tv.mobile.app.library;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LibraryCardManagerImpl implements LibraryCardManager {
    @Override
    public Object pushLibraryCards(Continuation<? super Unit> continuation) {
        // Returning Unit directly finishes without suspending, and the continuation is never used.
        return Unit.INSTANCE;
    }
}
