package com.amazon.imdb.tv.mobile.app.foscards.library;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LibraryCardManagerImpl implements LibraryCardManager
{
    /**
     * Returning Unit directly tells the caller no suspension happened.
     */
    @Override
    public Object pushLibraryCards(Continuation<? super Unit> $completion)
    {
        // Completes immediately without pushing any cards.
        return Unit.INSTANCE;
    }
}
